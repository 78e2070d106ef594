/*
 * Runs the dial pad screen. Digits reach a single DigitsEditText in three ways: typed on the pad,
 * restored from the last dialed number, or prefilled from the country picker. Its TextWatcher
 * callbacks then refresh a country label, a per-minute rate fetched over HTTP, and a matching
 * contact name. Pressing call checks runtime permissions, ignores repeat presses for two seconds
 * and strips non-digits. It then either places a SIP call through SipCallDelegate or, for numbers
 * that have a known chat entry, sends a wake-up push and lets the user choose between two call
 * types. A content observer keeps a registration label current, and the permission flow shares a
 * timer-driven flag with the result callback.
 */
package com.mimenia.aoneorange.ui.dialpad;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.adapter.ChatDBAdapter;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.service.WakeUpServices;
import com.mimenia.aoneorange.ui.SipCallDelegate;
import com.mimenia.aoneorange.ui.util.GrantAccessActivity;
import com.mimenia.aoneorange.utils.CountryCodesList;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.aoneorange.utils.SimpleAsyncTaskDataLoader;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;
import com.mimenia.aoneorange.widgets.Dialpad;
import com.mimenia.aoneorange.wizards.CountrylistActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, long-click, dial-key and text listener, so onClick and onLongClick
 * compare view ids to tell which control fired.
 */
