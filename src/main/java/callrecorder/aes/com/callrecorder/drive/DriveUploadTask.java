package callrecorder.aes.com.callrecorder.drive;

import android.content.Context;
import android.util.Log;

import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads records into a Drive folder once the GoogleApiClient is connected. Each uploaded record
 * is marked with upload status 1 and saved.
 */
public class DriveUploadTask extends GoogleApiTask<RecFileData, Void, Boolean> {
    private static final String logTag = DriveUploadTask.class.getSimpleName();

    /**
     * Told on the main thread when the upload is over.
     */
    public interface UploadListener {
        /**
         * @param isSuccess false when the client did not connect or a record failed to upload
         */
        void onUploadFinished(boolean isSuccess);
    }

    private final DriveFolder folder;
    private UploadListener listener;

    /**
     * @param folder the Drive folder the records go into
     */
    public DriveUploadTask(Context context, DriveFolder folder) {
        super(context);
        this.folder = folder;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Copies each record's file into the folder. A record that fails is left unmarked and the
     * others are still uploaded; with no records there is nothing to do and the task succeeds.
     */
    @Override
    protected Boolean doWork(RecFileData... records) {
        boolean success = true;
        for (RecFileData record : records) {
            File source = new File(record.getFilePath());
            try {
                copy(source, new File(folder.getFile(), source.getName()));
            } catch (IOException e) {
                Log.w(logTag, "upload failed: " + record.getFilePath(), e);
                success = false;
                continue;
            }
            record.setUploadStatus(1);
            RecordPreferences.getInstance().saveData(record, record.getFilePath());
        }
        return success;
    }

    /**
     * A null result means the client did not connect, which counts as a failure.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (listener != null) {
            listener.onUploadFinished(Boolean.TRUE.equals(success));
        }
    }

    private static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
