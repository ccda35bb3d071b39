/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a system
 * notification, unless the user has switched notices off in AlarmPreferences. A message's
 * notification payload and its data payload are handled on separate paths, so a message carrying
 * both posts two notifications. Both paths build a child notification plus a group summary and
 * pass them to a shared posting step. That step also advances a notification id stored in
 * AlarmPreferences, so the id cycles from 10 to 1000. Data messages can open a link instead of the
 * main screen and may add a downloaded picture or long text. When a new token arrives, the service
 * subscribes to a fixed topic.
 */
package kr.or.pridazo.ontimealarm.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import logging.AppLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set to the service itself in onCreate, then passed to the builders and intents.
     */
    private Context context;
    /**
     * Obtained in onCreate; it holds the receive switch and the rolling notification id that both
     * message paths share.
     */
    private AlarmPreferences prefs;
    private final String tag = this.getClass().getSimpleName();


    private void createNotificationChannel(NotificationManager notificationManager) {
        // Notification channels exist only from Android O; on earlier versions the sound and
        // priority set on each builder are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // This runs before every post; the channel id matches the one given to every builder, and
        // for an existing id the system keeps the channel's stored settings.
        NotificationChannel mChannel = new NotificationChannel(
                getString(R.string.notification_channel_id_firebase_messaging),
                getString(R.string.notification_channel_id_firebase_messaging_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        mChannel.setLightColor(Color.GREEN);
        mChannel.enableLights(true);
        mChannel.setShowBadge(true);
        mChannel.setSound(sound, audioAttributes);
        notificationManager.createNotificationChannel(mChannel);
    }

    // Builds the group summary notification for the given channel.
    private NotificationCompat.Builder buildNotification(Context context, String notificationChannelId) {
        // Being the summary of group FIREBASE_MESSAGE lets the system bundle every message posted
        // with that group key under it.
        return new NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(R.drawable.ontimealarm_32)
                .setColor(Color.GREEN)
                .setAutoCancel(true)
                .setChannelId(notificationChannelId)
                .setGroup("FIREBASE_MESSAGE")
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);
    }

    private void showNotification(NotificationCompat.Builder builder_group, NotificationCompat.Builder builder, int id) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(notificationManager);

        // Group summaries bundle children only from Android N on. The fixed id 9 lies below the 10
        // to 1000 range used by messages, so each post replaces the one summary rather than adding
        // another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(9, builder_group.build());
        }

        // Posting with an id that is already shown replaces the older notification, which starts
        // happening once the counter wraps.
        notificationManager.notify(id, builder.build());

        // Stores the id for the next message and wraps it: id 1000 gives 1001, which exceeds the
        // limit, so 10 is stored instead.
        int next_id = (id + 1);
        if (next_id <= 1000)
            prefs.setInt("FireBaseNotificationId", next_id);
        else
            prefs.setInt("FireBaseNotificationId", 10);

        AppLog.log(tag, "showNotification: next_id " + prefs.getInt("FireBaseNotificationId", 10));
    }

    /**
     * Fetches the image at the first URL and decodes it. It returns null on an IO error or when
     * the stream cannot be decoded, and disconnects in the finally block whenever a connection was
     * opened.
     */
    static class BitmapDownloadTask extends AsyncTask<String,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {

            Bitmap result = null;
            HttpURLConnection conn = null;
            try {

                URL url = new URL(urls[0]);
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.connect();

                result = BitmapFactory.decodeStream(conn.getInputStream());

            } catch(IOException ioe) {
                ioe.printStackTrace();
                result = null;
            } finally {

                if( conn != null ) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        storeToken(token);

        // Any exception from subscribing is caught and printed, so token handling carries on.
        try {
            subscribeToDefaultTopic();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeToken(String token) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // Preference Manager
        prefs = AlarmPreferences.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object represents the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // An unset isReceiveNotice counts as on; when it is off, the message is dropped before
        // either payload is read.
        if (!prefs.getBoolean("isReceiveNotice", true)) {
            return;
        }

        // A message with both payloads reaches both branches. The first post advances the stored
        // id, so the second one gets the next id, for example 42 and then 43.
        if (remoteMessage.getNotification() != null) {
            showNotificationPayload(remoteMessage, context);
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            showDataMessage(remoteMessage, context);
        }
    }

    private void showNotificationPayload(RemoteMessage message, Context context) {

        // This id serves as both the notification id and the PendingIntent request code, which
        // keeps the intents of different notifications distinct under FLAG_UPDATE_CURRENT.
        int next_id = prefs.getInt("FireBaseNotificationId", 10);

        RemoteMessage.Notification noti = message.getNotification();
        String title = noti.getTitle();
        String body = noti.getBody();

        Intent mainIntent = new Intent(context, MainActivity.class);
        // With clear-top on a new task, an existing MainActivity is reused instead of a second
        // copy being stacked on top.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, next_id, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager);


        String CHANNEL_ID = getString(R.string.notification_channel_id_firebase_messaging);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder_group = buildNotification(context, CHANNEL_ID);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ontimealarm_32)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(mainPendingIntent)
                        .setSound(notificationSound)
                        .setColor(Color.GREEN)
                        .setAutoCancel(true)
                        .setChannelId(CHANNEL_ID)
                        .setGroup("FIREBASE_MESSAGE")
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        showNotification(notificationBuilder_group, notificationBuilder, next_id );
    }

    private void showDataMessage(RemoteMessage message, Context context) {
        int next_id = prefs.getInt("FireBaseNotificationId", 10);

        // Missing keys yield null; linkUrl and the style fields are checked for null or empty
        // before use.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String linkUrl = data.get("linkUrl");
        String bigPictureSummary = data.get("bigPictureSummary");
        String bigPictureImageUrl = data.get("bigPictureImageUrl");
        String bigText = data.get("bigText");

        PendingIntent pendingIntent;

        // Without a link, a tap opens MainActivity; otherwise an ACTION_VIEW intent hands the URL
        // to whichever app handles it.
        if(TextUtils.isEmpty(linkUrl)) {
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(context, next_id, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        else {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.setData(Uri.parse(linkUrl));

            pendingIntent = PendingIntent.getActivity(context, next_id, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String CHANNEL_ID = getString(R.string.notification_channel_id_firebase_messaging);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notiBuilder_group = buildNotification(context, CHANNEL_ID);
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ontimealarm_32)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setSound(notificationSound)
                .setColor(Color.GREEN)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID)
                .setGroup("FIREBASE_MESSAGE")
                .setPriority(NotificationCompat.PRIORITY_MAX);


        // A style is added only when bigPictureSummary is non-empty. An image URL takes precedence
        // over bigText, and both styles reuse that summary text.
        if( bigPictureSummary!= null && bigPictureSummary.length() > 0 ) {

            NotificationCompat.Style style = null;
                if (bigPictureImageUrl != null && bigPictureImageUrl.length() > 0) {
                    Bitmap bm = null;
                    try {
                        // get() waits for the background download to finish. If the download fails
                        // or get() throws, bm is null and the picture style is still applied,
                        // without an image.
                        bm = new BitmapDownloadTask().execute(bigPictureImageUrl).get();
                    } catch (Exception e)  {
                        e.printStackTrace();
                    }

                    NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
                    bps.setSummaryText(bigPictureSummary);
                    bps.bigPicture(bm);
                    style = bps;
                }
                else if (bigText!= null && bigText.length() > 0) {
                    NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                    bts.setSummaryText(bigPictureSummary);
                    bts.bigText(bigText);
                    style = bts;
                }

                if (style != null) {
                    notiBuilder.setStyle(style);
                }
        }

        showNotification(notiBuilder_group, notiBuilder, next_id);

    }

    @SuppressWarnings("UnusedReturnValue")
    private void subscribeToDefaultTopic() {
        // Subscribes this device to the fixed topic so that messages sent to that topic are
        // delivered here; the returned Task is not kept.
        FirebaseMessaging.getInstance().subscribeToTopic("ontimealarm_v6");
    }


}
