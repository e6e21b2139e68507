/*
 * Counts activities that have started and not yet stopped; the app counts as foreground while that
 * count is above zero. Going from one activity to the next stays foreground when the next starts
 * before the last stops. Start, stop and isForeground share the instance lock, and the other
 * callbacks do nothing.
 */
package radar.perform.status;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用前后台状态，Radar.init 注册到应用的 Activity 生命周期回调
 */
public class RadarStatus implements Application.ActivityLifecycleCallbacks {

    public static final RadarStatus instance = new RadarStatus();

    public static RadarStatus getInstance() {
        return instance;
    }

    // Activities started and not yet stopped.
    public int startedCount = 0;

    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
