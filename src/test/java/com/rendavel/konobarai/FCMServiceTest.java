package com.rendavel.konobarai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private FCMService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        MainActivity.isAppInForeground = false;
        service = Robolectric.buildService(FCMService.class).create().get();
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        MainActivity.isAppInForeground = false;
    }

    /** A push as Firebase delivers it: data keys, and title/body as a notification payload when given. */
    static RemoteMessage push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    static boolean logged(String part) {
        return logCount(part) > 0;
    }

    static long logCount(String part) {
        return ShadowLog.getLogsForTag("FCMService").stream().filter(item -> item.msg.contains(part)).count();
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void newOrderPushPostsOrderNotificationWithIconSoundAndTapIntent() {
        notificationManager.createNotificationChannel(
            new NotificationChannel("konobarai_orders", "old", NotificationManager.IMPORTANCE_HIGH));

        service.onMessageReceived(push("action", "new_order", "data", "{\"id\":7}",
            "title", "Nova narudžba", "body", "Stol 4: 2x kava"));

        Notification n = onlyNotification();
        assertEquals("konobarai_orders_v2", n.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_MAX, n.priority);
        assertEquals("Nova narudžba", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stol 4: 2x kava", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        Uri sound = Uri.parse("android.resource://com.rendavel.konobarai/" + R.raw.notification_sound);
        assertTrue(logged("Setting CUSTOM notification sound: " + sound));
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        assertNotNull(notificationManager.getNotificationChannel("konobarai_notifications_v2"));
        assertEquals(sound, notificationManager.getNotificationChannel("konobarai_orders_v2").getSound());
        assertNotNull(notificationManager.getNotificationChannel("konobarai_printer"));
        assertNull(notificationManager.getNotificationChannel("konobarai_orders"));
    }

    @Test
    public void channelAndPriorityFollowTheAction() {
        service.onMessageReceived(push("action", "open_order", "title", "t", "body", "b"));
        service.onMessageReceived(push("notification_action", "print_receipt", "title", "t", "body", "b"));
        service.onMessageReceived(push("action", "order_update", "title", "t", "body", "b"));

        Notification open = shadowOf(notificationManager).getNotification("open_order".hashCode());
        assertEquals("konobarai_orders_v2", open.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_MAX, open.priority);
        Notification print = shadowOf(notificationManager).getNotification("print_receipt".hashCode());
        assertEquals("konobarai_printer", print.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, print.priority);
        assertNull(print.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        Notification update = shadowOf(notificationManager).getNotification("order_update".hashCode());
        assertEquals("konobarai_notifications_v2", update.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, update.priority);
    }

    @Test
    public void notificationPayloadWinsAndMissingTextsGetDefaults() {
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Iz obavijesti", "title", "Iz podataka"));
        Notification fromPayload = onlyNotification();
        assertEquals("Iz obavijesti", fromPayload.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nova notifikacija", fromPayload.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notificationManager.cancelAll();
        service.onMessageReceived(push("body", "Samo tekst"));
        assertEquals("🍽️ Konobarai", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithoutTitleAndBodyShowsNothing() {
        service.onMessageReceived(push("action", "new_order", "data", "{}"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void silentRingerDropsTheSoundOnly() {
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        service.onMessageReceived(push("action", "new_order", "title", "t", "body", "b"));
        onlyNotification();
        assertTrue(logged("Phone is silent"));
        assertFalse(logged("Setting CUSTOM notification sound"));
    }

    @Test
    public void sameActionReplacesTheLastNotification() {
        service.onMessageReceived(push("action", "new_order", "title", "prva", "body", "b"));
        service.onMessageReceived(push("action", "new_order", "title", "druga", "body", "b"));
        assertEquals("druga", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void backgroundNewOrdersAreKeptUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        service.onMessageReceived(push("action", "new_order", "data", "{\"id\":1}", "title", "t"));
        assertEquals(Arrays.asList("{\"id\":1}"), FCMService.loadPendingNotifications(context));

        FCMService.clearPendingNotifications(context);
        assertTrue(FCMService.loadPendingNotifications(context).isEmpty());
    }

    @Test
    public void onlyBackgroundNewOrdersAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        service.onMessageReceived(push("action", "open_order", "data", "open", "title", "t"));
        MainActivity.isAppInForeground = true;
        service.onMessageReceived(push("action", "new_order", "data", "foreground", "title", "t"));
        assertTrue(FCMService.loadPendingNotifications(context).isEmpty());
    }

    @Test
    public void pendingOrdersComeNewestFirstAndAtMostTen() {
        for (int i = 1; i <= 12; i++) {
            service.onMessageReceived(push("action", "new_order", "data", "order" + i, "title", "t"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        List<String> pending = FCMService.loadPendingNotifications(RuntimeEnvironment.getApplication());
        assertEquals(10, pending.size());
        assertEquals("order12", pending.get(0));
        assertEquals("order3", pending.get(9));
    }

    @Test
    public void tokenStoreKeepsTheLastToken() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(FCMService.getSavedToken(context));
        FCMService.saveTokenLocally(context, "first");
        FCMService.saveTokenLocally(context, "second");
        assertEquals("second", FCMService.getSavedToken(context));
    }
}
