/*
 * Keeps per-recording metadata in a single SQLite table named recordings, whose columns are named
 * by the COLUMN_ constants. getInstance hands out one shared helper built with the fixed database
 * file name and version. Insert and update methods open a writable database, write a ContentValues
 * row and close the database again. Query methods return an open Cursor that the caller must
 * close, while getAllRecFileData reads every row into RecFileData objects and closes the cursor
 * and the database itself.
 */
package callrecorder.aes.com.callrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callrecorder.aes.com.callrecorder.model.RecFileData;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers that go through getInstance share one helper, while the public four-argument constructor
 * builds a separate helper with the file name and version its caller passes.
 */
public class RecordingDatabase extends SQLiteOpenHelper {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CALL_TYPE = "callType";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_DURATION_LOADED = "durationLoaded";
    public static final String COLUMN_NOTE = "note";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_SYNC_STATUS = "syncStatus";

    private static final String DB_NAME = "recording.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, which drops the table and its
     * rows.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "recordings";
    /**
     * SQLite fills id itself. syncStatus is declared TEXT but is written as an int, so SQLite
     * stores it as text and getInt converts it back when read.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PHONE + " TEXT, "
            + COLUMN_DATE + " TEXT, "
            + COLUMN_CALL_TYPE + " TEXT, "
            + COLUMN_DURATION + " TEXT, "
            + COLUMN_DURATION_LOADED + " INTEGER, "
            + COLUMN_NOTE + " TEXT, "
            + COLUMN_PATH + " TEXT, "
            + COLUMN_SYNC_STATUS + " TEXT);";
    private static RecordingDatabase instance;

    /**
     * The helper is built on the first call only, so later calls ignore their context argument.
     */
    public static RecordingDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new RecordingDatabase(context);
        }
        return instance;
    }

    private RecordingDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public RecordingDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row before the empty table is created again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long insertRecording(String phone, String date, String callType, String duration, int durationLoaded, String note, String path, int syncStatus) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PHONE, phone);
        contentValues.put(COLUMN_DATE, date);
        contentValues.put(COLUMN_CALL_TYPE, callType);
        contentValues.put(COLUMN_DURATION, duration);
        contentValues.put(COLUMN_DURATION_LOADED, durationLoaded);
        contentValues.put(COLUMN_NOTE, note);
        contentValues.put(COLUMN_PATH, path);
        contentValues.put(COLUMN_SYNC_STATUS, syncStatus);
        // insert returns the new row id, or -1 when the row could not be written.
        long id = db.insert(TABLE_NAME, null, contentValues);
        db.close();
        return id;
    }

    public Cursor queryAll() {

        SQLiteDatabase db = this.getReadableDatabase();
        // The returned cursor stays open and belongs to the caller, who must close it.
        return db.rawQuery("Select * from " + TABLE_NAME, null);
    }

    public List<RecFileData> getAllRecFileData() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("Select * from " + TABLE_NAME, null);
        List<RecFileData> list = new ArrayList<>();
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            RecFileData data = new RecFileData();
            // The columns map onto RecFileData fields: phone goes to phoneNumber, date to
            // timestamp and syncStatus to uploadStatus.
            data.setPhoneNumber(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_PHONE)));
            data.setTimestamp(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_DATE)));
            data.setCallType(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_CALL_TYPE)));
            data.setDuration(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_DURATION)));
            // Any nonzero durationLoaded column sets the flag.
            if(c.getInt(c.getColumnIndex(RecordingDatabase.COLUMN_DURATION_LOADED)) == 0) {
                data.setDurationLoaded(false);
            } else {
                data.setDurationLoaded(true);
            }
            data.setNote(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_NOTE)));
            data.setFilePath(c.getString(c.getColumnIndex(RecordingDatabase.COLUMN_PATH)));
            // The text held in syncStatus is converted by getInt, so a stored "1" reads back as 1.
            data.setUploadStatus(c.getInt(c.getColumnIndex(RecordingDatabase.COLUMN_SYNC_STATUS)));

            list.add(data);
            c.moveToNext();
        }
        // The cursor is closed before the database it reads from.
        c.close();
        db.close();

        return list;
    }

    /**
     * The id is put straight into the SQL text. This is possible only because it is an int.
     */
    public Cursor queryById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("Select * from " + TABLE_NAME + " where id = " + id, null);
    }

    public Cursor queryByPath(String path) {

        SQLiteDatabase db = this.getReadableDatabase();
        // The path is bound as a ? argument, so quotes in it need no escaping; String.valueOf
        // turns a null path into the text "null".
        return db.rawQuery("Select * from " + TABLE_NAME + " where path = ?", new String[]{String.valueOf(path)});
    }

    /**
     * This variant writes callType and duration as ints into TEXT columns. It returns false when
     * no row has the id.
     */
    public boolean updateRecording(int id, String phone, String date, int callType, int duration, int durationLoaded, String note, String path, int syncStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PHONE, phone);
        contentValues.put(COLUMN_DATE, date);
        contentValues.put(COLUMN_CALL_TYPE, callType);
        contentValues.put(COLUMN_DURATION, duration);
        contentValues.put(COLUMN_DURATION_LOADED, durationLoaded);
        contentValues.put(COLUMN_NOTE, note);
        contentValues.put(COLUMN_PATH, path);
        contentValues.put(COLUMN_SYNC_STATUS, syncStatus);
        // The row is matched by primary key, so rows is either 0 or 1.
        int rows = db.update(TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        db.close();
        return rows > 0;
    }

    public boolean updatePath(int id, String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PATH, path);
        // Only the path column changes; every other column of the row keeps its value.
        db.update(TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        db.close();
        return true;
    }

    public boolean updateDuration(int id, String duration) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DURATION, duration);
        db.update(TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        db.close();
        return true;
    }

    /**
     * Only the durationLoaded column is written, and getAllRecFileData later reads it back as a
     * boolean flag.
     */
    public boolean updateDurationLoaded(int id, int durationLoaded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DURATION_LOADED, durationLoaded);
        db.update(TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        db.close();
        return true;
    }

    public int deleteRecording(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, which is 1 for an existing id and 0 otherwise,
        // because id is the primary key.
        return db.delete(TABLE_NAME,
                "id = ? ",
                new String[]{Integer.toString(id)});
    }
}
