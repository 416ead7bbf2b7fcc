/*
 * Sets server_status and server_id on every crash_timestamps row whose timestamp equals the given
 * one, using the helper's writable database.
 */
package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class CrashStatusUpdateTask implements Runnable {
    public final CrashTimestampDbHelper owner;
    public final int status;
    public final String serverId;
    public final long timestamp;

    public CrashStatusUpdateTask(CrashTimestampDbHelper helper, int status, String serverId, long timestamp) {
        this.owner = helper;
        this.status = status;
        this.serverId = serverId;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        SQLiteDatabase db = this.owner.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_status", this.status);
        values.put("server_id", this.serverId);
        // The timestamp is bound as a string argument; if no row matches, update changes nothing
        // and nothing is reported here.
        db.update("crash_timestamps", values, "timestamp=?", new String[]{String.valueOf(this.timestamp)});
    }
}
