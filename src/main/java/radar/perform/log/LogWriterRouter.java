package radar.perform.log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

import radar.perform.LogEntry;
import radar.perform.batch.BatchLogWriter;
import radar.perform.util.FileUtils;
import radar.perform.util.RadarLog;

/**
 * 日志写入器路由封装，根据已有日志文件的格式选择 JSON 或 text 写入器
 */
public class LogWriterRouter implements LogWriter<LogEntry> {
    /**
     * Picks a writer on the first write, based on what the existing file holds, and forwards every
     * later call to it.
     */
    public File logFile;
    public volatile LogWriter<LogEntry> writer;
    public ReentrantLock lock = new ReentrantLock();

    public LogWriterRouter(File logFile) {
        this.logFile = logFile;
    }

    @Override
    public void write(LogEntry t) {
        if (writer == null) {
            try {
                lock.lock();
                // Checked again under the lock so that only one writer is created.
                if (writer == null) {
                    // With no file or an empty file, a new text array is started.
                    if (!logFile.exists() || logFile.length() <= 0) {
                        writer = new TextLogWriter(logFile);
                    } else {
                        //判断类型
                        //1.文件类型为 json 格式，采用 JsonLogWriter 写入器
                        //2.文件读取失败，删除文件并采用 TextLogWriter 写入器
                        String content = null;
                        try {
                            content = FileUtils.readFile(logFile);
                        } catch (IOException e) {
                            RadarLog.warn(e);
                        }
                        // Unreadable content is deleted rather than kept.
                        if (content == null) {
                            logFile.delete();
                            writer = new TextLogWriter(logFile);
                        } else {
                            // A parseable array is already closed, so appending text would put
                            // entries after "]". JsonLogWriter extends the array instead.
                            try {
                                new JSONArray(content);
                                writer = new JsonLogWriter(logFile);
                            } catch (JSONException e) {
                                //3.文件非 json 格式，采用 TextLogWriter 写入器
                                writer = new TextLogWriter(logFile);
                            }
                        }

                    }
                }
            } finally {
                lock.unlock();
            }

            //上传最低限度保护:日志里面有关键日志时，马上上传
            if (writer instanceof BatchLogWriter) {
                final BatchLogWriter batchLogWriter = (BatchLogWriter) writer;
                batchLogWriter.setBatchListener(new BatchLogWriter.BatchListener<LogEntry>() {
                    @Override
                    public void onBatch(List<LogEntry> entries) {
                        if (entries == null || entries.isEmpty()) {
                            return;
                        }
                        boolean containImportantData = false;
                        for (LogEntry entry : entries) {
                            int type = entry.getType();
                            // Types 3 and 5 (ANR and memory leak, per PerformConfig.loadOpenKits)
                            // trigger an upload right after the batch.
                            if (type == 3 || type == 5) {
                                containImportantData = true;
                            }
                        }

                        if (containImportantData) {
                            RadarLog.info("contain important date, upload now");
                            LogManager.getInstance().uploadNow();
                        }
                    }
                });
            }

            RadarLog.info("use writer: " + writer.getClass().getSimpleName());
        }

        if (writer != null) {
            writer.write(t);
        }
    }

    @Override
    public void finish(File logFile) {
        // Before the first write there is no writer, so nothing is appended to close the file.
        if (writer == null) {
            return;
        }
        writer.finish(logFile);
    }

}
