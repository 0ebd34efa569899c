/*
 * Receives Firebase Cloud Messaging pushes, shows each one as a system notification that opens
 * Intro, and registers refreshed device tokens with the server. onMessageReceived merges the
 * title, body and image URL from the data and notification payloads and downloads the image.
 * startNotification then builds the launch Intent, and showNotification posts it on the default
 * channel. onNewToken saves the token through SessionManager before sending it on a background
 * RegistDevToken task. Every notification uses the same fixed ID, so a new push replaces the one
 * already shown.
 */
package com.syvanor.jcoceu.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.RequestManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvanor.jcoceu.Intro;
import com.syvanor.jcoceu.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Rebuilt on every callback; each instance reads and writes the same preferences file.
     */
    private SessionManager session = null;
    /**
     * Holds the image of the latest message only; each message overwrites it, with null when there
     * is no image or the download fails.
     */
    private Bitmap bitmap = null;
    private Manager manager = Manager.getInstance();
    private RequestManager mGlideRequestManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        session = new SessionManager(getApplicationContext());

        String title = "";
        String msg = "";
        String imgURL = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Missing keys come back as null, so title, msg or imgURL can be null from here on.
            Map<String, String> data = remoteMessage.getData();

            title = data.get("title");
            msg = data.get("msg");

            imgURL = data.get("image");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload overrides the data title and body, even when its values are
            // null.
            title = remoteMessage.getNotification().getTitle();
            msg = remoteMessage.getNotification().getBody();
        }

        // A missing or empty title, from either payload, gets the fallback text.
        if (title == null || title.equals("")) {
            title = "알림";
        }

        // Only a null image value skips the download; any other value, including the empty default
        // left when there is no data payload, goes to getBitmapFromUrl, which returns null when it
        // can't fetch an image. The download runs synchronously, so the notification is posted
        // only after it finishes or fails.
        if(imgURL == null) {
            bitmap = null;
        } else {
            bitmap = getBitmapFromUrl(imgURL);
        }

        // The link is always empty for pushes received here.
        startNotification(title, msg, bitmap, "");
    }

    /**
     * Packs extras that let Intro tell a notification launch ("From" = "Notification") from a
     * normal start and read the link to open.
     */
    private void startNotification(String title, String message, Bitmap bitmap, String LinkURL) {

        Bundle bd = new Bundle();
        bd.putString("From", "Notification");
        bd.putString("LinkURL", LinkURL);

        Intent intent = new Intent(this, Intro.class);
        // With CLEAR_TOP plus SINGLE_TOP, an Intro already in the task is brought forward with the
        // activities above it closed and gets the new extras through onNewIntent, instead of a
        // second Intro being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bd);

        showNotification(intent, title, message, bitmap);
    }

    /**
     * Called when the registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Manager.debug(TAG, "Refreshed token: " + token);
        session = new SessionManager(getApplicationContext());
        // The token is saved locally before the server call, so it is kept even if registration
        // fails.
        session.setToken(token);
        new RegistDevToken().execute(token);
    }

    /**
     * Builds the same notification as showNotification, but without a content intent.
     */
    private void shopNotification(String title, String message, Bitmap bitmap) {
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);

        if(bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(notificationBuilder);
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            style.bigPicture(bitmap);

            notificationBuilder.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            notificationBuilder.setStyle(style);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "인테라",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(CommonLib.NOTIFICATION_ID, notificationBuilder.build());
    }

    private void showNotification(Intent intent, String title, String message, Bitmap bitmap) {
        // Request code 0 is reused for every push. FLAG_ONE_SHOT lets the intent fire only once,
        // and recent Android versions require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // With an image, the expanded view shows the picture with the message as its summary;
        // without one, BigTextStyle shows the full message instead of one truncated line.
        if(bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(notificationBuilder);
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            style.bigPicture(bitmap);

            notificationBuilder.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            notificationBuilder.setStyle(style);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this ID does not reset the user's
            // settings, so calling this on every push is harmless; the ID must match the one given
            // to the builder.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "인테라",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the ID is fixed, two pushes in a row leave only the second notification visible.
        notificationManager.notify(CommonLib.NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Returns app_icon on every API level.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return R.drawable.app_icon;
    }

    /**
     * Returns null on any failure, including a bad URL, a network error or undecodable data. The
     * stream is closed and the connection released once the image is read, or fails to be.
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();

            try (InputStream is = conn.getInputStream()) {
                bm = BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Registers the refreshed token with the server under this device's UUID, off the main thread;
     * the result is 1 when the server answers with a non-empty JSON array whose first element is
     * an object, otherwise 0.
     */
    private class RegistDevToken extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            JSONArray jarray;
            int result = 0;
            try {
                // The request body comes from SetData.setDeviceTokenSave, e.g.
                // "Jcoceu|:|<uuid>|:|<token>|:|".
                jarray = Manager.getArrayJson(SetData.setDeviceTokenSave(CommonLib.getUUID(MyFirebaseMessagingService.this), args[0]));

                //에러발생
                if (jarray == null || jarray.length() == 0) {
                    return 0;
                }
                //정상
                jarray.getJSONObject(0);
                result = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Neither outcome changes the token saved in preferences.
            switch (result) {
                case 0:
                    // 실패
                    break;
                case 1:
                    // 성공
                    break;
            }
        }
    }
}
