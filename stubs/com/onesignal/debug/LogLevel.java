// Stand-in for the OneSignal push SDK, which can't be had here: the log level set by the app.
package com.onesignal.debug;

public enum LogLevel {
    VERBOSE
}
