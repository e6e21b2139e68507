/*
 * Thin wrappers that send messages and throwables to android.util.Log under the one tag "Radar".
 * isDebug reads the debug switch and is false until Radar.init has stored a config.
 */
package radar.perform.util;

import android.util.Log;

import com.cosmos.radar.core.Radar;
import com.cosmos.radar.core.RadarConfig;

/**
 * 日志输出，经由 android.util.Log
 */
public class RadarLog {

    public static final String TAG = "Radar";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(Throwable t) {
        Log.i(TAG, t.getMessage(), t);
    }

    public static void warn(Throwable t) {
        Log.w(TAG, t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
    }

    public static boolean isDebug() {
        RadarConfig config = Radar.getConfig();
        return config != null && config.isDebug();
    }
}
