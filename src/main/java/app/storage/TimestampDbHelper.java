/*
 * Opens the ANR timestamp database: one anr_timestamps row per ANR, holding the comma-separated
 * SDKs that still have to report it.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TimestampDbHelper extends SQLiteOpenHelper {
    public TimestampDbHelper(Context context) {
        super(context, "anr_timestamps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE anr_timestamps (timestamp INTEGER, pending_sdks TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
