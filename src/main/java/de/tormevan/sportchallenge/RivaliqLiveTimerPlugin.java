/*
 * Keeps one ongoing, stopwatch-style notification in step with a workout session driven from the
 * web layer. sync moves to the UI thread and, on Android 13 and later, may ask once for
 * notification permission, remembering the request in shared preferences. It then hands the call
 * to show, either directly or through the permission callback. show validates the input, checks
 * permission and channel state, and then posts, replaces or cancels the notification. Every path
 * resolves the call exactly once with a shown flag.
 */
package de.tormevan.sportchallenge;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

@CapacitorPlugin(
    name = "RivaliqLiveTimer",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class RivaliqLiveTimerPlugin extends Plugin {
    // One fixed id is used for both notify and cancel, so each sync replaces or removes the same
    // single notification.
    private static final int NOTIFICATION_ID = 9107;
    private static final String CHANNEL_ID = "rivaliq_workout_timer";

    @PluginMethod
    public void sync(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Prompting needs all four conditions: an active session, a runtime permission that
            // exists on API 33+, the permission not yet granted, and a prompt request from the
            // caller.
            if (call.getData().optBoolean("active", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getPermissionState("notifications") != PermissionState.GRANTED &&
                call.getData().optBoolean("prompt", false)) {
                SharedPreferences preferences = getContext().getSharedPreferences("rivaliq_live", Context.MODE_PRIVATE);
                // The flag is stored before the request, so the dialog appears at most once. Later
                // syncs fall through to show, which clears the notification while permission stays
                // denied.
                if (!preferences.getBoolean("asked_notifications", false)) {
                    preferences.edit().putBoolean("asked_notifications", true).apply();
                    // The call is left unresolved here because the permission callback resolves
                    // it.
                    requestPermissionForAlias("notifications", call, "notificationPermissionResult");
                    return;
                }
            }

            show(call);
        });
    }

    @PermissionCallback
    private void notificationPermissionResult(final PluginCall call) {
        // On both grant and denial, show decides the result, so a denial resolves with shown
        // false.
        if (call != null) show(call);
    }

    // This is the only place calls are resolved, and each path through show reaches it once.
    private void result(final PluginCall call, final boolean shown) {
        final JSObject value = new JSObject();
        value.put("shown", shown);
        call.resolve(value);
    }

    private void show(final PluginCall call) {
        try {
        final NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) { result(call, false); return; }

        final boolean active = call.getData().optBoolean("active", false);
        final String sessionId = call.getData().optString("id", "");
        final long anchorMs = call.getData().optLong("anchorMs", 0L);
        // An inactive session is how the caller removes the timer. For example, an empty id or an
        // anchorMs of 0 also cancels it and resolves false.
        if (!active || sessionId.isEmpty() || sessionId.length() > 80 || anchorMs <= 0) {
            manager.cancel(NOTIFICATION_ID);
            result(call, false);
            return;
        }

        // Clear the timer notification when notifications are not permitted.
        final boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED;
        if (!allowed || !manager.areNotificationsEnabled()) {
            manager.cancel(NOTIFICATION_ID);
            result(call, false);
            return;
        }

        // Re-creating an existing channel keeps the importance the user set, so the live channel
        // is read back afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Laufendes Training",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Trainingstimer auf dem Sperrbildschirm und in Benachrichtigungen");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            NotificationChannel current = manager.getNotificationChannel(CHANNEL_ID);
            // If the user blocked the channel, nothing is posted and the call resolves false.
            if (current != null && current.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                result(call, false);
                return;
            }
        }

        final boolean running = call.getData().optBoolean("running", false);
        // Seconds are clamped to 0..86400. For example, 3725 formats as 01:02:05.
        final int seconds = Math.max(0, Math.min(86400, call.getData().optInt("seconds", 0)));
        final String sport = call.getData().optString("sport", "Training");
        final String safeSport = sport.length() > 40 ? sport.substring(0, 40) : sport;
        final String time = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        final Intent opener = new Intent(getContext(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required on newer Android versions. Request code 0 with UPDATE_CURRENT
        // reuses a single PendingIntent.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, opener, flags);

        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(getContext(), CHANNEL_ID)
            : new Notification.Builder(getContext());
        // While running, the system chronometer counts up from the when time. That time is capped
        // at now, so a future anchorMs starts the count at zero. While paused, the fixed formatted
        // time appears in the text instead.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("RIVALIQ · " + safeSport)
            .setContentText(running ? "Training läuft · Tippen zum Öffnen" : "Pausiert · " + time)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(0xFFC6F567)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_STOPWATCH)
            .setWhen(running ? Math.min(System.currentTimeMillis(), anchorMs) : System.currentTimeMillis())
            .setShowWhen(running)
            .setUsesChronometer(running);
        // Before API 26 there are no channels, so low priority is set on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        manager.notify(NOTIFICATION_ID, builder.build());
        result(call, true);
        } catch (RuntimeException error) {
            // Any runtime failure still resolves the call, so the web side never waits forever.
            result(call, false);
        }
    }
}
