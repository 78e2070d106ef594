/*
 * Collects the user's mobile number and country calling code, confirms them in a dialog, and hands
 * them to OtpActivity to request a one-time password. onCreate wires a text watcher that enables
 * the accept button at seven characters. initCountry pre-fills the country label from the SIM,
 * network or locale through CountryCodesList, and the user can change it through
 * CountrylistActivity, whose answer arrives in onActivityResult. On accept, the calling code is
 * re-read from the label's digits, joined to the number, checked and shown for confirmation.
 * Confirming saves number and code to the "MyPrefs" preferences, fills the OTP link template and
 * starts OtpActivity. mIsdcode, mCountryId and mPhoneNo are written by several of these steps.
 */
package com.mimenia.aoneorange.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.utils.CustomDistribution;
import com.mimenia.aoneorange.wizards.CountrylistActivity;
import com.mimenia.aoneorange.wizards.WizardUtils;

import java.util.Calendar;
import java.util.List;

public class OtpPhoneActivity extends AppCompatActivity {

    private TextInputEditText mEvLoginNumber;
    private TextView mTVCountryCode;
    private Button macceptButton;
    private SharedPreferences preferences;
    String mPhoneNo, mIsdcode,mCountryCodeValue;
    private long accountId;
    private String mCountryCode,mCountryId;
    private String wizard;
    int mExit =0;
    long mSeconds =0;

    String regId = "";
    String deviceidjp = "";