public class DialPadActivity extends AppCompatActivity
        implements android.view.View.OnClickListener,
        android.view.View.OnLongClickListener, Dialpad.OnDialKeyListener,
        TextWatcher {

    /**
     * Operator code sent to the dialer and push services.
     */
    private static final String OP_CODE = "YOUR_OP_CODE";

    /**
     * Handler for DialPadActivity.
     */
    private Handler mHandler = new Handler();

    /**
     * Used for Dialpad View.
     */
    private Dialpad mLLDialPad;

    /**
     * Text Box to show the Dialed Digits.
     */
    private DigitsEditText mDialedDigits;

    /**
     * BackSpace Button.
     */
    private ImageView mIVBackSpace;

    /**
     * Textview that opens the country code picker.
     */
    private TextView mTVCountry;

    /**
     * Shows the country for the typed prefix, optionally followed by " : " and the rate; placeCall
     * later splits this text on ':' to reuse the rate, so its format matters.
     */
    private TextView mTVCountryCurr;
    /**
     * Shows the contact name matched on the last seven typed digits, or stays blank.
     */
    private TextView mTVName;


    private ImageView mbuttoncall;

    /**
     * Replaced with a freshly opened adapter on every getChatUserJID call.
     */
    private ChatDBAdapter mdbAdapter;

    /**
     * Holds lastdialno, written after each call, plus the user, pass and opCode values read for
     * the rate and push requests.
     */
    private SharedPreferences mPreferences;

    /**
     * Status Observer for this Activity
     */
    private AccountStatusContentObserver mStatusObserver = null;
    /**
     * Set when a call is handed to SipCallDelegate, so that onResume clears the field once the
     * user returns to this screen.
     */
    private boolean mIsCallPlaced;


    /**
     * Notifications are delivered through mHandler, which is created on the thread that builds the
     * activity, so onChange can update views directly.
     */
    class AccountStatusContentObserver extends ContentObserver {
        public AccountStatusContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each notification rereads the state. While the account is unregistered, every
            // notification also starts the poll service again.
            notifyRegistrationState(
                    SipCallDelegate.getRegistrationStat(getApplicationContext()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fetched first because placeCall and the rate task read it later.
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        // Inflate the content.
        setContentView(R.layout.activity_dial_pad);

        mDialedDigits = (DigitsEditText) findViewById(R.id.digitsText);

        // Get views reference.
        mLLDialPad = (Dialpad) findViewById(R.id.LLDialPad);
        // Only the zero key gets a long-click listener; onLongClick turns that press into '+'.
        mLLDialPad.findViewById(R.id.button0).setOnLongClickListener(this);
        mIVBackSpace = (ImageView) findViewById(R.id.IVBackSpace);
        mIVBackSpace.setColorFilter(getResources().getColor(R.color.hint_color));

        // Set the edit text handler and add listeners.
        mDialedDigits.addTextChangedListener(this);

        mLLDialPad.setOnDialKeyListener(this);
        mIVBackSpace.setOnClickListener(this);
        mIVBackSpace.setOnLongClickListener(this);
        mDialedDigits.setOnClickListener(this);
        mDialedDigits.setKeyListener(DialerKeyListener.getInstance());
        // The cursor stays hidden until the field itself is tapped (see onClick).
        mDialedDigits.setCursorVisible(false);

        // Show the current account registration state.
        notifyRegistrationState(SipCallDelegate.getInstance(getApplicationContext()).getRegistrationState(this));

        // Update the registration state in background.
        if (mStatusObserver == null) {
            // Registered with notifyForDescendants set to true, so changes under any URI below the
            // account status URI also reach onChange. onDestroy unregisters it.
            mStatusObserver = new AccountStatusContentObserver(mHandler);
            getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true,
                    mStatusObserver);
        }


        mbuttoncall = (ImageView) findViewById(R.id.buttoncall);

        mbuttoncall.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                placeCall();
            }
        });


        // Must run after mDialedDigits is assigned and before the intent text is set below,
        // because afterTextChanged touches the country and name views that this method looks up.
        configureViews();
        // handle values passed by intent to be preset on text boxes.
        Bundle bundle = getIntent().getExtras();
        // A num extra prefills the field. setText fires afterTextChanged, so the rate and contact
        // lookups run for it as well.
        if (bundle != null) {
            String num = bundle.getString("num");
            mDialedDigits.setText(num.trim());
        }
    }

    /**
     * Looks up the country picker, rate and name views, and wires the picker to open
     * CountrylistActivity for a result.
     */
    private void configureViews() {
        mTVCountry = (TextView) findViewById(R.id.TVCountry);
        mTVCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectCountryCode = new Intent(getApplicationContext(), CountrylistActivity.class);
                startActivityForResult(selectCountryCode, SELECT_COUNTRYCODE_REQUEST);
            }
        });

        mTVCountryCurr = (android.widget.TextView) findViewById(R.id.TVCountryCurr);
        mTVName = (TextView)findViewById(R.id.TVName);
        // The field is normally empty here, so this shows the picker and hides the rate label.
        showHideCountryCurrency(mDialedDigits.getText().length());

    }


    /**
     * Request code matched in onActivityResult. It shares the value 1 with the permission request
     * code, but that one arrives through a separate callback.
     */
    final int SELECT_COUNTRYCODE_REQUEST = 1;
    /**
     * Task id for the rate lookup. Because it is a constant variable, it can serve as a case label
     * in ASyncTaskFeedValues.
     */
    final private int ASYNCTASK_READ_RATE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful country pick is handled; cancelled or unrelated results are ignored.
        if (requestCode == SELECT_COUNTRYCODE_REQUEST
                && resultCode == RESULT_OK) {
            String countrycode = data.getStringExtra("code");
            String country = data.getStringExtra("country");
            if (null != countrycode && countrycode.length() > 0) {
                // setText first runs afterTextChanged, which may set the label from the prefix;
                // the country name set just below then overrides that text.
                mDialedDigits.setText(countrycode);
                mDialedDigits.setSelection(countrycode.length());
            }
            if (null != country && country.length() > 0) {
                mTVCountryCurr.setText(country);
            }
        }
    }

    @Override
    public void onResume() {

        // Clears the number left over from the call just placed, so returning to the pad starts
        // empty.
        if (mIsCallPlaced) {
            mDialedDigits.setText("");
            mIsCallPlaced = false;
        }

        super.onResume();
    }

    private String mLastQueriesNumber;


    /**
     * Each pad key is forwarded as a key code; the dial tone value is not used here.
     */
    @Override
    public void onTrigger(int keyCode, int dialtone) {
        keyPressed(keyCode);
    }

    /**
     * Returns true only for the zero key. The backspace case clears the whole field and returns
     * false, leaving the event unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.button0:
                // Zero on long press becomes +.
                keyPressed(KeyEvent.KEYCODE_PLUS);
                return true;
            case R.id.IVBackSpace:
                mDialedDigits.setText("");
                break;

        }

        return false;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Tapping the field reveals the cursor; tapping backspace removes one character at the
        // cursor.
        if (viewId == mDialedDigits.getId()) {
            mDialedDigits.setCursorVisible(true);
        } else if (viewId == mIVBackSpace.getId()) {
            deleteChar();
        }
    }

    public void deleteChar() {
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    /**
     * Common method to handle the key events.
     *
     * @param keyCode key code to send to the digits field
     */
    private void keyPressed(int keyCode) {
        // Only an ACTION_DOWN event is built, and it is fed straight to the field's onKeyDown, so
        // the DialerKeyListener set in onCreate inserts or deletes at the cursor.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDialedDigits.onKeyDown(keyCode, event);
    }

    /**
     * Activity Callback on registration state.
     *
     * @param isRegistered whether the account is registered
     */
    public void notifyRegistrationState(boolean isRegistered) {


        // Asks WakeUpServices to poll whenever the account reads as unregistered.
        if (!isRegistered) {
            Intent pollintent = new Intent(this, WakeUpServices.class);
            pollintent.setAction("com.mimenia.aoneorange.service.action.poll");
            startService(pollintent);
        }


        // Setup the Status Registration on UI.
        TextView tvregistrationstatus = (TextView) findViewById(R.id.TVRegistrationStatus);

        if (isRegistered) {
            tvregistrationstatus.setText("Online");
        } else {
            tvregistrationstatus.setText("Registering..");
        }
    }

    /**
     * TextWatcher methods for the Edit Text of Dialpad.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every edit, including setText calls made in code. The visibility step comes
        // first, so clearing the field also empties the rate label.
        showHideCountryCurrency(editable.length());
        updateCallRate(editable.toString());
        updateContactName(editable.toString());
    }

    /**
     * Looks up a display name from the number's tail. Numbers shorter than seven characters always
     * blank the name.
     */
    private void updateContactName(String contact) {
        String name;
        int len= contact.length();
        if(len>=7) {
            // Only the last seven characters are matched; for "00441234567890" the lookup key is
            // "4567890".
            name = ContactsWrapper.getInstance().getContactDisplayNameByNumber(this, contact.substring(len - 7, len));
            if (name != null) {
                mTVName.setText(name);
            } else {
                mTVName.setText("");
            }
        } else {
            mTVName.setText("");
        }
        }

    /**
     * Decides between a remote rate query and a local country lookup, skipping both while the text
     * still contains the last successfully rated number.
     */
    private void updateCallRate(String contact) {

        // For example, after a success stored "4412345", typing "44123456" contains it, so no new
        // query is made. Stored values under seven characters never suppress a query.
        if(mLastQueriesNumber==null||mLastQueriesNumber.length()<7||!contact.contains(mLastQueriesNumber)) {

            if (contact.length() >= 6) {
                // At six or more characters, each edit starts a new task; replies update the label
                // in the order they arrive.
                new ASyncTaskFeedValues(ASYNCTASK_READ_RATE).execute(contact.toString());
            } else if (contact.length() >= 2) {
                // For two to five characters, only the country name is shown from the prefix, with
                // no rate. Under two characters, the label is left as it is.
                String country = CountryCodesList.getInstance().getCountryByNumber(contact);
                if (null != country) {
                    mTVCountryCurr.setText(country);
                } else {
                    mTVCountryCurr.setText("");
                }
            }
        }
    }

    /**
     * An empty field shows the country picker; any text swaps it for the rate label, which is
     * blanked when hidden.
     */
    private void showHideCountryCurrency(int length) {
        if (length > 0) {
            mTVCountry.setVisibility(View.GONE);
            mTVCountryCurr.setVisibility(View.VISIBLE);
        } else {
            mTVCountry.setVisibility(View.VISIBLE);
            mTVCountryCurr.setText("");
            mTVCountryCurr.setVisibility(View.GONE);
        }

    }

    /**
     * Pairs the country for the field's current text with the formatted rate, giving "<country> :
     * $ 0.05", or just "$ 0.05" when no country matches.
     */
    private void setRateForNumber(String rate) {
        String country = CountryCodesList.getInstance().getCountryByNumber(mDialedDigits.getText().toString());
        if (null != country) {
            mTVCountryCurr.setText(country+" : "+formatRate(rate));
        } else {
            mTVCountryCurr.setText(formatRate(rate));
        }

    }

    /**
     * Trims trailing zeros from the fraction: "0.0500" gives "$ 0.05", "2.000" gives "$ 2" and "3"
     * gives "$ 3".
     */
    private String formatRate(String val) {
        String[] splitVal = val.split("\\.");
        String decimal = null;

        if (splitVal.length > 1) {
            // Scans the fraction from its end and keeps everything up to the last non-zero digit;
            // an all-zero fraction leaves decimal null.
            for (int i = splitVal[1].length() - 1; i >= 0; i--) {
                if (splitVal[1].charAt(i) != '0') {
                    decimal = splitVal[1].substring(0, i + 1);
                    break;
                }
            }
        }

        String rate = splitVal[0];
        if (null != decimal) {
            rate += "." + decimal;
        }

        return "$ " + rate;

    }

    /**
     * This method places the Call for the given details.
     */

    private boolean nextcalldelay = false;
    /**
     * Entry point for the call button, also re-run after permissions are granted. It returns early
     * on missing permissions, on a press within two seconds of the last one, or on input without
     * digits.
     */
    private void placeCall() {


        if (!checkAppPermissions()) {
            return;
        }

        // The Handler is made on the main thread, so the flag reset after 2000 ms also runs there;
        // presses inside that window are dropped.
        if (nextcalldelay) {
            return;
        } else {
            nextcalldelay = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextcalldelay = false;
                }
            }, 2000);
        }
        String lastdialno = "";
        String number = mDialedDigits.getText().toString();
        // With an empty field, the last dialed number is only restored into the field. A later
        // press (after the delay) places the call.
        if (number.length() == 0) {
            lastdialno = mPreferences.getString("lastdialno", "");
            if (lastdialno.length() > 0) {
                number = lastdialno;
                mDialedDigits.setText(number);
            }
        } else {

            // Keeps digits only, so a leading '+' is dropped: "+44 20" becomes "4420".
            number = number.replaceAll("[^\\d]", "");
            if (number.length() == 0)
                return;
            mCallingJid = getChatUserJID(number);
            // For "<country> : $ 0.05" this gives two parts, and the second part plus "p/min"
            // becomes " $ 0.05p/min".
            String[] rate = mTVCountryCurr.getText().toString().split(":");

            // A known chat entry sends the wake-up push and then offers the call-type dialog; any
            // other number is called directly as a non-app call.
            if (mCallingJid != null) {
                String user = mCallingJid.split("@")[0];
                new pokeOtherUserAsync().execute(user);
                if (rate.length == 2) {
                    placeCallOptions(rate[1] + "p/min", number);
                } else {
                    String ratetemp = mTVCountryCurr.getText().toString();
                    // Without a country prefix, the label holds just the formatted rate, which
                    // begins with "$". Any other text yields an empty rate suffix.
                    if (null != ratetemp && ratetemp.startsWith("$")) {
                        placeCallOptions(" " + ratetemp + "p/min", number);
                    } else {
                        placeCallOptions("", number);
                    }
                }
            } else {
                placeCall(number, false);
            }
        }

    }

    /**
     * Sends a wake-up push naming the callee, built from the part of the chat id before '@' with
     * the "OTT" prefix. There is no onPostExecute, so the reply is not used.
     */
    public class pokeOtherUserAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            final String NOTIFICATION_URL = "http://devpush.example/AonePushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
            String userPrefix = "OTT";
            String message = "sip";
            String title = "wakeup";

            String url = NOTIFICATION_URL.replace("$USER$", userPrefix + strings[0])
                    .replace("$MESSAGE$", message)
                    .replace("$OPCODE$", OP_CODE)
                    .replace("$TITLE$", title);
            System.out.println("Alex call pocked mToOrFromUser="+strings[0]+" link="+url);
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
        }
    }

    /**
     * Builds the chat id from the digits and returns it only when hasChatHead reports 2 for it,
     * otherwise null.
     */
    private String getChatUserJID(String usernumber) {
        mdbAdapter = new ChatDBAdapter(this).open();
        String jid = usernumber + "@xmpp.vendor.example";
        return mdbAdapter.hasChatHead(jid) == 2 ? jid : null;
    }

    /**
     * When the flag is set, it first fires a call notification naming the stored user and the
     * callee; its result is ignored. In either case, it then records and places the call.
     */
    private void placeCall(String number, boolean isBuzzzCall) {
        String urlios ;
        if (isBuzzzCall) {
            // Reached with the flag true only through placeCallOptions, whose caller had already
            // checked that mCallingJid is non-null.
            urlios = "http://push.example/mbuzzzPushkitnotification/mbuzzzPushkitApptoAppCallNotification?subscriberid=$USER$&Callerid=$USERTO$&opcode=$OPCODE$"
                    .replace("$USER$", mPreferences.getString("user", ""))
                    .replace("$USERTO$", "OTT" + mCallingJid.split("@")[0])
                    .replace("$OPCODE$", OP_CODE);

            new SimpleAsyncTaskDataLoader(0, null) {
                @Override
                public void processResult(int task, String result) {
                }
            }.execute(urlios);
        }
        // The number is stored as lastdialno before the call is handed to SipCallDelegate, so an
        // empty-field press can redial it.
        if (number.length() > 0) {
            mIsCallPlaced = true;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("lastdialno", number);
            editor.apply();

            SipCallDelegate.getInstance(getApplicationContext()).placeCall(this, number, isBuzzzCall);

        }

    }

    /**
     * Offers two call types in a list dialog, with the rate text appended to the second label.
     */
    private void placeCallOptions(String callRate, String number) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Call By");
        String talkfreeStr = "mBuzzz Talk Free";
        String mbuzzz = "mBuzzz Out";

        String[] calltypes = {talkfreeStr, mbuzzz};
        // The callers in this class always pass a string, possibly empty, so the second label
        // keeps its base text when no rate is known.
        if (null != callRate) {
            mbuzzz = mbuzzz + callRate;
            calltypes[1] = mbuzzz;
        }

        // Let the user pick the call type.
       builder.setItems(calltypes, new DialogInterface.OnClickListener() {
            // Index 0 places the call with the flag set to true, and index 1 with it set to false;
            // other indexes do nothing.
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        placeCall(number, true);
                        break;
                    case 1:
                        placeCall(number, false);
                        break;
                }
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private String mCallingJid;

    /**
     * Fetches data on a background thread for the given task id and applies it on the main thread.
     * Only ASYNCTASK_READ_RATE builds a URL.
     */
    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {

        String number;
        int task;
        ASyncTaskFeedValues(int task) {
            this.task = task;
        }

        @Override
        protected String doInBackground(String... strings) {
            String url=null;
            switch (task) {

                case ASYNCTASK_READ_RATE:
                    number = strings[0];
                    url="https://rates.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
                    String opCode;
                    // When OP_CODE is "0", the operator code comes from the stored opCode
                    // preference instead.
                    if(OP_CODE.equals("0")) {
                        opCode=mPreferences.getString("opCode","0");
                    } else {
                        opCode=OP_CODE;
                    }
                    url = url.replace("$USER$", mPreferences.getString("user", ""))
                            .replace("$PASS$", mPreferences.getString("pass", ""))
                            .replace("$OPCODE$", opCode)
                            .replace("$DEST$", strings[0].replaceAll("[^\\d]", ""));
                    break;
                default:
                    break;
            }

            HTTPOrHTTPSConnectAndStream connectTask = new HTTPOrHTTPSConnectAndStream();

            return connectTask.getJSONFeed(url);
        }

        @Override
        protected void onPostExecute(String out) {

            // "error" and "timeout" are treated as failures. A snackbar appears only when there is
            // no network connection, and the label is left unchanged.
            if (out.equals("error") || out.equals("timeout")) {
                boolean connection = HTTPOrHTTPSConnectAndStream.checkNwConnection(getApplicationContext());
                if (!connection) {
                    CoordinatorLayout cordinatorlayout = (CoordinatorLayout) findViewById(R.id.CRLDialPad);
                    Snackbar snackbar = Snackbar.make(cordinatorlayout, getResources().getString(R.string.no_internet), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
                return;
            }


            JSONObject jsonObject;
            switch (task) {
                case ASYNCTASK_READ_RATE:
                    try {
                        jsonObject = new JSONObject(out);
                        if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                            // Stores the field's text at the time the reply arrives, which may be
                            // longer than the number queried. updateCallRate checks new text
                            // against this value.
                            mLastQueriesNumber=mDialedDigits.getText().toString();
                            setRateForNumber(jsonObject.getString("Rate"));

                        }
                    } catch (JSONException e) {
                        // A malformed reply or a missing key leaves the label unchanged.
                        e.printStackTrace();
                    }

                    break;

                default:
                    break;
            }

        }

    }




    /**
     * Fires 500 ms after a permission request, clears mInvokeSettings and cancels its own timer,
     * so it runs only once per request.
     */
    private class GoToSettingsForPerm extends TimerTask {
        @Override
        public void run() {
            mInvokeSettings = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private Timer timer;
    private TimerTask timerTask;


    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private int SIPCALL_ALLOW_PERMISSIONS = 1;

    /**
     * While true, a permission result is treated as coming before the timer fired and leads to the
     * grant screen instead of a retry.
     */
    private boolean mInvokeSettings = true;



    /**
     * Returns true when all five permissions are held, or always on API levels below 23. Otherwise
     * it requests the missing ones, starts the timer and returns false.
     */
    private boolean checkAppPermissions() {
        boolean permissiongranded = true;
        ArrayList<String> permissoinlist = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            // Each of the five checks adds its permission when it is not granted, keeping the
            // order used for the request.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(android.Manifest.permission.READ_CONTACTS);
            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(android.Manifest.permission.CALL_PHONE);
            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(android.Manifest.permission.RECORD_AUDIO);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissoinlist.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissoinlist.size() != 0) {
                String[] permlist = new String[permissoinlist.size()];
                int index = 0;
                for (String prem : permissoinlist) {
                    permlist[index++] = prem;
                }
                mInvokeSettings = true;
                // A result arriving before this timer fires is treated as auto-denied and opens settings.
                timerTask = new GoToSettingsForPerm();
                timer = new Timer(true);
                // The daemon timer cannot keep the process alive; after its first run, the task
                // cancels it.
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
                permissiongranded = false;
            }
        }

        return permissiongranded;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissons, @NonNull int[] grantResults) {
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS) {
                boolean granted = true;
                // Once the timer has fired, results are read in order; the first denial shows a
                // toast and stops the loop.
                if (!mInvokeSettings) {
                    int index = 0;
                    for (String permission : permissons) {
                        if (grantResults[index++] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "Please allow permissions to function consistently!", Toast.LENGTH_SHORT).show();
                            granted = false;
                            break;
                        }
                    }
                    if (granted) {
                        // All granted retries the call, which passes the permission check this
                        // time.
                        placeCall();
                    }
                } else {
                    // A result arriving while the flag is still set opens GrantAccessActivity.
                    invokeSettings();
                }
        }
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        getContentResolver().unregisterContentObserver(mStatusObserver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Opens GrantAccessActivity with the calls permission extra.
     */
    public void invokeSettings() {
        Intent invokeSettings = new Intent(this, GrantAccessActivity.class);
        invokeSettings.putExtra("permission", GrantAccessActivity.PERMISSION_CALLS);
        startActivity(invokeSettings);
    }

}
