package com.rendavel.konobarai;

import static com.rendavel.konobarai.FCMServiceTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    private static final String TOKEN = "dGVzdF90b2tlbg:APA91b" + "x".repeat(130);

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private int status = 201;
    private String answer = "{\"ok\":true}";
    private HttpServer backend;
    private Context context;
    private FCMService service;

    @Before
    public void setUp() throws IOException {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/fcm/register", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        backend.start();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("backend_url", "http://127.0.0.1:" + backend.getAddress().getPort())
            .putString("tenant_slug", "bistro").commit();
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @After
    public void tearDown() {
        backend.stop(0);
        FirebaseApp.clearInstancesForTest();
    }

    private static void awaitLog(String part) throws InterruptedException {
        for (int i = 0; i < 200 && !logged(part); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(part, logged(part));
    }

    @Test
    public void validTokenIsSavedAndRegisteredForTheTenant() throws Exception {
        service.onNewToken(TOKEN);

        JSONObject sent = new JSONObject(requests.poll(10, TimeUnit.SECONDS));
        assertEquals(TOKEN, sent.getString("fcmToken"));
        assertEquals("bistro", sent.getString("tenantSlug"));
        assertTrue(sent.getString("deviceId").startsWith("android_"));
        assertEquals("3.0.0", sent.getString("appVersion"));
        assertEquals(TOKEN, FCMService.getSavedToken(context));
        awaitLog("FCM token registered successfully with backend for tenant: bistro");

        String longToken = TOKEN + "z".repeat(100);
        service.onNewToken(longToken);
        assertEquals(longToken, new JSONObject(requests.poll(10, TimeUnit.SECONDS)).getString("fcmToken"));
        assertEquals(longToken, FCMService.getSavedToken(context));
    }

    @Test
    public void missingOrReservedTenantSendsNothing() throws Exception {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().remove("tenant_slug").commit();
        service.onNewToken(TOKEN);
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("tenant_slug", "api").commit();
        service.onNewToken(TOKEN);

        for (int i = 0; i < 200 && FCMServiceTest.logCount("No valid tenant found") < 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(2, FCMServiceTest.logCount("No valid tenant found"));
        assertNull(requests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rejectedRegistrationLogsTheErrorBody() throws Exception {
        status = 400;
        answer = "{\"error\":\"fcmToken is required\"}";
        service.onNewToken(TOKEN);
        awaitLog("Backend registration failed: {\"error\":\"fcmToken is required\"}");
    }

    @Test
    public void invalidTokensAreNotSavedAndTheirRetryEndsInTheLog() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        service.onNewToken("");
        service.onNewToken(TOKEN.replace(':', '.'));
        assertNull(FCMService.getSavedToken(context));
        assertEquals(2, FCMServiceTest.logCount("Invalid FCM token format"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(0, FCMServiceTest.logCount("Retrying FCM token generation"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitLog("Fetching FCM registration token failed");
        assertNull(requests.poll());
    }
}
