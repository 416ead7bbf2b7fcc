/*
 * Stand-in for the ANR-logging SDK's recorder, which no registry serves: it keeps one log file per
 * ANR timestamp in its folder and deletes it on request.
 */
package com.varbto.utils.anr;

import java.io.File;

public class LoggingAnrRecorder {
    private final File dir;

    public LoggingAnrRecorder(File dir) {
        this.dir = dir;
    }

    public boolean deleteFile(long timestamp) {
        return new File(dir, "anr_" + timestamp + ".log").delete();
    }
}