    /**
     * Looks up the upper-cased ISO short name in the registration short-name list, then reads the
     * same index from the parallel code, name and id lists. As a side effect it sets mIsdcode and
     * mCountryId. For "fr" it returns a label like "France (+33)". For null, empty or unknown
     * names it returns an empty string and leaves both fields as they were.
     */
    private String getCountryCodebyShortName(String name) {
        String country_code="";
        if(name!=null && name.length()>0) {
            CountryCodesList countrycodelist = CountryCodesList.getInstance();

            List<String> shortnames = countrycodelist.getRegCountryShortNames();

            int index = shortnames.indexOf(name.toUpperCase());
            if (index >= 0) {
                List<String> codes = countrycodelist.getRegCountryCodes();

                List<String> countries = countrycodelist.getRegCountryNames();

                //Get countryid
                List<String> countryids = countrycodelist.getRegCountryIds();
                mIsdcode = codes.get(index);
                mCountryId = countryids.get(index);

                country_code = countries.get(index)+" (+"+codes.get(index)+")";
            }
        }
        return country_code;
    }
    /**
     * Request code for CountrylistActivity; onActivityResult handles only this code.
     */
    static final int SELECT_COUNTRYCODE_REQUEST = 1; //Select country code

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case SELECT_COUNTRYCODE_REQUEST:
                // On cancel nothing changes. On OK, mCountryId and mIsdcode take whatever came
                // back, but the label is rewritten only when the returned code is non-empty.
                if(resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("code");
                    String country = data.getStringExtra("country");
                    mCountryId = data.getStringExtra("countryid");
                    mIsdcode = code;
                    if(code!=null && code.length()>0)
                        mTVCountryCode.setText(country+" ("+code+")");
                }
                break;
        }
    }

    private void selectCountryCode(){
        Intent countryListIntent = new Intent(this, CountrylistActivity.class);
        countryListIntent.setAction("ForRegistration");
        startActivityForResult(countryListIntent,SELECT_COUNTRYCODE_REQUEST);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEvLoginNumber = (TextInputEditText) findViewById(R.id.EvLoginNumber);

        mTVCountryCode = (TextView) findViewById(R.id.TVCountryCode);

        macceptButton = (Button) findViewById(R.id.btnLogin);

        preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        Intent intent = getIntent();
        // Set to -1 when the caller passed no account id; it is forwarded unchanged to
        // OtpActivity.
        accountId = intent.getLongExtra("id", -1);

        wizard = intent.getStringExtra("wizard");


        // Falls back to the distribution's default wizard id when none was passed.
        if(wizard == null){
            WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
            wizard = distribWizard.id;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        deviceidjp = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);


        mEvLoginNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the full field text rather than s. Seven or more characters enable accept
                // and fewer disable it, so "123456" leaves it disabled.
                String number = mEvLoginNumber.getText().toString();
                if(number.length()>=7){
                    macceptButton.setEnabled(true);
                }else{
                    macceptButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the leading zero edits the Editable, which fires the watcher again.
                // Pasted "0012" therefore becomes "012" and then "12". The calling code is added
                // separately on accept.
                if((s.length()>0 && s.charAt(0) == '0')){
                    s.delete(0,1);
                }
            }
        });

        initCountry();

        macceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityService.getActiveNetworkInfo();
                // Requires a connected active network before anything else; otherwise only the
                // connection toast shows.
                if (ni != null && ni.isConnected()) {

                    String countryLabel = mTVCountryCode.getText().toString();
                    // The calling code comes from the label's digits, not from mIsdcode, so it
                    // matches what the user sees. "France (+33)" gives "33", while a label showing
                    // only the hint gives "" and the country toast.
                    mIsdcode = countryLabel.replaceAll("[^\\d]", "");

                    if( mIsdcode.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please Select Country!",
                                Toast.LENGTH_SHORT).show();
                    }else{
                        // The number is the code plus the local digits with no '+', e.g. "33" +
                        // "612345678" = "33612345678".
                        mPhoneNo = mIsdcode + mEvLoginNumber.getText().toString();
                        if (validatePhoneNumber(mPhoneNo)) {
                            showAlertDialog();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initCountry(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The country ISO is taken from the SIM, then the network, then the device locale, each
        // tried only when the previous one is null or empty.
        mCountryCodeValue = tm.getSimCountryIso();

        if(mCountryCodeValue==null || (mCountryCodeValue!=null && mCountryCodeValue.length()<=0)) {
            mCountryCodeValue = tm.getNetworkCountryIso();
        }
		
		if(mCountryCodeValue==null || (mCountryCodeValue!=null && mCountryCodeValue.length()<=0)) {
                mCountryCodeValue = getResources().getConfiguration().locale.getCountry();
		}
		
        mCountryCode = getCountryCodebyShortName(mCountryCodeValue);

        // If the first lookup failed, it is repeated once after 3 seconds on this thread's looper.
        // That later result updates mCountryCode, mIsdcode and mCountryId only. The label below is
        // set from the immediate result.
        if(mCountryCode.length() == 0){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCountryCode = getCountryCodebyShortName(mCountryCodeValue);
                }
            },3000);
        }

        // An empty result leaves the text empty, so the hint shows and the accept click asks for a
        // country.
        if(mCountryCode.length() == 0) {
            mTVCountryCode.setHint("Select Country");
        }else{
            mTVCountryCode.setText(mCountryCode);
        }

        mTVCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCountryCode();
            }
        });
    }

    private boolean validatePhoneNumber(String phoneNo) {
        // Only rejects an empty number
        boolean check = true;
        if(phoneNo.replace(" ", "").length() == 0)
        {
            check = false;
            Toast.makeText(getApplicationContext(), "Please Enter Phone Number", Toast.LENGTH_SHORT)
                    .show();
        }
        return check;
    }

    /**
     * Asks the user to confirm the mobile number before moving on to the OTP screen.
     */
    private void showAlertDialog() {
        // The message shows mPhoneNo, the code-plus-number string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getString(R.string.dialog_message1)
                + "\n\n"
                + mPhoneNo
                + "\n\n"
                + getString(R.string.dialog_message2));
        String positiveText = getString(android.R.string.ok);

        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved phoneNo is the full code-plus-number string, while countrycode
                        // keeps only the code's digits. commit() writes synchronously, before the
                        // activity switch below.
                        mPhoneNo = mPhoneNo.replace("+","");
                        String code = mIsdcode.replaceAll("[^\\d]", "");//Keep only the digits of the country code
                        //Save phone no and isdcode
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("phoneNo", mPhoneNo);
                        editor.putString("countrycode",code);
                        editor.commit();

                        String opcode = "290517";
                        if(opcode.equals("0"))
                            opcode = preferences.getString("opCode","0");

                        //Build the OTP request link
                        String requestotp  = preferences.getString("OTP_link","").replace("$PHNO$",mPhoneNo).replace("$OPCODE$",opcode);

                        Intent intent = new Intent(getApplicationContext(),OtpActivity.class);
                        intent.putExtra("id",accountId);
                        intent.putExtra("wizard",wizard);
                        intent.putExtra("OTP_REQUEST_API",requestotp);
                        intent.putExtra("countryid",mCountryId);
                        intent.putExtra("countrycode",code);
                        // mobilenumber carries only the local digits, without the calling code,
                        // unlike the phoneNo saved above.
                        intent.putExtra("mobilenumber",mEvLoginNumber.getText().toString().replace("+",""));

                        startActivity(intent);
                        finish();
                        macceptButton.setEnabled(false);
                    }
                });

        String negativeText = getString(android.R.string.cancel);
        // Cancel only dismisses the dialog; the number stays in the field for editing.
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    @Override
    public void onBackPressed() {

        // Exits on a second press within about 5 seconds. The clock's time in whole seconds is
        // compared, so a press 4 seconds after the first exits, while one a minute later does not.
        Calendar c = Calendar.getInstance();
        long sec = c.getTimeInMillis() / 1000;

        // mExit marks that a first press happened. A press after the window counts as a new first
        // press and restarts the window.
        if(mExit == 1 && sec <(mSeconds+5))  {
            mExit = 0;
            disconnect(true);
        }
        else{

            Toast.makeText(getApplicationContext(), R.string.close_msg,
                    Toast.LENGTH_LONG).show();

            mExit=1;
            mSeconds = sec;
        }
    }

    /**
     * Only finishes this activity when quit is true; false does nothing.
     */
    private void disconnect(boolean quit)
    {
        if (quit) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            // The action-bar home arrow closes this screen. Other items go to the default
            // handling, and its result is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

}
