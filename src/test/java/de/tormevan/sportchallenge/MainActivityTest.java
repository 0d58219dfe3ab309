/*
 * Robolectric tests that build MainActivity, then call the live timer plug-in by posting JSON
 * messages to the WebView's JavaScript interface and reading the answer from the last script
 * evaluated back into the page. Each test gets a fresh activity from start(). allow() grants the
 * notification permission, sync() sends one 'sync' call under a new callback id, and shown() pumps
 * every looper until that call is answered. notice() and text() then inspect the single posted
 * notification.
 */
package de.tormevan.sportchallenge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Starts the app as Android does and calls the plug-in as the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Carries no seconds, so the notice is expected to count up from anchorMs, which becomes
     * Notification.when (1000 here).
     */
    private static final String RUNNING = "{active: true, id: 's1', anchorMs: 1000, running: true, sport: 'Laufen'}";
    private static final String PAUSED = "{active: true, id: 's1', anchorMs: 1000, running: false, seconds: 3725, sport: 'Laufen'}";
    /**
     * Same workout as RUNNING plus a prompt flag, which makes the plug-in request the notification
     * permission when it is missing.
     */
    private static final String PROMPT = RUNNING.replace("true,", "true, prompt: true,");
    private MainActivity activity;
    private Bridge bridge;
    private ShadowNotificationManager notifications;
    /**
     * Incremented by each sync() call so that shown() can tell the answer to the latest call from
     * earlier ones.
     */
    private int callbackId;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plug-ins exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private void allow() {
        // Tests that never call this run without the permission, as on a fresh install.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Boolean sync(String options) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{type: 'message', callbackId: '" + ++callbackId + "', pluginId: 'RivaliqLiveTimer', methodName: 'sync', options: " + options + "}");
        return shown();
    }

    /** Runs the plug-in thread and the main thread until the last call is answered; null if it is not. */
    private Boolean shown() {
        // Plug-in work can pass between threads, so each round idles every looper; 20 rounds bound
        // the wait for a call that is never answered.
        for (int round = 0; round < 20; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            // Only the last evaluated script is kept, so matching the current callback id keeps an
            // older answer from being taken for this one.
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) return script.contains("{\"shown\":true}");
        }
        return null;
    }

    private Notification notice() {
        // Exactly one notice is required, so a later sync must replace the earlier notice rather
        // than add a second.
        assertEquals(1, notifications.size());
        return notifications.getNotification(9107);
    }

    private String text() {
        return notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startsTheBridgeWithThePluginOnTheStartPage() throws Exception {
        assertNotNull(bridge.getPlugin("RivaliqLiveTimer").getInstance());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("public/index.html").available() > 0);
    }

    @Test
    public void runningWorkoutCountsUpFromTheAnchorAtTheLatestNow() {
        allow();
        // The long sport name shows the title being cut, here just before " wird".
        assertTrue(sync(RUNNING.replace("Laufen", "Sehr langer Sportname, der abgeschnitten wird")));
        Notification notice = notice();
        assertEquals("rivaliq_workout_timer", notice.getChannelId());
        assertEquals("RIVALIQ · Sehr langer Sportname, der abgeschnitten", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Training läuft · Tippen zum Öffnen", text());
        assertTrue(notice.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(1000, notice.when);
        // An anchor one hour ahead must not put when in the future.
        assertTrue(sync(RUNNING.replace("1000", String.valueOf(System.currentTimeMillis() + 3_600_000))));
        assertTrue(notice().when <= System.currentTimeMillis());
    }

    @Test
    public void pausedWorkoutReplacesTheNoticeWithClampedTime() {
        allow();
        assertTrue(sync(RUNNING));
        assertTrue(sync(PAUSED));
        // 3725 s is 1 h, 2 min and 5 s, giving 01:02:05.
        assertEquals("Pausiert · 01:02:05", text());
        assertFalse(notice().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // -5 s is clamped up to zero, and 90000 s (25 h) is clamped down to 24:00:00.
        sync(PAUSED.replace("3725", "-5"));
        assertEquals("Pausiert · 00:00:00", text());
        sync(PAUSED.replace("3725", "90000"));
        assertEquals("Pausiert · 24:00:00", text());
    }

    @Test
    public void clearCancelsTheNotice() {
        allow();
        assertTrue(sync(RUNNING));
        assertFalse(sync("{active: false}"));
        assertEquals(0, notifications.size());
        // An empty id is treated like an inactive workout.
        assertFalse(sync(RUNNING.replace("'s1'", "''")));
        assertEquals(0, notifications.size());
    }

    @Test
    public void promptAsksOnceAndTheGrantAnswersTheSameCall() {
        // Null because the call stays unanswered while the permission dialog is open.
        assertNull(sync(PROMPT));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        allow();
        // 0 is PERMISSION_GRANTED; the pending call is answered only now.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        assertTrue(shown());
        assertTrue(activity.getSharedPreferences("rivaliq_live", 0).getBoolean("asked_notifications", false));
    }

    @Test
    public void promptAfterADenialAsksNoMore() {
        assertNull(sync(PROMPT));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1 });
        assertFalse(shown());
        assertFalse(sync(PROMPT));
        // The same request object means no second dialog was shown.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, notifications.size());
    }

    @Test
    public void nothingIsPostedWithoutPermissionOrWithNotificationsOrTheChannelOff() {
        // Three separate gates are checked in turn: missing permission, notifications disabled
        // app-wide, and the channel created beforehand with IMPORTANCE_NONE.
        assertFalse(sync(RUNNING));
        allow();
        notifications.setNotificationsEnabled(false);
        assertFalse(sync(RUNNING));
        notifications.setNotificationsEnabled(true);
        activity.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("rivaliq_workout_timer", "Blocked", NotificationManager.IMPORTANCE_NONE));
        assertFalse(sync(RUNNING));
        assertEquals(0, notifications.size());
    }

    @Test
    public void noticeOpensTheApp() {
        allow();
        sync(RUNNING);
        Intent opener = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opener.getComponent().getClassName());
        // These flags make a tap bring an existing MainActivity to the front instead of stacking a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, opener.getFlags());
        assertTrue(notice().contentIntent.isImmutable());
    }
}
