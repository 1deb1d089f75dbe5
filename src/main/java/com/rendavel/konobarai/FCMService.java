/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, turning a message into a system
 * notification and, while the app is open, a WebView refresh. onMessageReceived merges the
 * notification payload with data-payload fallbacks, then showNotification makes sure the channels
 * exist and createAndShowNotification picks a channel by action. A backgrounded "new_order" also
 * has its data saved in the "pending_notifications" preferences, which the static
 * loadPendingNotifications and clearPendingNotifications read back and wipe. onNewToken checks a
 * token's format, stores it in "fcm_prefs" and posts it to the backend on a worker thread, or
 * refetches it after three seconds when the check fails.
 */
package com.rendavel.konobarai;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no instance fields, so the service's callbacks and the static helpers share data only
 * through SharedPreferences files and the static members of MainActivity.
 */
public class FCMService extends FirebaseMessagingService {
    
    private static final String TAG = "FCMService";
    /**
     * On Android 8+ a channel's sound and vibration are fixed once it exists, so new settings need
     * a new ID; createNotificationChannels deletes the unsuffixed IDs and creates these.
     */
    private static final String CHANNEL_ID = "konobarai_notifications_v2";
    private static final String ORDERS_CHANNEL_ID = "konobarai_orders_v2"; // Highest priority channel
    /**
     * Used only for the "print_receipt" action, at default importance and with no custom sound set
     * on the channel.
     */
    private static final String PRINTER_CHANNEL_ID = "konobarai_printer";

