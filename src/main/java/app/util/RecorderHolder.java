/*
 * Carries the recorder whose file a timestamp task deletes once every SDK has reported.
 */
package app.util;

public final class RecorderHolder {
    public final Object recorder;

    public RecorderHolder(Object recorder) {
        this.recorder = recorder;
    }
}
