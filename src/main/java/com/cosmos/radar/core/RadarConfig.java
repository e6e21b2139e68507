package com.cosmos.radar.core;

/**
 * Radar 的启动配置：服务端地址、调试开关和强制开启开关
 */
public class RadarConfig {

    /**
     * Base address of the collection server, such as "https://host:port"; RadarNetwork appends
     * its paths to it.
     */
    public String serverUrl;
    public boolean debug = false;
    // Opens every performance switch, whatever the remote ratios say.
    public boolean forceTurnOn = false;

    public RadarConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public RadarConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public RadarConfig setForceTurnOn(boolean forceTurnOn) {
        this.forceTurnOn = forceTurnOn;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isForceTurnOn() {
        return forceTurnOn;
    }
}
