/*
 * Static holders: lastEventTime, startUptimeMillis captured at class load, and a File path built
 * around this process's pid.
 */
package app.storage;

import android.os.SystemClock;

import java.io.File;

public abstract class ProcessStats {
    public static long lastEventTime = 0;
    public static long startUptimeMillis = SystemClock.uptimeMillis();
    public static final File processFile = new File(StringDecoder.decode("L3Byb2Mv") + android.os.Process.myPid() + StringDecoder.decode("L3N0YXQ="));
}
