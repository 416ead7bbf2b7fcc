/*
 * Runnable with two modes chosen by constructor. Kind 0 writes one row to the anr_timestamps table
 * through a TimestampDbHelper and optionally logs it, while kind 1 forwards an object and a
 * timestamp to a video event dispatcher's static j method. Fields are typed Object so one class
 * can carry either set of arguments, and run casts them back by kind.
 */
package app.storage;

import app.gameutil.CommonUtils;
import app.logging.LogUtils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class AnrTimestampTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long timestamp;
    public final Object pendingSdks;

    public AnrTimestampTask(TimestampDbHelper helper, long timestamp, String pendingSdks) {
        this.kind = 0;
        this.owner = helper;
        this.timestamp = timestamp;
        this.pendingSdks = pendingSdks;
    }

    @Override
    public final void run() {
        // Any kind other than 0 takes the dispatcher branch; only the second constructor sets kind
        // 1.
        switch (this.kind) {
            case 0:
                SQLiteDatabase db = ((TimestampDbHelper) this.owner).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("timestamp", this.timestamp);
                values.put("pending_sdks", (String) this.pendingSdks);
                db.insert("anr_timestamps", null, values);
                // Logging happens only when CommonUtils.enabled is true, and only after the
                // insert.
                if (CommonUtils.enabled) {
                    LogUtils.debug("ANR timestamp inserted, pending SDKs: ", (String) this.pendingSdks, "AnrTimestampDbHelper");
                }
                return;
            default:
                VideoRendererEventListener.EventDispatcher.j((VideoRendererEventListener.EventDispatcher) this.owner, this.pendingSdks, this.timestamp);
                return;
        }
    }

    public AnrTimestampTask(VideoRendererEventListener.EventDispatcher eventDispatcher, Object obj, long timestamp) {
        this.kind = 1;
        this.owner = eventDispatcher;
        this.pendingSdks = obj;
        this.timestamp = timestamp;
    }
}
