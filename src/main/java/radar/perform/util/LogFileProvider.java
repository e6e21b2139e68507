package radar.perform.util;

import java.io.File;

import com.cosmos.radar.core.Radar;

public class LogFileProvider {

    /**
     * The live log file, alone in the module's log folder under the app's files folder; an upload
     * moves that folder aside.
     */
    public static File getLogFile() {
        return new File(new File(Radar.getContext().getFilesDir(), "radar_log"), "radar_perform.log");
    }
}
