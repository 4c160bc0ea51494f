package callrecorder.aes.com.callrecorder;

import android.content.Context;

import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes call records the way RecordService does: the file through RecordFileManager, some bytes as
 * the recorder would write, then the record finished as if the call had lasted the given seconds.
 */
public class TestRecords {

    public static File callRecord(Context context, String number, int seconds) throws IOException {
        RecordFileManager manager = new RecordFileManager(context);
        File file = manager.createRecFile(number, false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 512 zero bytes, so the file is not empty.
            out.write(new byte[512]);
        }
        // Reads the record that createRecFile made for this path.
        RecFileData data = RecordPreferences.getInstance().getData(file.getAbsolutePath());
        // Moves the start back by the given seconds: 5 gives now minus 5000 ms. The 1000L keeps
        // the product a long, so large values can't overflow an int.
        data.timestamp = String.valueOf(System.currentTimeMillis() - seconds * 1000L);
        RecordPreferences.getInstance().saveData(data, file.getAbsolutePath());
        // The returned list is dropped; only the call's effect on the stored record is wanted.
        manager.getRecFileData();
        return file;
    }
}
