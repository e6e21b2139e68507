package radar.perform.log;

import radar.perform.LogEntry;

/**
 * 日志数据标记接口
 */
public interface LogEntryMarker<T extends LogEntry> {

}
