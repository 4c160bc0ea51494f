package callrecorder.aes.com.ringdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.TestRecords;
import callrecorder.aes.com.callrecorder.call.RecordDetailActivity;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.multimedia.acr.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times, about 5 s of sleeps, running the main looper each round so work that
     * background threads post there gets done; fails if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * A press, a move by dx and a release at one height, so the marker sees a purely horizontal
     * drag.
     */
    private static void drag(MarkerView marker, float dx) {
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    /** Opens the editor as its caller asked, drags the markers to 1/5 and 3/5 of the file, saves. */
    private static Activity cutFromFifthToThreeFifths(Intent intent) throws Exception {
        final Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View track = editor.findViewById(R.id.track);
        // The markers travel over the track's width less its padding, so drags are measured as
        // fractions of that span.
        float span = track.getWidth() - track.getPaddingLeft() - track.getPaddingRight();
        // A zero span would mean the track was never laid out, and the drags would go nowhere.
        assertTrue(span > 0);
        drag((MarkerView) editor.findViewById(R.id.start_marker), span / 5);
        // The end marker starts at the end, so two fifths back leaves it at 3/5.
        drag((MarkerView) editor.findViewById(R.id.end_marker), -span * 2 / 5);
        editor.findViewById(R.id.save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return editor;
    }

    /**
     * The first file in the same folder with "_cut" in its name, or null; listFiles has no set
     * order, so with several cuts the one returned is not fixed.
     */
    private static File cutBeside(File file) {
        for (File f : file.getParentFile().listFiles()) {
            if (f.getName().contains("_cut")) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void cutOfCallRecordShowsInHistoryAfterResult() throws Exception {
        File call = TestRecords.callRecord(mContext, "5551234", 5);
        // The record's file is overwritten with the five.3gp resource; the checks below take it to
        // last 5 s.
        try (InputStream in = getClass().getResourceAsStream("five.3gp")) {
            Files.copy(in, call.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.record_item).performClick();
        IntentForResult detailIntent = shadowOf(main).getNextStartedActivityForResult();
        Activity detail = Robolectric.buildActivity(RecordDetailActivity.class, detailIntent.intent).setup().get();
        detail.findViewById(R.id.cut).performClick();
        IntentForResult editIntent = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(122, editIntent.requestCode);

        cutFromFifthToThreeFifths(editIntent.intent);
        File cut = cutBeside(call);
        assertTrue(cut.getName().contains("chnl"));
        long ms = 0;
        // Keeps the last track's length in ms: for example 16000 units at a timescale of 8000 give
        // 16000 * 1000 / 8000 = 2000.
        for (Track track : MovieCreator.build(cut.getAbsolutePath()).getTracks()) {
            ms = track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
        }
        // (3/5 - 1/5) of 5000 ms is 2000 ms, allowed 150 ms either way.
        assertEquals(2000, ms, 150);
        RecFileData record = RecordPreferences.getInstance().getData(cut.getAbsolutePath());
        // The stored duration is in whole seconds, as text.
        assertEquals("2", record.duration);
        assertEquals("5551234", record.phoneNumber);

        // The detail screen passes the editor's OK on to the list it was opened from.
        shadowOf(detail).receiveResult(editIntent.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(detailIntent.intent, Activity.RESULT_OK, null);
        // The list then holds the original record and its cut.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
    }

    @Test
    public void amrCutKeepsHeaderAndWholeFramesInRange() throws Exception {
        // 250 frames (5 s), modes 7 (32 bytes) and 0 (13 bytes) by turns, each holding its index.
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        // Raw AMR starts with this 6-byte header, and frames follow it directly.
        amr.write("#!AMR\n".getBytes("US-ASCII"));
        for (int i = 0; i < 250; i++) {
            // A mode 7 frame takes 32 bytes and a mode 0 frame 13, header byte included; each
            // lasts 20 ms, so 250 frames are 5 s.
            byte[] frame = new byte[i % 2 == 0 ? 32 : 13];
            // The header byte holds the mode in bits 3 to 6 and sets bit 2: 7 << 3 | 4 is 0x3C,
            // and mode 0 gives 0x04.
            frame[0] = (byte) (i % 2 == 0 ? 7 << 3 | 4 : 4);
            // The second byte holds the frame's index; 0 to 249 fits an unsigned byte.
            frame[1] = (byte) i;
            amr.write(frame);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "memo.amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            amr.writeTo(out);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RingdroidEditActivity.startEdit(host, file);
        cutFromFifthToThreeFifths(shadowOf(host).getNextStartedActivity());

        byte[] cut = Files.readAllBytes(cutBeside(file).toPath());
        assertArrayEquals("#!AMR\n".getBytes("US-ASCII"), Arrays.copyOf(cut, 6));
        // Byte 6 is the first frame's header, byte 7 its index.
        int first = cut[7] & 0xFF;
        int index = first;
        // Walks frames by the size their index implies; each must hold the next index, so no frame
        // is lost or cut short, and the last must end exactly at the file's end.
        for (int pos = 6; pos < cut.length; index++) {
            assertEquals(index & 0xFF, cut[pos + 1] & 0xFF);
            pos += index % 2 == 0 ? 32 : 13;
            assertTrue(pos <= cut.length);
        }
        // 1/5 of 250 frames is 50 and 3/5 is 150; index ends one past the last kept frame, so
        // about 100 frames (2 s) are kept, give or take 2 frames.
        assertEquals(50, first, 2);
        assertEquals(150, index, 2);
    }

    @Test
    public void unreadableFileSavesNothing() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "broken.3gpp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a recording at all".getBytes("US-ASCII"));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RingdroidEditActivity.startEdit(host, file);
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // The editor gives up during setup, with a toast, instead of showing the file.
        assertTrue(editor.isFinishing());
        assertEquals(mContext.getString(R.string.cut_unreadable), ShadowToast.getTextOfLatestToast());
        assertNull(cutBeside(file));
        // No preference key holding "rec_" may appear, so no record was stored for a cut.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getAll().keySet().toString().contains("rec_"));
    }
}
