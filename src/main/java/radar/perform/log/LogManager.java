package radar.perform.log;

import java.io.File;

import radar.perform.LogEntry;
import radar.perform.util.AsyncExecutor;
import radar.perform.util.LogFileProvider;

/**
 * 日志管理：日志经 DeviceInfoEnricher 补充后交给写入器路由，上传时由路由收尾日志文件
 */
public class LogManager {

    public static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Called with the moved log file before it is packed, so the writer can close it.
     */
    public interface UploadCallback {
        void finish(File logFile);
    }

    public final EntryEnricher<LogEntry> enricher = new DeviceInfoEnricher();
    public final LogUploader uploader = new LogFileUploader();
    // Made on first use, as the log file lies under the context that Radar.init keeps.
    public volatile LogWriterRouter router;

    public synchronized LogWriterRouter getRouter() {
        if (router == null) {
            router = new LogWriterRouter(LogFileProvider.getLogFile());
        }
        return router;
    }

    public void log(LogEntry entry) {
        getRouter().write(enricher.enrich(entry));
    }

    public void uploadNow() {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogWriterRouter router = getRouter();
                uploader.upload(router.logFile.getParentFile(), router);
            }
        });
    }
}
