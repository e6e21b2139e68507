package radar.perform.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.cosmos.radar.core.Radar;
import com.cosmos.radar.core.RadarConfig;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import radar.perform.net.RadarNetwork;
import radar.perform.util.AsyncExecutor;
import radar.perform.util.DateUtils;
import radar.perform.util.DeviceUtils;
import radar.perform.util.RadarLog;

/**
 * Holds the performance switches. Remote ratios are cached from the "radar_all_configs"
 * preference, and per-feature sampling results from the "radar_local_config" preference.
 */
public class PerformConfig {

    public static final class InstanceHolder {
        public static final PerformConfig instance = new PerformConfig();

        public static PerformConfig get() {
            return instance;
        }
    }

    public static PerformConfig getInstance() {
        return InstanceHolder.get();
    }

    public PerformConfig() {
    }

    public volatile JSONObject remoteConfig = null;
    public volatile JSONObject localConfig = null;
    /**
     * Type numbers of the kits that passed sampling. Only loadOpenKits adds to it, and nothing
     * here removes entries.
     */
    public Set<Integer> openKits = new HashSet<>();//开启采集的性能类型

    /**
     * Writes only to preferences and leaves an already cached remoteConfig as it is, so
     * getRemoteConfig sees the new values only when it loads from preferences again.
     */
    public void saveRemoteConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        getPrefs().edit().putString("radar_all_configs", config.toString()).apply();
    }

    /**
     * Maps type 1 to lag, 2 to slow, 3 to ANR, 4 to memory peak and 5 to memory leak; other
     * numbers are ignored. Each check may re-sample and change localConfig, so localConfig is
     * saved at the end.
     */
    public void loadOpenKits(Integer[] perfKits) {
        if (perfKits == null || perfKits.length == 0) {
            return;
        }
        for (int type : perfKits) {
            switch (type) {
                case 1:
                    if (isLagUploadOpen()) {
                        openKits.add(type);
                    }
                    break;
                case 2:
                    if (isSlowUploadOpen()) {
                        openKits.add(type);
                    }
                    break;
                case 3:
                    if (isAnrUploadOpen()) {
                        openKits.add(type);
                    }
                    break;
                case 4:
                    if (isMemPeakUploadOpen()) {
                        openKits.add(type);
                    }
                    break;
                case 5:
                    if (isMemLeakUploadOpen()) {
                        openKits.add(type);
                    }
                    break;
                default:
                    break;
            }
        }
        RadarLog.info("openKits: " + openKits);
        saveLocalConfig();
    }

    public boolean isKitOpen(int type) {
        return openKits.contains(type);
    }

    public Integer[] getOpenKits() {
        return openKits.toArray(new Integer[0]);
    }

    public int getOpenKitCount() {
        return openKits.size();
    }

    public void fetchRemoteConfig() {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RadarLog.info("开始拉取配置");
                JSONObject config = RadarNetwork.fetchConfig();
                if (config != null) {
                    saveRemoteConfig(config);
                }
            }
        });
    }

    public boolean isMemLeakUploadOpen() {
        return isFeatureOpen("memLeakUploadRatio");
    }

    public boolean isMemPeakUploadOpen() {
        return isFeatureOpen("memPeakUploadRatio");
    }

    public boolean isLagUploadOpen() {
        return isFeatureOpen("lagUploadRatio");
    }

    public boolean isAnrUploadOpen() {
        return isFeatureOpen("anrUploadRatio");
    }

    public boolean isSlowUploadOpen() {
        return isFeatureOpen("slowUploadRatio");
    }

    /**
     * The remote value is first clamped to [0, 1] by getDoubleConfig, then to [0.4, 0.9]. For
     * example, 0.95 gives 0.9 and 0.1 gives 0.4. Defaults differ below Android O.
     */
    public double getJavaMemMaxRatio() {
        double config;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            config = getDoubleConfig("memMaxRatioJava_L", 0.6);
        } else {
            config = getDoubleConfig("memMaxRatioJava_H", 0.4);
        }
        return Math.min(Math.max(0.4, config), 0.9);
    }

    public double getNativeMemMaxRatio() {
        double config;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            config = getDoubleConfig("memMaxRatioNative_L", 0.4);
        } else {
            config = getDoubleConfig("memMaxRatioNative_H", 0.6);
        }
        return Math.min(Math.max(0.4, config), 0.9);
    }

    public long getLagThresholdMillis() {
        return Math.max(getLongConfig("lag", 240L), 240L);
    }

    public long getActivityThresholdMillis() {
        return Math.max(getLongConfig("activity", 200L), 200L);
    }

    public final SharedPreferences getPrefs() {
        return Radar.getContext().getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE);
    }

    public final void saveLocalConfig() {
        if (localConfig == null) {
            return;
        }
        getPrefs().edit().putString("radar_local_config", localConfig.toString()).apply();
    }

    /**
     * Loaded from preferences once and then cached. A missing or unparseable value gives an empty
     * object, so this never returns null.
     */
    public final JSONObject getRemoteConfig() {
        if (remoteConfig == null) {
            String config = getPrefs().getString("radar_all_configs", null);
            if (!TextUtils.isEmpty(config)) {
                try {
                    remoteConfig = new JSONObject(config);
                } catch (Throwable t) {
                    RadarLog.info(t);
                }
            }
            if (remoteConfig == null) {
                remoteConfig = new JSONObject();
            }
        }
        return remoteConfig;
    }

    public final JSONObject getLocalConfig() {
        if (localConfig == null) {
            String config = getPrefs().getString("radar_local_config", null);
            if (!TextUtils.isEmpty(config)) {
                try {
                    localConfig = new JSONObject(config);
                } catch (Throwable t) {
                    RadarLog.info(t);
                }
            }
            if (localConfig == null) {
                localConfig = new JSONObject();
            }
        }
        return localConfig;
    }

    /**
     * The result is always in [0, 1]: negative values become 0, values above 1 become 1, and an
     * empty key gives 0.
     */
    public final double getDoubleConfig(String key, double defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        double value = getRemoteConfig().optDouble(key, defaultValue);
        if (value < 0) {
            value = 0;
        }

        if (value > 1) {
            value = 1;
        }

        return value;
    }

    /**
     * Negative values become 0, and an empty key gives 0.
     */
    public final long getLongConfig(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        long value = getRemoteConfig().optLong(key, defaultValue);
        if (value < 0) {
            value = 0;
        }

        return value;
    }

    /**
     * Draws at the ratio's own decimal precision. For 0.25, Double.toString gives "0.25", so
     * decimalCount is 2, backValue is 25, and the draw is in [0, 100). A ratio at or below 0 never
     * passes, and one at or above 1 always passes.
     */
    public final boolean shouldSample(double percent) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 1) {
            return true;
        }
        String str = Double.toString(percent);
        int decimalCount = str.length() - str.indexOf('.') - 1;
        int backValue = (int) Math.round(percent * Math.pow(10, decimalCount));

        Random random = new Random();
        int intValue = random.nextInt((int) Math.pow(10, decimalCount));

        RadarLog.info("是否开启 switchValue=" + backValue + "  randomValue=" + intValue + "  percent=" + percent + "  decimalCount=" + decimalCount);
        return intValue < backValue;
    }

    /**
     * Returns the decision stored by the previous calculation, not the one sampled in this call,
     * so a new sample takes effect on the next call. A RadarConfig force-on skips all of this.
     */
    public final boolean isFeatureOpen(String key) {
        RadarConfig radarConfig = Radar.getConfig();
        if (radarConfig != null && radarConfig.isForceTurnOn()) {
            return true;
        }
        boolean isOpen;
        JSONObject localConfig = getLocalConfig();
        JSONObject remoteConfig = getRemoteConfig();
        long previousCalculateTimeMillis = localConfig.optLong(key + "_previousCalculateTimeMillis", 0);
        long nowTimeMillis = System.currentTimeMillis();

        boolean isRemoteContains = remoteConfig.has(key);
        boolean shouldUpdateConfig;
        double currentConfigValue = getDoubleConfig(key, 0);
        // No stored time means no decision exists yet, so the feature stays closed on this call.
        if (previousCalculateTimeMillis == 0) { //首次进入app，默认全部都是false，远端有该配置时计算并写入
            isOpen = false;
            shouldUpdateConfig = isRemoteContains;
            RadarLog.info("isOpen: new user return close");
        } else {//以下为非首次进入app
            isOpen = localConfig.optBoolean(key + "_is_open");
            RadarLog.info("isOpen: return local config: " + isOpen);

            boolean isSameDate = DateUtils.isSameDate(nowTimeMillis, previousCalculateTimeMillis);//两者时间是否属于同一天
            boolean isSameRatio;

            // If the remote key is missing, the ratio counts as changed, so every call re-samples
            // with a ratio of 0.
            if (localConfig.has(key + "_rate") && isRemoteContains) {
                isSameRatio = DeviceUtils.isSameRate(localConfig.optDouble(key + "_rate"), currentConfigValue);
            } else { //本地没有 ratio 记录时需要更新配置
                isSameRatio = false;
            }

            RadarLog.info(key + " isSameDate: " + isSameDate + " isSameRate: " + isSameRatio);

            // Re-samples once per calendar day, or sooner when the remote ratio changes.
            shouldUpdateConfig = !(isSameDate && isSameRatio);

        }

        // Changes localConfig only in memory; saveLocalConfig is what writes it out.
        if (shouldUpdateConfig) { //更新状态，并往缓存中写
            boolean finalOpen = shouldSample(currentConfigValue);
            try {
                RadarLog.info("update config for: " + key + ", from " + isOpen + " to: " + finalOpen);
                localConfig.put(key + "_is_open", finalOpen);
                localConfig.put(key + "_previousCalculateTimeMillis", nowTimeMillis);
                localConfig.put(key + "_rate", currentConfigValue);
            } catch (JSONException e) {
                RadarLog.error(e);
            }
        }

        return isOpen;
    }

}
