/*
 * Builds one performance record straight into a JSONObject: the constructor stores the type, and
 * each setter adds one field under its own key through put and returns this same entry, so calls
 * chain. toJson hands back that live object, not a copy, so setters called after it still change
 * what the caller holds. Setting a key twice keeps the last value, since JSONObject.put replaces
 * it.
 */
package radar.perform;

import org.json.JSONException;
import org.json.JSONObject;

import radar.perform.util.RadarLog;

/**
 * 一条性能日志。type: 1 卡顿, 2 慢函数, 3 ANR, 4 内存峰值, 5 内存泄漏
 */
public class LogEntry {

    /**
     * Kept as a field as well as under "type" in the JSON, so callers can branch on the kind
     * without reading the JSON.
     */
    public final int type;
    /**
     * Each setter stores its value here under the field's name, so toJson has every field that
     * was set.
     */
    public final JSONObject json = new JSONObject();

    public LogEntry(int type) {
        this.type = type;
        put("type", type);
    }

    public int getType() {
        return type;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * Every setter goes through here. A JSONException is logged and dropped, so a setter never
     * throws and always returns this entry for chaining.
     */
    private LogEntry put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            RadarLog.error(e);
        }
        return this;
    }

    public LogEntry setVersionName(String versionName) {
        return put("versionName", versionName);
    }

    public LogEntry setVersionCode(int versionCode) {
        return put("versionCode", versionCode);
    }

    public LogEntry setProcessName(String processName) {
        return put("processName", processName);
    }

    public LogEntry setStartTime(long startTime) {
        return put("startTime", startTime);
    }

    public LogEntry setCpuCount(int cpuCount) {
        return put("cpuCount", cpuCount);
    }

    public LogEntry setSdkInt(int sdkInt) {
        return put("sdkInt", sdkInt);
    }

    public LogEntry setOsVersion(String osVersion) {
        return put("osVersion", osVersion);
    }

    public LogEntry setRooted(int rooted) {
        return put("rooted", rooted);
    }

    /**
     * Stored as an int. The logging tests read 1 while an activity is started and 0 once it has
     * stopped.
     */
    public LogEntry setForeground(int foreground) {
        return put("foreground", foreground);
    }

    public LogEntry setTimestamp(long timestamp) {
        return put("timestamp", timestamp);
    }

    public LogEntry setSessionId(String sessionId) {
        return put("sessionId", sessionId);
    }

    public LogEntry setPackageName(String packageName) {
        return put("packageName", packageName);
    }

    public LogEntry setAppId(String appId) {
        return put("appId", appId);
    }

    public LogEntry setBrand(String brand) {
        return put("brand", brand);
    }

    public LogEntry setModel(String model) {
        return put("model", model);
    }

    public LogEntry setDeviceId(String deviceId) {
        return put("deviceId", deviceId);
    }

    public LogEntry setMemUsage(int memUsage) {
        return put("memUsage", memUsage);
    }

    public LogEntry setCpuAbi(String cpuAbi) {
        return put("cpuAbi", cpuAbi);
    }

    public LogEntry setFreeStorage(long freeStorage) {
        return put("freeStorage", freeStorage);
    }

    public LogEntry setNetworkType(String networkType) {
        return put("networkType", networkType);
    }

    public LogEntry setBatteryLevel(int batteryLevel) {
        return put("batteryLevel", batteryLevel);
    }

    public LogEntry setRadarVersion(String radarVersion) {
        return put("radarVersion", radarVersion);
    }

    public LogEntry setUuid(String uuid) {
        return put("uuid", uuid);
    }

    public LogEntry setLocale(String locale) {
        return put("locale", locale);
    }

    public LogEntry setMacAddress(String macAddress) {
        return put("macAddress", macAddress);
    }
}
