// Stand-in for the OneSignal push SDK, which can't be had here: only what MainActivity calls.
// What it is told is logged at the level set, as the SDK does with verbose logging.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.onesignal.debug.LogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class OneSignal {
    private static LogLevel logLevel;
    private static Context context;
    private static final Map<String, String> triggers = new HashMap<>();

    public static final class Debug {
        public void setLogLevel(LogLevel level) {
            logLevel = level;
        }
    }

    public static final class InAppMessages {
        public void addTrigger(String key, String value) {
            triggers.put(key, value);
            log("addTrigger " + key + "=" + value);
        }
    }

    public static final class Notifications {
        /** Answers whether the app may post notifications. */
        public void requestPermission(boolean fallbackToSettings, Consumer<Continue.Result<Boolean>> continuation) {
            boolean granted = context.getSystemService(NotificationManager.class).areNotificationsEnabled();
            log("requestPermission granted=" + granted);
            continuation.accept(new Continue.Result<>(true, granted));
        }
    }

    public static Debug getDebug() {
        return new Debug();
    }

    public static void initWithContext(Context context, String appId) {
        OneSignal.context = context.getApplicationContext();
        log("initWithContext " + appId);
    }

    public static InAppMessages getInAppMessages() {
        return new InAppMessages();
    }

    public static Notifications getNotifications() {
        return new Notifications();
    }

    private static void log(String message) {
        if (logLevel == LogLevel.VERBOSE) {
            Log.v("OneSignal", message);
        }
    }
}
