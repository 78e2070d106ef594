/*
 * Shows the details of an offer notification when the user opens it. onCreate clears that
 * notification and reads the title, offer name, description and image URL from the extras that
 * PushNotifications sets. It then labels the action button according to the title. Unless the
 * image URL is "N/A", a background task fetches the image, which is shown only if it decodes. The
 * button opens the store listing for UPDATE or the plan offers screen for PLANS, and in every case
 * closes this screen.
 */
package com.mimenia.aoneorange.gcm;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.recharge.PlanOffersActivity;

import java.io.InputStream;
import java.net.URL;

public class NotificationViewActivity extends AppCompatActivity {
    private String offer;
    private String description;
    private String mainImage;
    private String title;

    private TextView mOfferName;
    private TextView mDescription;
    private ImageView mMainImage;
    private Button mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_view);

        mOfferName = (TextView)findViewById(R.id.TVNotificationOffer);
        mDescription = (TextView)findViewById(R.id.TVNotificationDescription);
        mMainImage = (ImageView)findViewById(R.id.IVMainImage);
        mAction = (Button)findViewById(R.id.BTNAction);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // remove the offer notification that opened this screen
        if (nm != null) {
            // Cancels by the fixed ID under which PushNotifications posts every offer.
            nm.cancel(PushNotifications.OFFER_NOTICATION_ID);
        }

        Bundle bundle = getIntent().getExtras();

        // With no extras, the views keep their layout defaults and the button gets no listener.
        if (bundle != null) {
            title = bundle.getString("title");
            offer = bundle.getString("offerName");
            description = bundle.getString("description");
            mainImage = bundle.getString("mainImage");


            // Any title other than PLANS or UPDATE, including OK, gets a plain OK label with no
            // arrow.
            if(title.equals("PLANS")){
                mAction.setText(R.string.gotoplans);
                mAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_white_24dp, 0);
            }else if(title.equals("UPDATE")){
                mAction.setText(R.string.appupdate);
                mAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_white_24dp, 0);
            }else{
                mAction.setText(R.string.ok);
            }

            mOfferName.setText(offer);
            mDescription.setText(description);
            // "N/A" marks an offer with no image; the same marker is checked when the notification
            // is built.
            if(!mainImage.equals("N/A")){
                new DownloadImage().execute(mainImage);
            }

            mAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title field is read at click time, and OK falls through to just
                    // finishing.
                    if(title.equals("UPDATE")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimenia.aoneorange"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(title.equals("PLANS")){
                        Intent intent = new Intent(getApplicationContext(), PlanOffersActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                    NotificationViewActivity.this.finish();
                }
            });
        }
    }

    /**
     * This is a non-static inner task, so it can write to mMainImage when the download finishes.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... URL) {

            // Only the first URL is used.
            String imageURL = URL[0];

            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null on any network or decode failure, which leaves the image view
            // unchanged.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Set the bitmap into ImageView
            if(result!=null) {
                // The view is made visible only here, after a successful decode.
                mMainImage.setVisibility(View.VISIBLE);
                mMainImage.setImageBitmap(result);
            }
        }
    }
}
