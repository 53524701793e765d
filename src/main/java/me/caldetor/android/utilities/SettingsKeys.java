/*
 * Builds dot-separated string keys grouped by feature, each formed from a root name, a group name
 * and a key name. The nested classes only hold constants; nothing is stored here. Because every
 * key is prefixed by the canonical name of SettingsKeys, moving or renaming this class changes
 * every key string, and any value saved under the old keys is no longer found.
 */
package me.caldetor.android.utilities;

@SuppressWarnings("ALL")
public class SettingsKeys {
    /**
     * Resolves to "me.caldetor.android.utilities.SettingsKeys", the package plus the class name.
     */
    private static final String RootKey = SettingsKeys.class.getCanonicalName();

    // Logging
    public static class Logger {
        /**
         * RootKey is computed at runtime rather than being a compile-time constant, so reading it
         * from a nested class first initializes SettingsKeys.
         */
        private static final String LoggerClassKey = RootKey + "." + "Logger";
        /**
         * For example this becomes
         * "me.caldetor.android.utilities.SettingsKeys.Logger.ELEMENT_IN_STACK_TRACE"; the group
         * segment keeps equal key names in different groups from colliding.
         */
        public static final String ELEMENT_IN_STACK_TRACE = LoggerClassKey + "." + "ELEMENT_IN_STACK_TRACE";
        public static final String RATE_LIMIT_MSEC = LoggerClassKey + "." + "RATE_LIMIT_MSEC";
        public static final String LOG_FILE_SIZE = LoggerClassKey + "." + "LOG_FILE_SIZE";
        public static final String LOG_FILE_COUNT = LoggerClassKey + "." + "LOG_FILE_COUNT";
        public static final String LOG_PATH = LoggerClassKey + "." + "LOG_PATH";
    }

    // Connections
    public static class Connections {
        private static final String ConnectionsClassKey = RootKey + "." + "Connections";
        public static final String HTTP_CONNECTION_TIMEOUT_MSEC = ConnectionsClassKey + "." + "HTTP_CONNECTION_TIMEOUT_MSEC";
        public static final String HTTP_READ_TIMEOUT_MSEC = ConnectionsClassKey + "." + "HTTP_READ_TIMEOUT_MSEC";
    }

    // GPS
    public static class GPS {
        private static final String GPSClassKey = RootKey + "." + "GPS";
        public static final String FASTEST_UPDATE_INTERVAL = GPSClassKey + "." + "FASTEST_UPDATE_INTERVAL";
        public static final String GPS_MODAL_INTERVAL = GPSClassKey + "." + "GPS_MODAL_INTERVAL";
        public static final String UPDATE_INTERVAL = GPSClassKey + "." + "UPDATE_INTERVAL";
    }

    // ShakeDetectorListener
    public static class ShakeDetectorListener {
        private static final String ShakeDetectorListenerClassKey = RootKey + "." + "ShakeDetectorListener";
        public static final String SHAKE_SLOP_TIME_MS = ShakeDetectorListenerClassKey + "." + "SHAKE_SLOP_TIME_MS";
        public static final String SHAKE_THRESHOLD_GRAVITY = ShakeDetectorListenerClassKey + "." + "SHAKE_THRESHOLD_GRAVITY";
        public static final String SHAKE_COUNT_RESET_TIME_MS = ShakeDetectorListenerClassKey + "." + "SHAKE_COUNT_RESET_TIME_MS";
    }

    // Vibration
    public static class Vibration {
        private static final String VibrationClassKey = RootKey + "." + "Vibration";
        public static final String VIBRATION_DURATION = VibrationClassKey + "." + "VIBRATION_DURATION";
    }

    // Firebase
    public static class Firebase {
        private static final String FirebaseClassKey = RootKey + "." + "Firebase";
        public static final String FIREBASE_USER_ID = FirebaseClassKey + "." + "FIREBASE_USER_ID";
    }
}
