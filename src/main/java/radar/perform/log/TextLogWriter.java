package radar.perform.log;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import radar.perform.LogEntry;
import radar.perform.TaskRunner;
import radar.perform.batch.BatchLogWriter;
import radar.perform.util.FileUtils;
import radar.perform.util.RadarLog;

/**
 * Appends entries without rereading the file. The file is a valid JSON array only after finish
 * appends "]".
 */
public class TextLogWriter extends BatchLogWriter<LogEntry> implements LogWriter<LogEntry> {
    public File logFile;
    public int writtenCount = 0;

    public TextLogWriter(File logFile) {
        this(50, logFile);
    }

    public TextLogWriter(int batchSize, File logFile) {
        super(batchSize);
        this.logFile = logFile;
    }

    @Override
    public void write(LogEntry t) {
        add(t);
    }

    @Override
    public void writeBatch(final List<LogEntry> list) {
        if (list.isEmpty()) {
            return;
        }
        TaskRunner.getInstance().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadarLog.error("LogWriterImpl--innerWrite start, size=" + list.size() + " logFile size " + logFile.length());

                StringBuilder sb = new StringBuilder();
                boolean needAppendSeparator = false;
                // A file longer than one character already has the opening "[" and at least one
                // entry, so new entries need a leading comma.
                if (logFile.exists() && logFile.length() > 1) {
                    needAppendSeparator = true;
                }
                // The "[" is written even if every entry in the batch is null.
                if (!needAppendSeparator) {
                    sb.append("[");
                    RadarLog.info("创建日志文件 " + logFile.getAbsolutePath());
                }

                for (LogEntry data : list) {
                    if (data != null) {
                        if (needAppendSeparator) {
                            sb.append(",");
                        }
                        sb.append(data.toJson());
                        needAppendSeparator = true;
                    }
                }

                // Counts null entries too, even though they are not written.
                writtenCount += list.size();

                String rawStr = sb.toString();

                boolean rs = FileUtils.appendFile(rawStr, logFile);
                if (rs) {
                    RadarLog.error("LogWriterImpl--innerWrite log success " + logFile.length() + " new-size=" + rawStr.length() + "  " + writtenCount);
                } else {
                    RadarLog.error("LogWriterImpl--innerWrite log failed!!!");
                }

                return true;
            }
        });

    }

    @Override
    public void finish(File logFile) {
        //文件结束 append "]" 字符
        //文件开始在首条数据时输出 "["
        //每条数据之间用 “," 分割
        RadarLog.info("append end char ] to file");
        FileUtils.appendFile("]", logFile);
    }
}
