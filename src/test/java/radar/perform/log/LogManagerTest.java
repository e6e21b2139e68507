/*
 * Robolectric tests of the logging path end to end: entries go through LogManager into the log
 * file, and uploads are posted to a local HTTP stub whose uploads folder the tests read. setUp
 * starts the stub, points Radar at its port and clears the router, so each test builds one over
 * its own files folder. The helpers wait up to about 10 seconds for background uploads and unpack
 * the first upload, gunzipped then unzipped, into a JSON array.
 */
package radar.perform.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.cosmos.radar.core.Radar;
import com.cosmos.radar.core.RadarConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import radar.perform.LogEntry;
import radar.perform.util.FileUtils;
import radar.perform.util.LogFileProvider;
import stubs.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private File uploads;
    private File logFile;
    private File gzipFile;

    @Before
    public void setUp() throws Exception {
        uploads = tmp.newFolder("uploads");
        server = RadarServer.start(0, new File(tmp.getRoot(), "config.json"), uploads);
        app = RuntimeEnvironment.getApplication();
        Radar.init(app, new RadarConfig("http://127.0.0.1:" + server.getAddress().getPort()));
        // Each test has a files folder of its own, so the router of the one before is dropped.
        LogManager.getInstance().router = null;
        logFile = LogFileProvider.getLogFile();
        // The packed upload is expected beside the log folder, in the files folder, as
        // radar_log.zip.gz.
        gzipFile = new File(logFile.getParentFile().getParentFile(), "radar_log.zip.gz");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void log(int count, int type) {
        for (int i = 0; i < count; i++) {
            LogManager.getInstance().log(new LogEntry(type));
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, then asserts once more, so a condition still false after
        // about 10 seconds fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private JSONArray received() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first upload is read. It must be a gzip of a zip whose first entry carries the
        // log file's name.
        try (ZipInputStream in = new ZipInputStream(new GZIPInputStream(new FileInputStream(uploads.listFiles()[0])))) {
            assertEquals(logFile.getName(), in.getNextEntry().getName());
            FileUtils.copy(in, out);
        }
        return new JSONArray(out.toString("UTF-8"));
    }

    @Test
    public void enricherFillsDeviceAndAppFacts() throws Exception {
        // setup() drives the activity through start, so RadarStatus counts it and the first entry
        // reads foreground 1.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        JSONObject json = new DeviceInfoEnricher().enrich(new LogEntry(4)).toJson();
        assertEquals(4, json.getInt("type"));
        assertEquals(app.getPackageName(), json.getString("packageName"));
        assertEquals(Radar.getSessionId(), json.getString("sessionId"));
        assertEquals(Radar.getRadarVersion(), json.getString("radarVersion"));
        assertEquals(1, json.getInt("foreground"));
        assertTrue(json.getInt("cpuCount") > 0);
        // After stop the started count falls back to zero. The uuid matches across the two
        // enrichers because it is kept in preferences.
        activity.pause().stop();
        JSONObject next = new DeviceInfoEnricher().enrich(new LogEntry(4)).toJson();
        assertEquals(0, next.getInt("foreground"));
        assertEquals(json.getString("uuid"), next.getString("uuid"));
    }

    @Test
    public void entriesAreWrittenInBatchesAsAnOpenArray() throws Exception {
        // 49 entries stay pending in memory, so no file exists until the 50th completes the batch.
        log(49, 1);
        assertFalse(logFile.exists());
        log(1, 1);
        assertTrue(LogManager.getInstance().router.writer instanceof TextLogWriter);
        // The file is written as an array left open, so a closing bracket is added before parsing.
        // The last entry carries the session id that enrichment added.
        JSONArray written = new JSONArray(FileUtils.readFile(logFile) + "]");
        assertEquals(50, written.length());
        assertEquals(Radar.getSessionId(), written.getJSONObject(49).getString("sessionId"));
    }

    @Test
    public void routerExtendsAClosedArrayAndAppendsToAnOpenOne() throws Exception {
        // An existing closed array makes the router pick JsonLogWriter, which keeps the file a
        // closed array of 1 + 50 = 51 entries.
        FileUtils.writeFile(logFile, "[{\"type\":2}]", false);
        log(50, 1);
        assertTrue(LogManager.getInstance().router.writer instanceof JsonLogWriter);
        assertEquals(51, new JSONArray(FileUtils.readFile(logFile)).length());

        // Cleared so a new router inspects the rewritten file. An unclosed array selects
        // TextLogWriter, which appends.
        LogManager.getInstance().router = null;
        FileUtils.writeFile(logFile, "[{\"type\":2}", false);
        log(50, 1);
        assertTrue(LogManager.getInstance().router.writer instanceof TextLogWriter);
        assertEquals(51, new JSONArray(FileUtils.readFile(logFile) + "]").length());
    }

    @Test
    public void uploadNowPostsTheClosedFileAndDropsTheLocalCopy() throws Exception {
        log(50, 1);
        LogManager.getInstance().uploadNow();
        // The upload runs on a background thread. It counts as done when one posted file exists
        // and the local gzip is gone.
        waitFor(() -> uploads.list().length == 1 && !gzipFile.exists());
        assertEquals(50, received().length());
        assertFalse(logFile.exists());
        // Later entries start a new file in the folder that the upload moved away.
        log(50, 2);
        // The new file begins as an open array.
        assertTrue(FileUtils.readFile(logFile).startsWith("[{"));
    }

    @Test
    public void gzipIsKeptInDebugModeOrWhenThePostFails() throws Exception {
        // With debug on, the upload runs directly on this thread and the post succeeds. delete
        // returning true shows the gzip was kept.
        Radar.getConfig().setDebug(true);
        log(50, 1);
        LogManager.getInstance().uploader.upload(logFile.getParentFile(), LogManager.getInstance().router);
        assertEquals(1, uploads.list().length);
        assertTrue(gzipFile.delete());

        Radar.getConfig().setDebug(false);
        // With the server stopped and debug off, the post fails and the gzip stays on disk.
        server.stop(0);
        log(50, 1);
        LogManager.getInstance().uploader.upload(logFile.getParentFile(), LogManager.getInstance().router);
        assertTrue(gzipFile.exists());
    }

    @Test
    public void aBatchWithAnAnrOrALeakUploadsByItself() throws Exception {
        log(49, 1);
        // The 50th entry, an ANR, completes a batch that uploads without uploadNow, and it sits at
        // index 49.
        log(1, 3);
        waitFor(() -> uploads.list().length == 1 && !gzipFile.exists());
        assertEquals(3, received().getJSONObject(49).getInt("type"));
        // A leak entry at the start of the next batch also triggers an upload once that batch of
        // 50 fills.
        log(1, 5);
        log(49, 1);
        waitFor(() -> uploads.list().length == 2);
    }
}
