package radar.perform.log;

import radar.perform.LogEntry;

public interface EntryEnricher<T extends LogEntry> {

    /**
     * Fills in the entry and returns the entry to pass on.
     */
    T enrich(T entry);

}
