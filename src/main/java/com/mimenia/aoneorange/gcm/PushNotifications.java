/*
 * Builds and posts the app's system notifications. offerNotification packs the offer fields into
 * an intent for NotificationViewActivity. It can download a banner through getBitmapMainImage for
 * a big-picture style, and it posts under one fixed offer ID. missedCallNotification posts a
 * notification that opens the recent call history, under its own fixed ID. Because each kind
 * reuses one ID, a new notification replaces the earlier one of the same kind instead of stacking.
 */
package com.mimenia.aoneorange.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.calllog.RecentHistoryActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushNotifications {


    /**
     * NotificationViewActivity also reads this ID to cancel the offer notification it was opened
     * from.
     */
    public static final int OFFER_NOTICATION_ID = 9002;
    public static final int MISSED_CALL_NOTIFICATION_ID = 9003;

    /**
     * Blocks the calling thread during the download and returns null on any failure.
     */
    public Bitmap getBitmapMainImage(String MainImageurl){
        Bitmap bmpBanner;
        try
        {
            // Only spaces are escaped: for example, "offer banner.png" becomes
            // "offer%20banner.png", while other characters pass through as given.
            String mMainImageurl = MainImageurl.replace(" ", "%20");
            URL url = new URL(mMainImageurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmpBanner = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bmpBanner = null;
        }
        return bmpBanner;
    }

    public void offerNotification(Context service, String title, String offer, String body, String MainImage, String Icon){
    	
    	  System.out.println("SR7 test offerNotification " + title);
    	
        // These extra keys must match the ones NotificationViewActivity reads in onCreate.
        Intent resultIntent = new Intent(service, NotificationViewActivity.class);
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("offerName", offer);
        resultIntent.putExtra("description", body);
        resultIntent.putExtra("mainImage", MainImage);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means that a later offer overwrites the extras
        // of an existing pending intent for this activity instead of creating a second one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                service, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(service);
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setContentTitle(offer);
        mNotifyBuilder.setSubText("");
        // The text style shows the full body when the notification is expanded; the picture style
        // below replaces it when an image is given.
        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        mNotifyBuilder.setContentText(body);
        mNotifyBuilder.setSmallIcon(R.drawable.advaitam);
        if(!MainImage.equals("N/A")){
            mNotifyBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getBitmapMainImage(MainImage)));
        }

        mNotifyBuilder.setSound(alarmSound);
        // The default flags are OR-ed into one int before setDefaults.
        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        defaults = defaults | 0x10;
        mNotifyBuilder.setDefaults(defaults);
        // The VIEW button and a tap on the notification fire the same pending intent.
        mNotifyBuilder.addAction(R.drawable.transparent, "VIEW", resultPendingIntent);
        mNotifyBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(OFFER_NOTICATION_ID, mNotifyBuilder.build());
    }

    // missed call notification
    public void missedCallNotification(Context context, String details){


        int icon = android.R.drawable.stat_notify_missed_call;

        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing is posted when the system returns no notification manager.
        if (myNotificationManager != null) {

            Intent intent = new Intent(context, RecentHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // This intent targets a different activity than the offer intent, so sharing request
            // code 0 does not merge the two pending intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle("Missed Call")
                    .setContentText(details)
                    .setSmallIcon(icon);
            mNotifyBuilder.setContentIntent(pendingIntent);
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE;
            defaults = defaults | Notification.DEFAULT_SOUND;

            mNotifyBuilder.setDefaults(defaults);
            // The notification is removed from the shade when tapped.
            mNotifyBuilder.setAutoCancel(true);
            mNotificationManager.notify(MISSED_CALL_NOTIFICATION_ID, mNotifyBuilder.build());
        }
    }
}
