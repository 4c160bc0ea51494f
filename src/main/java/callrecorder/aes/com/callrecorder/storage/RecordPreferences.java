/*
 * Stores recording metadata in the app's default SharedPreferences, keyed by each file's absolute
 * path. saveData writes RecFileData.toString() under "rec_" plus the path, and getData rebuilds a
 * RecFileData from that string and then adds the note kept under "note_" plus the path.
 * refreshRecordCount scans every rec_ key, deletes unusable call recordings when no recording is
 * running, and stores the count of kept ones in pref_current_record. The context comes from
 * CallRecorderApp.getInstance(); saveData, getData and removeData return quietly when it is null,
 * while the other methods use it directly.
 */
package callrecorder.aes.com.callrecorder.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import callrecorder.aes.com.callrecorder.CallRecorderApp;
import callrecorder.aes.com.callrecorder.call.RecordService;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.voice.VoiceService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordPreferences {
    private static final String TAG = RecordPreferences.class.getSimpleName();

    private static RecordPreferences instance;

    /**
     * Getting instance
     * {@link RecordPreferences}
     */
    public static RecordPreferences getInstance() {
        // Created on first use; the object keeps no fields, because all data lives in
        // SharedPreferences.
        if (instance == null)
            instance = new RecordPreferences();
        return instance;
    }

    /**
     * Keys used in preferences.
     */
    public static final String REC_KEY_PREFIX = "rec_";
    /**
     * Notes live under their own key, so saveData, which writes only the rec_ key, leaves an
     * existing note untouched.
     */
    public static final String NOTE_KEY_PREFIX = "note_";
    /**
     * These values become RecFileData.callType, picked from the isIncoming flag when a record is
     * first saved.
     */
    public static final String KEY_INCOMING = "inc";
    public static final String KEY_OUTGOING = "out";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_CALL_TYPE = "call_type";

    /**
     * Save record info into preference
     *
     * @param recFile  record file info
     * @param filePath path of file for key in preference
     */
    public void saveData(RecFileData recFile, String filePath) {
        Log.d(TAG, "setData recFile = " + recFile);
        if (recFile == null)
            return;
        Context context = CallRecorderApp.getInstance();
        // Without an application context nothing is written.
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // getData later feeds this string back to the RecFileData(String) constructor.
        String chunk = recFile.toString();
        prefsEditor.putString(REC_KEY_PREFIX + filePath, chunk);

        // commit writes synchronously, so a getData call right after it sees the new value.
        prefsEditor.commit();
    }

    /**
     * Save note into preference
     *
     * @param note     note for call
     * @param filePath path of file for key in preference
     */
    public void saveNote(String note, String filePath) {
        Context context = CallRecorderApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // By the SharedPreferences contract a null note removes the key instead of storing a
        // value.
        prefsEditor.putString(NOTE_KEY_PREFIX + filePath, note);

        prefsEditor.commit();
    }

    /**
     * Get record info of file
     */
    public RecFileData getData(String filePath) {
        RecFileData recFile = null;
        Context context = CallRecorderApp.getInstance();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing key yields the empty default, which splits into one field, so getData
            // returns null.
            String chunk = prefs.getString(REC_KEY_PREFIX + filePath, "");

            Log.d(TAG, "getData data = " + chunk);
            // At least eight ';'-separated fields are needed; for example "a;b;c;d;e;f;g;h" gives
            // 8 and passes. split drops trailing empty fields, so empty values at the end lower
            // the count.
            if (chunk.split("\\;").length > 7) {
                recFile = new RecFileData(chunk);
                String note = prefs.getString(NOTE_KEY_PREFIX + filePath, "");
                // The note is kept under its own key.
                recFile.setNote(note);
                // The path comes from the argument, not from the stored string.
                recFile.setFilePath(filePath);
            }


        }
        return recFile;
    }

    /**
     * Get note
     */
    public String getNote(String filePath) {
        Context context = CallRecorderApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(NOTE_KEY_PREFIX + filePath, "");
    }

    /**
     * Refresh record file count. If record file has no contact info and it doesn't recording now, this method will delete it.
     */
    public void refreshRecordCount() {
        Context context = CallRecorderApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allPrefs = prefs.getAll();
        List<RecFileData> validRecords = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            if (entry.getKey().startsWith(REC_KEY_PREFIX)) {
                // Takes the text after the last '/' of the key, which is the file name.
                String name = entry.getKey().substring(entry.getKey().lastIndexOf("/") + 1);

                // Only names with CHANNEL_TAG are handled; createRecFile adds the tag and
                // createVoiceFile does not, so voice files are skipped.
                if (name.contains(RecordFileManager.CHANNEL_TAG)) {
                    String filePath = entry.getKey().substring(REC_KEY_PREFIX.length());

                    // Deletion and counting apply only to files still present on disk.
                    if (new File(filePath).exists()) {
                        String favoriteDirTag = RecordFileManager.FAVORITE_DIR_NAME + File.separator + name;
                        final RecFileData recFileData = getInstance().getData(filePath);
                        if (recFileData != null) {

                            // A file whose path contains "favorite/" plus its own name sits in the
                            // favorite dir; it is neither counted nor deleted.
                            if (!filePath.contains(favoriteDirTag)) {
                                // The duration in seconds (see getRecFileData); Long.parseLong
                                // throws if that value is not numeric.
                                if (Long.parseLong(recFileData.duration) != 0 && !TextUtils.isEmpty(recFileData.phoneNumber)) {
                                    validRecords.add(recFileData);
                                } else {
                                    // The delete runs on its own thread and checks isRecording
                                    // again when the thread runs.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isRecording())
                                                RecordFileManager.deleteFile(new File(recFileData.getFilePath()));
                                        }
                                    }).start();
                                }
                            }
                        }
                    } else if (!isRecording()) {
                        getInstance().removeData(filePath);
                    }
                }
            }
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stores how many records had a nonzero duration and a phone number, excluding those in
        // the favorite dir.
        prefsEditor.putInt("pref_current_record", validRecords.size());

        prefsEditor.commit();
    }

    /**
     * Remove record info into preference
     * <p/>
     * param filePath path of file for key in preference
     */
    public void removeData(String filePath) {

        Context context = CallRecorderApp.getInstance();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(REC_KEY_PREFIX + filePath);
            // Both keys go, so a later file at the same path starts without the old note.
            prefsEditor.remove(NOTE_KEY_PREFIX + filePath);
            prefsEditor.commit();

        }
    }

    /**
     * Load contact name and id for the phone number of the record
     */
    public RecFileData loadContactInfo(RecFileData recFileData) {

        // Looks the phone number up in the contacts. The display name goes into contactName and the
        // contact id into contactId.
        if (recFileData != null && recFileData.phoneNumber != null && recFileData.phoneNumber.length() != 0) {
            // Only the display name and contact id are requested from the phone lookup.
            String[] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // The number is URI-encoded, so characters such as '+' or '#' survive as one path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(recFileData.phoneNumber));
            Cursor cursor = CallRecorderApp.getInstance().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // When several contacts match, only the first row is used; with no match both
                // fields keep their previous values.
                if (cursor.moveToFirst()) {
                    recFileData.contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    recFileData.contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }
        }

        return recFileData;
    }

    public static boolean isRecording() {
        // True while either the call recording service or the voice service flags itself as
        // active.
        return RecordService.mIsRecording || VoiceService.mIsServiceRunning;
    }
}
