package callrecorder.aes.com.callrecorder;

import android.database.Cursor;

import callrecorder.aes.com.callrecorder.model.RecFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordingDatabaseTest {

    @Test
    public void columnsMapOntoRecFileDataThroughUpdatesAndDelete() {
        // rows.get(0) and get(1) below rely on getAllRecFileData keeping insertion order.
        RecordingDatabase db = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Arguments in order: phone, timestamp in ms, call type, duration, duration-loaded flag,
        // note, path, upload status.
        int first = (int) db.insertRecording("5550100", "1500000000000", "out", "0", 0, "call back", "/a.amr", 0);
        int second = (int) db.insertRecording("5550199", "1500000001000", "inc", "0", 0, "", "/b.amr", 0);
        db.updatePath(first, "/favorite/a.amr");
        db.updateDuration(first, "42");
        db.updateDurationLoaded(first, 1);
        // An int duration of 7 reads back as "7", and a flag of 0 reads back as false.
        db.updateRecording(second, "5550199", "1500000001000", 1, 7, 0, "later", "/b.amr", 1);

        List<RecFileData> rows = db.getAllRecFileData();
        RecFileData a = rows.get(0);
        assertEquals("5550100", a.getPhoneNumber());
        assertEquals("1500000000000", a.getTimestamp());
        assertEquals("out", a.callType);
        assertEquals("42", a.duration);
        assertTrue(a.durationLoaded);
        assertEquals("call back", a.getNote());
        assertEquals("/favorite/a.amr", a.getFilePath());
        assertEquals(0, a.getUploadStatus());
        RecFileData b = rows.get(1);
        assertEquals("7", b.duration);
        assertFalse(b.durationLoaded);
        assertEquals("later", b.getNote());
        assertEquals(1, b.getUploadStatus());

        // deleteRecording returns the number of rows removed.
        assertEquals(1, db.deleteRecording(first));
        assertEquals(1, db.getAllRecFileData().size());
    }

    @Test
    public void queryCursorsReadInsertedRows() {
        RecordingDatabase db = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertRecording("5550100", "1500000000000", "out", "0", 0, "", "/c.amr", 0);
        db.insertRecording("5550199", "1500000001000", "inc", "0", 0, "", "/d.amr", 0);

        // try-with-resources closes both cursors even when an assertion fails.
        try (Cursor all = db.queryAll(); Cursor one = db.queryByPath("/d.amr")) {
            // The last row of queryAll is expected to be the last one inserted.
            assertTrue(all.moveToLast());
            assertEquals("/d.amr", all.getString(all.getColumnIndex(RecordingDatabase.COLUMN_PATH)));
            assertTrue(one.moveToFirst());
            assertEquals("5550199", one.getString(one.getColumnIndex(RecordingDatabase.COLUMN_PHONE)));
            // queryByPath matches only that exact path.
            assertEquals(1, one.getCount());
        }
    }
}
