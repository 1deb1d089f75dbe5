package com.rendavel.konobarai;

import static com.rendavel.konobarai.FCMServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void tearDown() {
        controller.close();
    }

    private ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void showsTheWebAppAndRecordsTheTenantOfAFinishedPage() {
        MainActivity activity = controller.setup().get();
        ShadowWebView webView = webView(activity);

        assertEquals("https://backend.example", webView.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.isAppInForeground);
        assertSame(activity, MainActivity.getCurrentInstance());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        webView.getWebViewClient().onPageFinished(null, "https://backend.example/bistro-mare/tables");
        assertEquals("bistro-mare", activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString("tenant_slug", null));

        controller.close();
        assertFalse(MainActivity.isAppInForeground);
        assertNull(MainActivity.getCurrentInstance());
    }

    @Test
    public void foregroundOrderPushRefreshesTheWebApp() {
        MainActivity activity = controller.setup().get();
        FCMService service = Robolectric.buildService(FCMService.class).create().get();

        service.onMessageReceived(push("action", "new_order", "title", "t"));

        String script = webView(activity).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("app.loadRealtimeOrders()"));
    }

    @Test
    public void otherActionsAndBackgroundPushesRefreshNothing() {
        MainActivity activity = controller.setup().get();
        FCMService service = Robolectric.buildService(FCMService.class).create().get();

        service.onMessageReceived(push("action", "print_receipt", "title", "t"));
        controller.pause();
        service.onMessageReceived(push("action", "new_order", "title", "t"));

        assertNull(webView(activity).getLastEvaluatedJavascript());
    }
}