    /**
     * Steps run in this order: wake the CPU, merge the payloads, log the action, post the
     * notification, then refresh the WebView if the app is in front.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message received while app state: " + getAppState());
        
        // Wake up device if sleeping/dozing
        wakeUpDevice();
        
        // The notification payload wins for title and body; data-payload keys only fill values
        // that are still null.
        String title = null;
        String body = null;
        String action = null;
        String notificationData = null;
        
        // PRIORITY 1: Check if message contains notification payload
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            
            Log.d(TAG, "Message Notification Title: " + title);
            Log.d(TAG, "Message Notification Body: " + body);
        }

        // PRIORITY 2: Check if message contains data payload
        if (!remoteMessage.getData().isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            
            // Primary keys are "action" and "data"; the "notification_" variants are read only
            // when these are missing. Example: data {notification_action: "new_order", title: "T"}
            // with no notification payload gives action "new_order" and title "T".
            action = remoteMessage.getData().get("action");
            notificationData = remoteMessage.getData().get("data");
            
            // Additional data payload fields as backup
            if (action == null) action = remoteMessage.getData().get("notification_action");
            if (notificationData == null) notificationData = remoteMessage.getData().get("notification_data");
            if (title == null) title = remoteMessage.getData().get("title");
            if (body == null) body = remoteMessage.getData().get("body");
            
            // Handle data message actions
            handleDataMessage(action, notificationData);
        }
        
        // Display notification from notification payload or data payload fallback
        if (title != null || body != null) {
            // We have content to display (from either payload type)
            showNotification(title != null ? title : "🍽️ Konobarai",
                body != null ? body : "Nova notifikacija", action, notificationData);
            // A message with only one of title or body still posts, with the missing one replaced
            // by the fixed fallback text.
            Log.d(TAG, "✅ FCM notification displayed - App state: " + getAppState());
        } else {
            // No content at all
            Log.w(TAG, "⚠️ FCM message received but no title/body found");
        }
        
        // If app is in foreground, trigger UI refresh
        if (isAppInForeground() && action != null) {
            // Only these three actions refresh the page, whether or not a notification was posted;
            // "order_update" and "print_receipt" never trigger a refresh.
            if (action.equals("new_order") || action.equals("open_order") || action.equals("order_status_changed")) {
                triggerWebViewRefresh(action, notificationData);
            }
        }
    }

    /**
     * Also re-entered from retryTokenGeneration with a freshly fetched token, so a token that
     * keeps failing the check schedules one more retry on each pass.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        
        // Validate FCM token format before saving
        if (isValidFCMToken(token)) {
            // Save token locally
            saveTokenLocally(token);
            
            // Send token to server
            sendTokenToServer(token);
            
            Log.d(TAG, "✅ FCM token validated and saved successfully");
        } else {
            // Only the first 20 characters reach the log; Math.min keeps substring in range for
            // shorter tokens.
            Log.e(TAG, "❌ Invalid FCM token format received: " + token.substring(0, Math.min(20, token.length())) + "...");
            
            // Retry token generation after delay
            retryTokenGeneration();
        }
    }
    
    /**
     * Null or empty fails, length outside 120-200 only logs a warning, and the token must consist
     * solely of letters, digits, '_', ':' or '-'. Example: "abc:DEF-1_2" passes with a length
     * warning, while "abc.def" fails on the '.'.
     */
    private boolean isValidFCMToken(String token) {
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "FCM token is null or empty");
            return false;
        }
        
        // Token length is not fixed; lengths outside 120-200 are only logged
        if (token.length() < 120 || token.length() > 200) {
            Log.w(TAG, "FCM token length suspicious: " + token.length() + " (expected 120-200)");
        }
        
        // FCM tokens contain alphanumeric characters with some special chars
        if (!token.matches("^[A-Za-z0-9_:-]+$")) {
            Log.w(TAG, "FCM token contains invalid characters");
            return false;
        }
        
        Log.d(TAG, "✅ FCM token format validated - length: " + token.length());
        return true;
    }
    
    /**
     * Posts to the main looper, so the delay works whatever thread called it; the result of
     * getToken is fed back through onNewToken and validated again.
     */
    private void retryTokenGeneration() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.d(TAG, "Retrying FCM token generation...");
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    
                    String token = task.getResult();
                    Log.d(TAG, "Retry FCM Token: " + token);
                    onNewToken(token);
                });
        }, 3000); // Retry after 3 seconds
    }
    
    /**
     * Each call makes a new partial wake lock that the 5000 ms timeout passed to acquire releases;
     * any exception, such as a missing permission, is logged so message handling continues.
     */
    private void wakeUpDevice() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "Konobarai:NotificationWakeLock");
                
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(5000); // 5 seconds wake lock
                    Log.d(TAG, "✅ Device woken up for notification");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to wake device", e);
        }
    }
    
    /**
     * Get current app state description for debugging
     */
    private String getAppState() {
        // Logging helper only; it reads the same flag as isAppInForeground.
        return isAppInForeground() ? "FOREGROUND" : "BACKGROUND";
    }
    
    /**
     * Check if app is in foreground
     */
    private boolean isAppInForeground() {
        // Reads a static flag on MainActivity within this process, so the answer is only as
        // current as that activity keeps it.
        return MainActivity.isAppInForeground;
    }

    /**
     * Show notification with payload fallback support
     */
    private void showNotification(String title, String body, String action, String notificationData) {
        // Create notification channels if needed
        createNotificationChannels();
        
        Log.d(TAG, "🔔 Showing notification - app state: " + getAppState());
        
        // The foreground state is sampled once here and decides whether a "new_order" is also
        // saved as pending.
        createAndShowNotification(title, body, action, notificationData, isAppInForeground());
    }
    
    /**
     * Create and display notification
     */
    private void createAndShowNotification(String title, String body, String action, String notificationData, boolean appIsOpen) {
        // Save pending notification for when app becomes active
        if (!appIsOpen && "new_order".equals(action)) {
            // Only "new_order" while the app is in the background is kept; "open_order" is not.
            // notificationData may be null, and loadPendingNotifications skips null values.
            savePendingNotification(notificationData);
            Log.d(TAG, "💾 Saved pending notification to SharedPreferences");
        }
        
        // Create intent to open the app
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to an explicit MainActivity intent when the package manager returns no launch
        // intent.
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        // These flags bring an existing activity to the front instead of stacking a new instance
        // on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; no extras are added, so a tap just opens the app. Android 12+ requires an
        // explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Determine channel and notification importance based on action
        String channelId = CHANNEL_ID;
        // Builder priority only affects Android 7.1 and older; from Android 8 the channel's
        // importance decides.
        int priority = NotificationCompat.PRIORITY_HIGH;
        
        // "new_order" or "open_order" go to the orders channel at MAX, "print_receipt" to the
        // printer channel at DEFAULT, and every other action, including null, to the general
        // channel at HIGH.
        if ("new_order".equals(action) || "open_order".equals(action)) {
            channelId = ORDERS_CHANNEL_ID;
            priority = NotificationCompat.PRIORITY_MAX; // MAXIMUM priority for new orders
        } else if ("print_receipt".equals(action)) {
            channelId = PRINTER_CHANNEL_ID;
            priority = NotificationCompat.PRIORITY_DEFAULT;
        }
        
        // Check ringer mode to determine if we should play sound
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_SILENT counts as silent; vibrate mode is treated as normal and still
        // gets the sound.
        boolean isSilentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        
        // Custom notification sound
        Uri customSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
        
        // On Android 8+ the channel's own sound applies and the sound set on the builder is
        // ignored.
        Log.d(TAG, "Ringer mode: " + (isSilentMode ? "SILENT" : "NORMAL"));
        
        // DEFAULT_LIGHTS leaves sound and vibration out of the defaults so the explicit settings
        // below are the ones used.
        NotificationCompat.Builder notificationBuilder = 
            new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(priority)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS) // Always show lights
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        
        // Always set vibration
        long[] vibrationPattern = {0, 500, 200, 500}; // Quick double pulse
        // Pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500; the channels use
        // the same pattern for Android 8+.
        notificationBuilder.setVibrate(vibrationPattern);
        
        // Only set sound when the phone is not silent
        if (!isSilentMode) {
            notificationBuilder.setSound(customSound);
            Log.d(TAG, "🔊 Setting CUSTOM notification sound: " + customSound);
        } else {
            Log.d(TAG, "📳 Phone is silent - vibration only (no sound)");
        }
        
        // Additional settings for order notifications - make them most prominent
        if ("new_order".equals(action) || "open_order".equals(action)) {
            // Public visibility shows the content on the lock screen, and BigTextStyle lets the
            // full body show when expanded.
            notificationBuilder
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        
        NotificationManager notificationManager = 
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        if (notificationManager != null) {
            // The ID comes from the action, so a second "new_order" replaces the first instead of
            // stacking, and every message with a null action shares ID 0.
            int notificationId = action != null ? action.hashCode() : 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
            Log.d(TAG, "Notification displayed with ID: " + notificationId);
        }
    }

    /**
     * Does nothing below Android 8, where channels don't exist; showNotification calls it before
     * every notification.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            
            if (notificationManager != null) {
                // Delete old channels to ensure clean slate
                notificationManager.deleteNotificationChannel("konobarai_notifications"); // Old ID
                notificationManager.deleteNotificationChannel("konobarai_orders"); // Old ID
                
                // Check if we already have the current channels
                NotificationChannel existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                NotificationChannel existingOrderChannel = notificationManager.getNotificationChannel(ORDERS_CHANNEL_ID);
                
                // The printer channel is checked only after this return, so it is created only in
                // a pass where the main or orders channel was missing.
                if (existingChannel != null && existingOrderChannel != null) {
                    // Already configured with our custom sound, don't recreate
                    return;
                }
                
                // Custom notification sound configuration
                Uri customSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
                // Notification usage ties the custom sound to the notification volume stream.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                    
                Log.d(TAG, "📢 Creating notification channels with custom sound: " + customSound);
                
                // Main notifications channel - sound must be set during channel creation
                if (existingChannel == null) {
                    CharSequence name = "Konobarai Notifications";
                    String description = "General notifications from Konobarai";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{0, 500, 200, 500}); // Quick double pulse
                    channel.enableLights(true);
                    channel.setLightColor(0xFFFFFF);
                    // The sound must be set before createNotificationChannel, since the app can't
                    // change it afterwards.
                    channel.setSound(customSound, audioAttributes); // Custom sound set during creation
                    
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "✅ Created main notification channel with CUSTOM sound");
                }
                
                // Orders channel - highest priority
                if (existingOrderChannel == null) {
                    NotificationChannel orderChannel = new NotificationChannel(
                        ORDERS_CHANNEL_ID,
                        "New Orders",
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    orderChannel.setDescription("New order notifications - highest priority");
                    orderChannel.enableVibration(true);
                    orderChannel.setVibrationPattern(new long[]{0, 500, 200, 500}); // Quick double pulse
                    orderChannel.enableLights(true);
                    orderChannel.setLightColor(0x00FF00);
                    
                    // Bypass Do Not Disturb for order notifications
                    orderChannel.setBypassDnd(true);
                    orderChannel.setSound(customSound, audioAttributes);
                    
                    notificationManager.createNotificationChannel(orderChannel);
                    Log.d(TAG, "✅ Created orders notification channel with CUSTOM sound");
                }
                
                // Printer notifications channel
                NotificationChannel existingPrinterChannel = notificationManager.getNotificationChannel(PRINTER_CHANNEL_ID);
                if (existingPrinterChannel == null) {
                    CharSequence name = "Printer Status";
                    String description = "Printer status and print notifications";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    
                    // No sound is set on this channel, so notifications in it use the system
                    // default notification sound.
                    NotificationChannel channel = new NotificationChannel(PRINTER_CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    channel.enableVibration(true);
                    
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "✅ Created printer notification channel");
                }
            }
        }
    }

    /**
     * Save FCM token locally
     */
    private void saveTokenLocally(String token) {
        // Same file and key as the static overload and getSavedToken; apply writes to disk
        // asynchronously.
        SharedPreferences prefs = getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
        Log.d(TAG, "FCM token saved locally");
    }
    
    /**
     * Static variant for callers that have a Context but no service instance.
     */
    public static void saveTokenLocally(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
        Log.d(TAG, "FCM token saved locally (static)");
    }
    
    /**
     * Returns null until a token has been saved by either saveTokenLocally.
     */
    public static String getSavedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        return prefs.getString("fcm_token", null);
    }
    
    /**
     * Handle data message actions
     */
    private void handleDataMessage(String action, String data) {
        // Every branch only logs; no order, update or print work happens here.
        if (action == null) return;
        
        switch (action) {
            case "new_order":
                Log.d(TAG, "New order received: " + data);
                break;
                
            case "order_update":
                Log.d(TAG, "Order update: " + data);
                break;
                
            case "print_receipt":
                Log.d(TAG, "Print receipt request ignored (Bluetooth removed): " + data);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Send token to backend server with tenant information if available
     */
    private void sendTokenToServer(String token) {
        // Runs on its own thread because Android forbids network calls on the main thread, which
        // onNewToken can be on when reached from the main-looper retry.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Get device info
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String deviceName = Build.MODEL;
                // Fixed string sent to the backend, not read from the package info.
                String appVersion = "3.0.0";
                
                // Get tenant slug from saved preferences
                SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                // A missing slug means the token is only saved locally; nothing here retries
                // registration later.
                String tenantSlug = prefs.getString("tenant_slug", null);
                
                // Don't send token if no valid tenant is available
                if (tenantSlug == null || tenantSlug.isEmpty() || tenantSlug.equals("api") || tenantSlug.equals("sw-webpush.js")) {
                    Log.w(TAG, "⚠️ No valid tenant found in FCMService, skipping token registration");
                    return;
                }
                
                // Create JSON payload
                JSONObject json = new JSONObject();
                json.put("fcmToken", token);
                json.put("deviceId", "android_" + deviceId);
                json.put("deviceName", deviceName);
                json.put("appVersion", appVersion);
                json.put("tenantSlug", tenantSlug);
                
                Log.d(TAG, "📤 Sending FCM token to backend with tenant: " + tenantSlug);
                
                // The base URL comes from MainActivity.getBackendUrl, so the endpoint follows
                // whatever backend that returns.
                URL url = new URL(MainActivity.getBackendUrl(this) + "/api/fcm/register");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                
                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                
                // Reading the response code completes the request; only 200 and 201 count as
                // success.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "📡 Backend registration response: " + responseCode);
                if (responseCode == 200 || responseCode == 201) {
                    Log.d(TAG, "✅ FCM token registered successfully with backend for tenant: " + tenantSlug);
                } else {
                    // Read error response
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    br.close();
                    Log.e(TAG, "❌ Backend registration failed: " + response.toString());
                }
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Error registering token with backend: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on every exit, including exceptions; on the early tenant return conn is
                // still null and nothing is disconnected.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * Trigger WebView UI refresh when app is in foreground
     */
    private void triggerWebViewRefresh(String action, String orderData) {
        try {
            // The JavaScript only calls app.loadTables, app.updateLiveOrdersCount and
            // app.loadRealtimeOrders when the page defines them, so a page without them just logs.
            if (MainActivity.getCurrentInstance() != null) {
                MainActivity.getCurrentInstance().runOnUiThread(() -> {
                    // Execute JavaScript to refresh UI
                    String jsCommand = "javascript:(function(){" +
                        "if(typeof app !== 'undefined' && app.loadTables) app.loadTables();" +
                        "if(typeof app !== 'undefined' && app.updateLiveOrdersCount) app.updateLiveOrdersCount();" +
                        "if(typeof app !== 'undefined' && app.loadRealtimeOrders) app.loadRealtimeOrders();" +
                        "console.log('🔥 FCM triggered UI refresh: ' + '" + action + "');" +
                        "})();";
                    
                    // Runs inside runOnUiThread because the WebView must be touched from the UI
                    // thread; the instance is fetched again at that point.
                    MainActivity.getCurrentInstance().executeJavaScript(jsCommand);
                    Log.d(TAG, "🔥 Triggered WebView UI refresh for action: " + action);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to trigger WebView refresh", e);
        }
    }
    
    /**
     * Save pending notification data for processing when app becomes active
     */
    private void savePendingNotification(String orderData) {
        // Each entry's key is "notification_" plus the current millisecond, e.g.
        // "notification_1000", so two saves in the same millisecond share a key and the later one
        // wins.
        try {
            SharedPreferences prefs = getSharedPreferences("pending_notifications", Context.MODE_PRIVATE);
            long timestamp = System.currentTimeMillis();
            String key = "notification_" + timestamp;
            
            // The long timestamp lives in the same file; the loader skips it because its key lacks
            // the "notification_" prefix.
            prefs.edit()
                .putString(key, orderData)
                .putLong("last_notification_timestamp", timestamp)
                .apply();
                
            Log.d(TAG, "💾 Pending notification saved: " + key);
            
        } catch (Exception e) {
            Log.e(TAG, "Error saving pending notification", e);
        }
    }
    
    /**
     * Load pending notifications from SharedPreferences
     */
    public static List<String> loadPendingNotifications(Context context) {
        // Sorts keys in reverse string order, which puts newer timestamps first as long as they
        // have the same digit count. Example: "notification_1500" comes before
        // "notification_1200", and "last_notification_timestamp" sorts after both and fails the
        // prefix test.
        try {
            SharedPreferences prefs = context.getSharedPreferences("pending_notifications", Context.MODE_PRIVATE);
            List<String> notifications = new ArrayList<>();
            
            Map<String, ?> allEntries = prefs.getAll();
            List<String> keys = new ArrayList<>(allEntries.keySet());
            
            // Sort keys in reverse order so the newest notifications come first
            Collections.sort(keys, Collections.reverseOrder());
            
            for (String key : keys) {
                // Keeps at most 10 entries; the oldest beyond that are skipped but stay stored
                // until cleared.
                if (key.startsWith("notification_") && notifications.size() < 10) { // Limit to last 10
                    String orderData = (String) allEntries.get(key);
                    if (orderData != null) {
                        notifications.add(orderData);
                    }
                }
            }
            
            Log.d(TAG, "📥 Loaded " + notifications.size() + " pending notifications from storage");
            return notifications;
            
        } catch (Exception e) {
            Log.e(TAG, "Error loading pending notifications", e);
            // Any failure, such as a non-string value under a "notification_" key, yields an empty
            // list instead of throwing.
            return new ArrayList<>();
        }
    }
    
    /**
     * Clear pending notifications from storage
     */
    public static void clearPendingNotifications(Context context) {
        // Clears every key in the file, including "last_notification_timestamp"; loading and
        // clearing are separate calls, so load first.
        try {
            SharedPreferences prefs = context.getSharedPreferences("pending_notifications", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
            Log.d(TAG, "🗑️ Cleared pending notifications from storage");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing pending notifications", e);
        }
    }
}
