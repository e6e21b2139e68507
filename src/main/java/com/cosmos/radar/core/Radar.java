package com.cosmos.radar.core;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

import radar.perform.status.RadarStatus;

/**
 * 模块入口，应用启动时调用 init
 */
public class Radar {

    public static final String RADAR_VERSION = "1.0.0";

    private static volatile Context context;
    private static volatile RadarConfig config;
    private static volatile String sessionId;

    /**
     * Keeps the application context and the config, starts a new session and follows the app's
     * activities, so that RadarStatus knows whether the app is in the foreground.
     */
    public static void init(Context context, RadarConfig config) {
        Radar.context = context.getApplicationContext();
        Radar.config = config;
        Radar.sessionId = UUID.randomUUID().toString();
        if (Radar.context instanceof Application) {
            ((Application) Radar.context).registerActivityLifecycleCallbacks(RadarStatus.getInstance());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static RadarConfig getConfig() {
        return config;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getRadarVersion() {
        return RADAR_VERSION;
    }
}
