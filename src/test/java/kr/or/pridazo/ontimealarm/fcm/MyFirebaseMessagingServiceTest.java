/*
 * Builds RemoteMessage objects from plain string bundles, passes them to
 * MyFirebaseMessagingService.onMessageReceived, and reads the posted notifications back by id from
 * the shadow NotificationManager. Notification ids come from FireBaseNotificationId in
 * AlarmPreferences, which the tests read and set directly to check how the id advances and wraps.
 * The last test starts Firebase through its init provider so that onNewToken can subscribe to a
 * topic, and then calls MyJobService's two callbacks.
 */
package kr.or.pridazo.ontimealarm.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private AlarmPreferences settings;
    private NotificationManager notifications;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        settings = AlarmPreferences.getInstance(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() runs onCreate, so the service is set up as Android would set it up before any
        // message arrives.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Takes keys and values in turn: data("title", "T", "body", "B") gives title=T and body=B. An
     * odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage data(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Keys under gcm.n., with gcm.n.e set to 1, make Firebase read the message as a
        // notification message; plain keys such as title or linkUrl become its data map.
        return new RemoteMessage(bundle);
    }


    @Test
    public void notificationAndDataMessagesArePostedUnderTheNextIds() {
        // The notification part supplies the title and body, and tapping the notification opens
        // MainActivity.
        service.onMessageReceived(data("gcm.n.e", "1", "gcm.n.title", "Notice", "gcm.n.body", "New voices."));
        // Each message takes the stored id and then stores the next one: 10 and then 11 here,
        // which leaves the 12 checked at the end.
        Notification posted = shadowOf(notifications).getNotification(10);
        assertEquals("Notice", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New voices.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data message: linkUrl becomes the data of the content intent, and bigText and
        // bigPictureSummary fill the body and summary of the big-text style.
        service.onMessageReceived(data("title", "Update", "body", "Version 7", "linkUrl", "https://example.org/news",
                "bigPictureSummary", "What is new", "bigText", "Many things."));
        posted = shadowOf(notifications).getNotification(11);
        assertEquals("Update", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://example.org/news", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertEquals("Many things.", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("What is new", posted.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(12, settings.getInt("FireBaseNotificationId", 0));
    }

    @Test
    public void rulesForStylesIdsAndTheSwitch() {
        // a picture that cannot be fetched still gets the picture style
        service.onMessageReceived(data("title", "Moon", "body", "Full moon", "bigPictureSummary", "Tonight",
                "bigPictureImageUrl", "http://picture.invalid/moon.png", "bigText", "unused"));
        Notification posted = shadowOf(notifications).getNotification(10);
        // EXTRA_TEMPLATE holds the class name of the style; given a picture URL, the picture style
        // is used instead of the big-text style.
        assertEquals("android.app.Notification$BigPictureStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE));
        // no summary, no style
        service.onMessageReceived(data("title", "Plain", "body", "text", "bigText", "unused"));
        // bigText alone does not set a style without bigPictureSummary, so the template extra is
        // null.
        assertNull(shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TEMPLATE));

        // the id wraps from 1000 back to 10
        settings.setInt("FireBaseNotificationId", 1000);
        service.onMessageReceived(data("title", "Last", "body", "id"));
        assertEquals("Last", shadowOf(notifications).getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(10, settings.getInt("FireBaseNotificationId", 0));

        settings.setBoolean("isReceiveNotice", false);
        int before = shadowOf(notifications).size();
        // With isReceiveNotice false nothing is posted, so the count of notifications posted
        // earlier in this test stays the same.
        service.onMessageReceived(data("title", "Muted", "body", "nothing"));
        assertEquals(before, shadowOf(notifications).size());
    }

    @Test
    public void aNewTokenSubscribesToTheTopicAndJobsDoNothing() {
        // Android starts the manifest's providers before the app; Robolectric leaves it to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.or.pridazo.ontimealarm.firebaseinitprovider");
        service.onNewToken("token");
        // FirebaseMessaging.getInstance throws when no FirebaseApp has been set up, so a non-null
        // result shows that the provider ran.
        assertNotNull(FirebaseMessaging.getInstance());
        // the subscription is queued until it reaches the server (no network here)
        SharedPreferences topics = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        assertTrue(AppTestSupport.waitFor(() -> topics.getString("topic_operation_queue", "").contains("S!ontimealarm_v6")));

        MyJobService jobs = Robolectric.buildService(MyJobService.class).create().get();
        // The job argument is null; false from onStartJob means no work goes on in the background,
        // and false from onStopJob means no retry.
        assertFalse(jobs.onStartJob(null));
        assertFalse(jobs.onStopJob(null));
    }
}
