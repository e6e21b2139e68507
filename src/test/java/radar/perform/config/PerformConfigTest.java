/*
 * Robolectric tests of PerformConfig. They feed remote configs through saveRemoteConfig or a local
 * HTTP stub, then check clamped values, the daily sampling behind each upload switch, the force-on
 * switch, the open kits and the sampling rate. setUp runs Radar.init before making a fresh
 * PerformConfig, so a context and a config exist. The switch tests edit the remote and local JSON
 * objects that the getters return, and the asserts show those edits take effect.
 */
package radar.perform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cosmos.radar.core.Radar;
import com.cosmos.radar.core.RadarConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radar.perform.util.FileUtils;
import stubs.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class PerformConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PerformConfig config;

    @Before
    public void setUp() {
        Radar.init(RuntimeEnvironment.getApplication(), new RadarConfig("http://127.0.0.1:1"));
        config = new PerformConfig();
    }

    private void remote(String json) throws Exception {
        config.saveRemoteConfig(new JSONObject(json));
    }

    @Test
    public void fetchRemoteConfigStoresWhatTheServerServes() throws Exception {
        File configFile = tmp.newFile("config.json");
        FileUtils.writeFile(configFile, "{\"lag\":500,\"lagUploadRatio\":0.3}", false);
        HttpServer server = RadarServer.start(0, configFile, tmp.newFolder("uploads"));
        try {
            Radar.init(RuntimeEnvironment.getApplication(), new RadarConfig("http://127.0.0.1:" + server.getAddress().getPort()));
            PerformConfig.getInstance().fetchRemoteConfig();
            // Polls up to 200 × 50 ms, about 10 seconds, because the fetch finishes off the test
            // thread. The stored key is read through the test's own instance, so both instances
            // see one preferences store.
            for (int i = 0; i < 200 && !config.getPrefs().contains("radar_all_configs"); i++) {
                Thread.sleep(50);
            }
            assertEquals(0.3, new JSONObject(config.getPrefs().getString("radar_all_configs", null)).getDouble("lagUploadRatio"), 0);
            assertEquals(500, config.getLagThresholdMillis());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tunedValuesComeFromTheRemoteConfigClamped() throws Exception {
        // Out-of-range ratios come back at a bound: Java 0.95 reads 0.9 and native 0.1 reads 0.4.
        // The thresholds 500 and 350 pass unchanged.
        remote("{\"memMaxRatioJava_H\":0.95,\"memMaxRatioNative_H\":0.1,\"lag\":500,\"activity\":350}");
        assertEquals(0.9, config.getJavaMemMaxRatio(), 0);
        assertEquals(0.4, config.getNativeMemMaxRatio(), 0);
        assertEquals(500, config.getLagThresholdMillis());
        assertEquals(350, config.getActivityThresholdMillis());
    }

    @Test
    public void thresholdsKeepTheirFloorAndNegativeValuesBecomeZero() throws Exception {
        // Values below the floor read as the floor: lag 100 gives 240 and activity −5 gives 200.
        // The raw getter turns −5 into 0 and ignores its default of 7.
        remote("{\"lag\":100,\"activity\":-5}");
        assertEquals(240, config.getLagThresholdMillis());
        assertEquals(200, config.getActivityThresholdMillis());
        assertEquals(0, config.getLongConfig("activity", 7));
    }

    @Test
    public void switchIsClosedOnFirstUseThenFollowsTheStoredDecision() throws Exception {
        remote("{\"lagUploadRatio\":1}");
        // With ratio 1 the first call still answers closed. The asserts show that only the
        // decision stored before a call is returned, and this call draws and stores one for the
        // next.
        assertFalse(config.isLagUploadOpen());
        assertTrue(config.isLagUploadOpen());
        // A changed ratio is sampled again; the decision stored before still answers this call.
        config.getRemoteConfig().put("lagUploadRatio", 0);
        assertTrue(config.isLagUploadOpen());
        assertFalse(config.isLagUploadOpen());
        // Without a remote ratio nothing is sampled or stored.
        assertFalse(config.isSlowUploadOpen());
        assertFalse(config.getLocalConfig().has("slowUploadRatio_previousCalculateTimeMillis"));
    }

    @Test
    public void storedDecisionHoldsForTheDayAndIsSampledAgainOnANewDay() throws Exception {
        remote("{\"anrUploadRatio\":0}");
        JSONObject local = config.getLocalConfig();
        // Seeds a stored open decision made now at rate 0.0, which matches the remote ratio 0, so
        // the next two calls return it without a new draw.
        local.put("anrUploadRatio_is_open", true).put("anrUploadRatio_rate", 0.0)
                .put("anrUploadRatio_previousCalculateTimeMillis", System.currentTimeMillis());
        assertTrue(config.isAnrUploadOpen());
        assertTrue(config.isAnrUploadOpen());
        // Two days back is 2 × 24 × 3600 × 1000 = 172,800,000 ms. This call still returns the
        // stored true but draws again with ratio 0, so the call after it is closed.
        local.put("anrUploadRatio_previousCalculateTimeMillis", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertTrue(config.isAnrUploadOpen());
        assertFalse(config.isAnrUploadOpen());
    }

    @Test
    public void forceTurnOnOpensEverySwitch() {
        // No remote config is saved in this test, so the force flag alone opens every switch.
        Radar.getConfig().setForceTurnOn(true);
        assertTrue(config.isLagUploadOpen() && config.isSlowUploadOpen() && config.isAnrUploadOpen()
                && config.isMemPeakUploadOpen() && config.isMemLeakUploadOpen());
    }

    @Test
    public void openKitsAreTheOpenSwitchesAndTheLocalConfigIsSaved() throws Exception {
        remote("{\"lagUploadRatio\":1,\"slowUploadRatio\":1,\"anrUploadRatio\":1,\"memPeakUploadRatio\":1,\"memLeakUploadRatio\":1}");
        // Every ratio is 1, but no decisions are stored yet, so none of the six kits opens on this
        // first load.
        config.loadOpenKits(new Integer[]{1, 2, 3, 4, 5, 9});
        assertEquals(0, config.getOpenKitCount());
        // The next launch reads the decisions that were saved.
        PerformConfig next = new PerformConfig();
        // 1 and 3 open from the decisions the first instance saved, while 9 is left out of the
        // result.
        next.loadOpenKits(new Integer[]{1, 3, 9});
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), new HashSet<>(Arrays.asList(next.getOpenKits())));
        assertEquals(2, next.getOpenKitCount());
        assertTrue(next.isKitOpen(3));
        assertFalse(next.isKitOpen(2));
    }

    @Test
    public void samplingOpensTheRatiosShareOfDraws() {
        // The tolerances sit several standard deviations out. For 100,000 draws at 0.5 the
        // deviation is about 158, so ±1000 is over six. At 0.29 it is about 143, so ±600 is over
        // four.
        assertEquals(50000, sampled(0.5, 100000), 1000);
        assertEquals(29000, sampled(0.29, 100000), 600);
    }

    private int sampled(double ratio, int draws) {
        int open = 0;
        for (int i = 0; i < draws; i++) {
            if (config.shouldSample(ratio)) {
                open++;
            }
        }
        return open;
    }
}
