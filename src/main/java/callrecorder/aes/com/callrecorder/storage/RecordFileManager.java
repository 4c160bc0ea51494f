package callrecorder.aes.com.callrecorder.storage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.call.PhoneListener;
import callrecorder.aes.com.callrecorder.model.RecFileData;

import com.multimedia.acr.callrecorder.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates recording files under pref_path/callrecorder and records their info in
 * RecordPreferences. It also moves files into favorites and deletes them.
 */
public class RecordFileManager {

    private static final String TAG = RecordFileManager.class.getSimpleName();

    /**
     * Add a channel tag to filename to see which channel a file was recorded with.
     */
    public static final String CHANNEL_TAG = "chnl";

    /**
     * Name of app dir
     */
    public static final String APP_DIR_NAME = "callrecorder";
    public static final String FAVORITE_DIR_NAME = "favorite";
    public static final String VOICE_DIR_NAME = "voice";


    /**
     * Default dir for call record files
     */
    public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory() + "";

    /**
     * File to store record result.
     */
    private File recFile;

    /**
     * Application context
     */
    private Context context;

    /**
     * Constructor
     *
     * @param ctx Application context
     */
    public RecordFileManager(Context ctx) {
        context = ctx;
    }

    /**
     * Create voice recording file
     */
    public File createVoiceFile() {
        // Get preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = prefs.getString("pref_path", DEFAULT_PATH) +
                File.separator + APP_DIR_NAME;

        // Make sure the app directory exists and is writable
        File dir = new File(path);
        if (!dir.exists()) { // Not Exist
            try {
                // mkdir() reports failure through its return value, which is ignored here, so a
                // failed create does not return null.
                dir.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
        } else {
            if (!dir.canWrite()) {
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Make directory to store voice file
        path = path + File.separator + VOICE_DIR_NAME;

        dir = new File(path);
        if (!dir.exists()) { // Not Exist
            try {
                dir.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
        } else {
            if (!dir.canWrite()) {
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // create file have name format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileName = sdf.format(new Date());

        // Get extension
        String extension = "";
        // Maps a MediaRecorder output format to an extension. Any other value leaves the extension
        // empty, and then the file-type text in saveRecordInfo takes the last three characters of
        // the timestamp.
        switch (prefs.getInt("pref_audio_format", MediaRecorder.OutputFormat.THREE_GPP)) {
            case MediaRecorder.OutputFormat.THREE_GPP: /** 3gp format for MediaRecorder */
                extension = ".3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4: /** mp4 format for MediaRecorder */
                extension = ".mp4";
                break;
            case MediaRecorder.OutputFormat.AMR_NB: /** amr format for MediaRecorder */
                extension = ".amr";
                break;
        }


        File tempFile = null;
        try {
            String filePath = dir + File.separator + fileName + extension;
            // The timestamp name has one-second resolution, so two files in the same second get
            // the same path. In that case createNewFile does not replace the file.
            recFile = new File(filePath);
            recFile.createNewFile();
            tempFile = recFile;
            saveRecordInfo(recFile, "", false);
        } catch (IOException e) {
            Toast.makeText(context, "Unable to create temp file in " + dir, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Build the path of a new voice recording file
     */
    public String getVoiceFilePath() {
        // Get preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = prefs.getString("pref_path", DEFAULT_PATH) +
                File.separator + APP_DIR_NAME;

        // Make sure the app directory exists and is writable
        File dir = new File(path);
        if (!dir.exists()) { // Not Exist
            try {
                dir.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
        } else {
            if (!dir.canWrite()) {
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Make directory to store voice file
        path = path + File.separator + VOICE_DIR_NAME;

        dir = new File(path);
        if (!dir.exists()) { // Not Exist
            try {
                dir.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
        } else {
            if (!dir.canWrite()) {
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // create file have name format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileName = sdf.format(new Date());

        // Get extension
        String extension = "";
        switch (prefs.getInt("pref_audio_format", MediaRecorder.OutputFormat.THREE_GPP)) {
            case MediaRecorder.OutputFormat.THREE_GPP: /** 3gp format for MediaRecorder */
                extension = ".3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4: /** mp4 format for MediaRecorder */
                extension = ".mp4";
                break;
            case MediaRecorder.OutputFormat.AMR_NB: /** amr format for MediaRecorder */
                extension = ".amr";
                break;
        }


        String filePath = dir + File.separator + fileName + extension;
        recFile = new File(filePath);

        saveRecordInfo(recFile, "", false);
        Log.d(TAG, "getVoiceFilePath mRecFile = " + recFile);
        return filePath;
    }

    /**
     * Create record file
     *
     * @param phoneNumber name or phone number of caller
     * @param isIncoming  whether the call is incoming or outgoing
     */
    public File createRecFile(String phoneNumber, boolean isIncoming) {
        // Get preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = prefs.getString("pref_path", DEFAULT_PATH) +
                File.separator + APP_DIR_NAME;

        // Make sure the app directory exists and is writable
        File dir = new File(path);
        if (!dir.exists()) { // Not Exist
            try {
                dir.mkdir();
            }
            catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
        } else {
            if (!dir.canWrite()) {
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Make directory to store favorite file
        ensureFavoriteDir();

        // create file have name format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileName = sdf.format(new Date());
        // Add channel tag to the filename to see which channel was recorded
        fileName = fileName + "-" + CHANNEL_TAG + prefs.getInt("pref_audio_source", MediaRecorder.AudioSource.MIC) + "-";

        // Get extension
        String extension = "";
        switch (prefs.getInt("pref_audio_format", MediaRecorder.OutputFormat.THREE_GPP)) {
            case MediaRecorder.OutputFormat.THREE_GPP: /** 3gp format for MediaRecorder */
                extension = ".3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4: /** mp4 format for MediaRecorder */
                extension = ".mp4";
                break;
            case MediaRecorder.OutputFormat.AMR_NB: /** amr format for MediaRecorder */
                extension = ".amr";
                break;
        }

        File tempFile = null;
        try {
            // Note : setting dir, we have got filepath for recording.
            recFile = File.createTempFile(fileName, extension, dir);
            tempFile = recFile;
            // phoneNumber must not be null, because trim() is called on it.
            saveRecordInfo(recFile, phoneNumber.trim(), isIncoming);

            Log.d(TAG, "makeRecFile mRecFile = " + recFile);
        }
        catch (IOException e) {
            Toast.makeText(context, "Unable to create temp file in " + dir, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * auto create favorite directory
     */
    private void ensureFavoriteDir() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = prefs.getString("pref_path", DEFAULT_PATH) +
                File.separator + APP_DIR_NAME + File.separator + FAVORITE_DIR_NAME;

        // Create directory
        File dir = new File(path);
        if (!dir.exists()) {
            // Not existed
            try {
                dir.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to create the directory " + dir, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            if (!dir.canWrite())
                Toast.makeText(context, "Unable to write the directory " + dir, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finish the current record file and update its saved info
     */
    public RecFileData getRecFileData() {
        RecFileData recFileData = null;

        long nStopTime = System.currentTimeMillis();

        if (recFile != null && recFile.exists()) {
            if (recFile.length() == 0) { // If recFile length() is 0 byte, delete this.
                Log.e(TAG, "mRecFile.length() = " + recFile.length());
                deleteFile(recFile);
            } else { // Get record info for return
                recFileData = RecordPreferences.getInstance().getData(recFile.getAbsolutePath());
                if (recFileData == null) {
                    Log.e(TAG, "recFileData = " + recFileData);
                } else { // Update data
                    long nStartTime = Long.parseLong(recFileData.timestamp);
                    // For example, a start of 1000 ms and a stop of 61500 ms give 60 seconds,
                    // since the division truncates.
                    long nRecDuration = (nStopTime - nStartTime) / 1000;
                    recFileData.duration = nRecDuration + "";
                    recFileData.length = (int) recFile.length();
                    if (TextUtils.isEmpty(recFileData.phoneNumber))
                        recFileData.phoneNumber = PhoneListener.mIncomingNumber;
                    RecordPreferences.getInstance().saveData(recFileData, recFile.getAbsolutePath());
                }
            }
        } else {
            Log.e(TAG, "mRecFile = " + recFile);
        }
        return recFileData;
    }

    /**
     * Save record info per each record file name
     *
     * @param file      file for recording
     * @param phoneNum  phone number of contact
     * @param isIncoming type of record call (whether is incoming or outgoing)
     */
    private void saveRecordInfo(File file, String phoneNum, boolean isIncoming) {
        String fileName = file.getName();
        String filePath = file.getAbsolutePath();
        RecFileData data = new RecFileData();
        data.phoneNumber = phoneNum;
        // The start time in milliseconds is kept as text and parsed in getRecFileData.
        data.timestamp = Long.valueOf(System.currentTimeMillis()).toString();
        data.callType = isIncoming ? RecordPreferences.KEY_INCOMING : RecordPreferences.KEY_OUTGOING;
        // A duration of "0" marks the recording as unfinished. refreshRecordCount deletes such
        // files.
        data.duration = "0";
        data.durationText = "0";
        data.durationLoaded = false;
        data.file = file;
        data.note = "";
        data.fileName = fileName;
        data.cloudSynced = false;
        // The last three characters of the name, upper-cased, for example "MP4" from ".mp4". A
        // name shorter than 3 characters would throw.
        data.fileType = fileName.substring(fileName.length() - 3, fileName.length()).toUpperCase();

        // Save record info
        RecordPreferences.getInstance().saveData(data, filePath);
    }

    /**
     * Moves recordings into the favorite folder on a background thread while a progress dialog
     * that cannot be cancelled is shown.
     */
    public static class SaveFavoriteTask extends AsyncTask {

        private Context context;
        private ProgressDialog progressDialog;

        public SaveFavoriteTask(Context context) {
            this.context = context;

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.saving));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return moveToFavorites((RecFileData[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {

            finishProgress((Void) o);

        }

        protected Void moveToFavorites(RecFileData... params) {

            try {
                for (int i = 0; i < params.length; i++) {
                    RecFileData record = params[i];

                    String srcPath = record.getFilePath();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String path = prefs.getString("pref_path", DEFAULT_PATH) +
                            File.separator + APP_DIR_NAME + File.separator + FAVORITE_DIR_NAME;


                    // Keeps the source file name, including its leading "/", under the favorite
                    // folder.
                    String destPath = path + srcPath.substring(srcPath.lastIndexOf("/"));

                    // A file that cannot be moved stays where it is, with its record.
                    if (!moveFile(srcPath, destPath)) {
                        continue;
                    }
                    record.setFilePath(destPath);
                    RecordPreferences.getInstance().saveData(record, destPath);

                    String note = RecordPreferences.getInstance().getNote(srcPath);
                    // The note has to be copied before deleteFile removes the source keys.
                    RecordPreferences.getInstance().saveNote(note, destPath);

                    RecordFileManager.deleteFile(srcPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void finishProgress(Void aVoid) {
            super.onPostExecute(aVoid);


            progressDialog.dismiss();
        }
    }

    public interface UpdateItemListener {

        void onUpdateItemCompleted();
    }

    /**
     * Delete a file
     */
    public static void deleteFile(File file) {
        // The preference entries are removed even if the delete fails.
        file.delete();

        RecordPreferences.getInstance().removeData(file.getAbsolutePath());
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        file.delete();
        RecordPreferences.getInstance().removeData(file.getAbsolutePath());
    }

    private static boolean moveFile(String source, String dest) {
        File f = new File(source);
        return f.renameTo(new File(dest));
    }

    /**
     * format file size string
     *
     * @param size : file length
     * @return formatted file size
     */
    public static String formatSize(long size) {
        float bytesPerMegabyte = 1024.0f * 1024.0f;

        float sizeF = size / bytesPerMegabyte;

        String strSize;
        if (sizeF > 1.0f) {
            strSize = String.format("%.2f", sizeF) + "MB";
        } else {
            sizeF = size / 1024.0f;
            strSize = String.format("%.2f", sizeF) + "KB";
        }

        return strSize;
    }
}
