/*
 * Runnable with three modes selected by kind. Kinds 0 and 1 mark one SDK as done for a stored ANR
 * or crash timestamp: they read the comma-separated pending_sdks for that timestamp, drop every
 * entry equal to the SDK, write the rest back and, when none remain, ask the recorder in the
 * callback to delete its file for that timestamp. Kind 2 hands a responder, key pair, timestamp
 * and key event to KeyEmbedderResponder's static b method. Fields are typed Object and cast in run
 * according to kind.
 */
package app.storage;

import app.gameutil.CommonUtils;
import app.util.RecorderHolder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.KeyEvent;

import com.varbto.utils.anr.LoggingAnrRecorder;
import com.varbto.utils.crash.LoggingCrashRecorder;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;

import java.util.ArrayList;
import java.util.Iterator;

public final class TimestampRemovalTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long timestamp;
    public final Object sdk;
    public final Object callback;

    /**
     * kind must be 0 or 1 here: 0 expects a TimestampDbHelper owner and a RecorderHolder callback
     * holding a LoggingAnrRecorder, and 1 expects a CrashTimestampDbHelper owner and, if non-null,
     * a holder with a LoggingCrashRecorder.
     */
    public TimestampRemovalTask(SQLiteOpenHelper helper, long timestamp, String sdk, Object callback, int kind) {
        this.kind = kind;
        this.owner = helper;
        this.timestamp = timestamp;
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                TimestampDbHelper helper = (TimestampDbHelper) this.owner;
                long ts = this.timestamp;
                String sdk = (String) this.sdk;
                SQLiteDatabase db = helper.getWritableDatabase();
                // The read and the rewrite share one transaction, so they commit together or not
                // at all.
                db.beginTransaction();
                try {
                    Cursor cursor = db.rawQuery("SELECT pending_sdks FROM anr_timestamps WHERE timestamp=?", new String[]{String.valueOf(ts)});
                    String pendingSdks = null;
                    if (cursor.moveToFirst()) {
                        pendingSdks = cursor.getString(0);
                    }
                    cursor.close();
                    // No row or an empty list leaves the table untouched; the transaction is still
                    // marked successful, so endTransaction commits instead of rolling back.
                    if (pendingSdks != null && !pendingSdks.isEmpty()) {
                        ArrayList<String> remaining = new ArrayList<>();
                        for (String s : pendingSdks.split(",")) {
                            // Every occurrence of sdk is removed. Example: pending "a,b,c" with
                            // sdk "b" leaves [a, c], written back as "a,c"; with pending "b" the
                            // result is an empty string.
                            if (!s.equals(sdk)) remaining.add(s);
                        }

                        ContentValues sdks = new ContentValues();
                        StringBuilder b = new StringBuilder();
                        Iterator<String> it = remaining.iterator();
                        if (it.hasNext()) {
                            b.append(it.next());
                            while (it.hasNext()) b.append(",").append(it.next());
                        }
                        sdks.put("pending_sdks", b.toString());
                        db.update("anr_timestamps", sdks, "timestamp=?", new String[]{String.valueOf(ts)});
                        db.setTransactionSuccessful();

                        // The delete callback runs inside the transaction, before endTransaction
                        // in finally commits it.
                        if (remaining.isEmpty()) {
                            RecorderHolder holder = (RecorderHolder) this.callback;
                            if (CommonUtils.enabled)
                                Log.d("AnrTimestampDbHelper", "All SDKs reported, triggering file delete callback");
                            ((LoggingAnrRecorder) holder.recorder).deleteFile(ts);
                        }
                    } else {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    // finally guarantees endTransaction, which rolls back if an exception skipped
                    // setTransactionSuccessful.
                    db.endTransaction();
                }
                return;
            case 1:
                CrashTimestampDbHelper crashHelper = (CrashTimestampDbHelper) this.owner;
                // The crash branch uses no transaction: it reads through a readable database, then
                // writes through a separately fetched writable one.
                SQLiteDatabase crashDb = crashHelper.getReadableDatabase();
                long crashTs = this.timestamp;
                Cursor crashCursor = crashDb.rawQuery("SELECT pending_sdks FROM crash_timestamps WHERE timestamp=?", new String[]{String.valueOf(crashTs)});
                String crashPendingSdks = null;
                if (crashCursor.moveToFirst()) {
                    crashPendingSdks = crashCursor.getString(0);
                }
                crashCursor.close();
                if (crashPendingSdks != null && !crashPendingSdks.isEmpty()) {
                    ArrayList<String> crashRemaining = new ArrayList<>();
                    for (String s : crashPendingSdks.split(",")) {
                        if (!s.equals(this.sdk)) crashRemaining.add(s);
                    }

                    SQLiteDatabase crashWrite = crashHelper.getWritableDatabase();
                    ContentValues crashUpdate = new ContentValues();
                    StringBuilder crashSdks = new StringBuilder();
                    Iterator<String> it = crashRemaining.iterator();
                    if (it.hasNext()) {
                        crashSdks.append(it.next());
                        while (it.hasNext()) crashSdks.append(",").append(it.next());
                    }
                    crashUpdate.put("pending_sdks", crashSdks.toString());
                    crashWrite.update("crash_timestamps", crashUpdate, "timestamp=?", new String[]{String.valueOf(crashTs)});
                    // Unlike kind 0, a null callback is allowed here and simply skips the file
                    // delete.
                    if (crashRemaining.isEmpty() && this.callback != null) {
                        RecorderHolder crashHolder = (RecorderHolder) this.callback;
                        if (CommonUtils.enabled)
                            Log.d("CrashTimestampDbHelper", "All Crash SDKs reported, triggering file delete callback");
                        ((LoggingCrashRecorder) crashHolder.recorder).deleteFile(crashTs);
                    }
                }
                return;
            default:
                // Kind 2 only delegates; its fields were set by the second constructor.
                KeyEmbedderResponder.b((KeyEmbedderResponder) this.owner, (KeyboardMap.KeyPair) this.sdk, this.timestamp, (KeyEvent) this.callback);
                return;
        }
    }

    /**
     * Sets kind 2 and stores the key pair and the event in the sdk and callback fields.
     */
    public TimestampRemovalTask(KeyEmbedderResponder responder, KeyboardMap.KeyPair pair, long timestamp, KeyEvent event) {
        this.kind = 2;
        this.owner = responder;
        this.sdk = pair;
        this.timestamp = timestamp;
        this.callback = event;
    }
}
