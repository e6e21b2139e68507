package radar.perform.log;

import android.os.Build;

import com.cosmos.radar.core.Radar;

import radar.perform.LogEntry;
import radar.perform.status.RadarStatus;
import radar.perform.util.DeviceUtils;
import radar.perform.util.SystemUtils;

/**
 * 日志数据补充，这里就是将基础数据填充到 LogEntry 中
 */
public class DeviceInfoEnricher implements EntryEnricher<LogEntry> {

    @Override
    public LogEntry enrich(LogEntry entry) {
        long totalMemory = DeviceUtils.getTotalMemory();
        // Used memory as a truncated whole percent: 4000 total with 1000 available gives 75. The
        // float literal prevents integer division.
        int memUsage = (int) ((totalMemory - DeviceUtils.getAvailableMemory(Radar.getContext())) * 100.0F / totalMemory);
        // Fills the given entry in place and returns that same instance. The app id is set to the
        // package name as well.
        entry.setVersionName(DeviceUtils.getVersionName(Radar.getContext()))
                .setVersionCode(DeviceUtils.getVersionCode(Radar.getContext()))
                .setProcessName(DeviceUtils.getProcessName(Radar.getContext()))
                .setStartTime(DeviceUtils.getStartTime())
                .setCpuCount(DeviceUtils.getCpuCount())
                .setSdkInt(Build.VERSION.SDK_INT)
                .setOsVersion(Build.VERSION.RELEASE)
                .setRooted(DeviceUtils.isRooted() ? 1 : 0)
                .setForeground(RadarStatus.getInstance().isForeground() ? 1 : 0)
                .setTimestamp(System.currentTimeMillis())
                .setSessionId(Radar.getSessionId())
                .setPackageName(Radar.getContext().getPackageName())
                .setAppId(Radar.getContext().getPackageName())
                .setBrand(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setDeviceId(DeviceUtils.getDeviceId())
                .setMemUsage(memUsage)
                .setCpuAbi(DeviceUtils.getCpuAbi())
                .setFreeStorage(DeviceUtils.getFreeStorage(Radar.getContext()))
                .setNetworkType(DeviceUtils.getNetworkType())
                .setBatteryLevel(DeviceUtils.getBatteryLevel())
                .setRadarVersion(Radar.getRadarVersion())
                .setUuid(DeviceUtils.getUuid())
                .setLocale(SystemUtils.getLocale())
                .setMacAddress(DeviceUtils.getMacAddress(Radar.getContext()));
        return entry;
    }
}
