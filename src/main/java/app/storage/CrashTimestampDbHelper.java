/*
 * Opens the crash timestamp database: crash_timestamps rows with the SDKs still to report each
 * crash and the server's answer, and crash_network_attributions rows tying a network to a crash
 * time. pendingSdks is the shared set of SDKs that every new crash row starts with.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

public final class CrashTimestampDbHelper extends SQLiteOpenHelper {
    public static final HashSet<String> pendingSdks = new HashSet<>();

    public CrashTimestampDbHelper(Context context) {
        super(context, "crash_timestamps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE crash_timestamps (timestamp INTEGER, pending_sdks TEXT, category TEXT, server_status INTEGER, server_id TEXT)");
        db.execSQL("CREATE TABLE crash_network_attributions (network_id TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
