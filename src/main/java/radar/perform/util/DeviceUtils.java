/*
 * Gathers device, app and environment facts from Android system services, the package manager, the
 * process and the module's preferences, with one static method per fact. Some take a Context and
 * some read Radar.getContext(), so those need Radar.init to have run first. Several lookups that
 * can find nothing return null, 0 or "NONE" instead of throwing.
 */
package radar.perform.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.cosmos.radar.core.Radar;

import java.io.File;
import java.util.List;
import java.util.UUID;

import radar.perform.config.PerformConfig;

/**
 * 设备与应用信息
 */
public class DeviceUtils {

    /**
     * Compares within one millionth. For example, 0.1 + 0.2 (0.30000000000000004) matches 0.3,
     * where == would not.
     */
    public static boolean isSameRate(double rate1, double rate2) {
        return Math.abs(rate1 - rate2) < 0.000001;
    }

    /**
     * Total and available RAM in bytes, each from a fresh MemoryInfo snapshot per call.
     */
    public static long getTotalMemory() {
        return getMemoryInfo(Radar.getContext()).totalMem;
    }

    public static long getAvailableMemory(Context context) {
        return getMemoryInfo(context).availMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // Gives 0 when the package info can't be read.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            RadarLog.warn(e);
            return null;
        }
    }

    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null. The loop matches by pid, so a process not in the
        // list yields null.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * Wall-clock time at which this process started.
     */
    public static long getStartTime() {
        // Shifts the process's boot-relative start onto the wall clock. For example, now
        // 1,000,000, elapsed since boot 50,000 and started at elapsed 20,000 give 1,000,000 −
        // 50,000 + 20,000 = 970,000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() + Process.getStartElapsedRealtime();
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * True when an "su" binary stands in one of the PATH folders.
     */
    public static boolean isRooted() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        // For example, "/sbin:/system/bin" checks /sbin/su and then /system/bin/su, stopping at
        // the first hit.
        for (String dir : path.split(":")) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(Radar.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCpuAbi() {
        // The first entry is the device's preferred ABI.
        return Build.SUPPORTED_ABIS[0];
    }

    public static long getFreeStorage(Context context) {
        // Bytes this app may use on the volume that holds its files folder.
        return context.getFilesDir().getUsableSpace();
    }

    public static String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Radar.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network and a network that isn't connected both give "NONE". Otherwise the
        // type name is returned, such as WIFI or MOBILE.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        return networkInfo.getTypeName();
    }

    public static int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) Radar.getContext().getSystemService(Context.BATTERY_SERVICE);
        // Remaining battery as a whole percentage.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * A random id made on first use and kept in the module's preferences, so it stays the same for
     * the install.
     */
    public static synchronized String getUuid() {
        SharedPreferences prefs = PerformConfig.getInstance().getPrefs();
        String uuid = prefs.getString("radar_uuid", null);
        // Synchronized, so two first calls can't each store a different id. apply writes to disk
        // in the background, but the preferences already return the new value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("radar_uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager or connection info gives null.
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getMacAddress();
    }
}
