/*
 * Stand-in for the crash-logging SDK's recorder, which no registry serves: it keeps one log file
 * per crash timestamp in its folder and deletes it on request.
 */
package com.varbto.utils.crash;

import java.io.File;

public class LoggingCrashRecorder {
    private final File dir;

    public LoggingCrashRecorder(File dir) {
        this.dir = dir;
    }

    public boolean deleteFile(long timestamp) {
        return new File(dir, "crash_" + timestamp + ".log").delete();
    }
}
