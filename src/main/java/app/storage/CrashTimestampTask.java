/*
 * Runnable with two insert modes on a CrashTimestampDbHelper, picked by constructor argument
 * order: (helper, long, String) records a crash row, and (helper, String, long) records a network
 * attribution row. Kind 0 stores the timestamp, the category, a server_status of 0, a null
 * server_id and the helper's shared static set of pending SDKs joined by commas.
 */
package app.storage;

import app.gameutil.CommonUtils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public final class CrashTimestampTask implements Runnable {
    public final int kind;
    public final CrashTimestampDbHelper owner;
    public final long timestamp;
    public final String category;

    public CrashTimestampTask(CrashTimestampDbHelper helper, long timestamp, String category) {
        this.kind = 0;
        this.owner = helper;
        this.timestamp = timestamp;
        this.category = category;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SQLiteDatabase db = this.owner.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("timestamp", this.timestamp);
                // pendingSdks is a HashSet, so the joined order is unspecified, and an empty set
                // yields an empty string. Example: a set {x, y} gives "x,y" or "y,x".
                HashSet<String> pendingSdks = CrashTimestampDbHelper.pendingSdks;
                StringBuilder sdks = new StringBuilder();
                Iterator<String> it = pendingSdks.iterator();
                if (it.hasNext()) {
                    sdks.append(it.next());
                    while (it.hasNext()) {
                        sdks.append(",").append(it.next());
                    }
                }
                String sdksStr = sdks.toString();
                values.put("pending_sdks", sdksStr);
                values.put("category", this.category);
                // New rows start at status 0 with no server id; CrashStatusUpdateTask sets both
                // for a matching timestamp.
                values.put("server_status", 0);
                values.put("server_id", (String) null);
                db.insert("crash_timestamps", null, values);
                if (CommonUtils.enabled)
                    Log.d("CrashTimestampDbHelper", "Crash timestamp inserted, pending SDKs: " + sdksStr + ", category: " + this.category);
                return;
            default:
                db = this.owner.getWritableDatabase();
                values = new ContentValues();
                // Here the category field carries the network id.
                values.put("network_id", this.category);
                values.put("timestamp", this.timestamp);
                db.insert("crash_network_attributions", null, values);
                return;
        }
    }

    /**
     * Takes the same types as the first constructor in swapped order; this overload sets kind 1.
     */
    public CrashTimestampTask(CrashTimestampDbHelper helper, String category, long timestamp) {
        this.kind = 1;
        this.owner = helper;
        this.category = category;
        this.timestamp = timestamp;
    }
}
