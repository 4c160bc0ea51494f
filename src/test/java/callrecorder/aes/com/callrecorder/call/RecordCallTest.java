package callrecorder.aes.com.callrecorder.call;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.multimedia.acr.callrecorder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A call from the phone's broadcasts through RecordService to the History list. */
@RunWith(RobolectricTestRunner.class)
public class RecordCallTest {
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so one looper idle finishes their work
        // before the assertions read the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit() rather than apply(), so both settings are stored before any receiver reads
        // them. Recordings go under the temporary folder, so each test starts with no files.
        mPrefs.edit().putBoolean("pref_record_calls", true)
                .putString("pref_path", mDir.getRoot().getPath()).commit();
    }

    /** Dials number, talks a second while sound reaches the recording, hangs up; the new file or null. */
    private File call(String number) throws Exception {
        File dir = new File(mDir.getRoot(), "callrecorder");
        // These are the names that existed before this call. Any file that appears after the
        // service starts is this call's recording.
        List<String> before = dir.exists() ? Arrays.asList(dir.list()) : Arrays.<String>asList();
        mApp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        CallListTest.idle();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        // The number is left empty here. The number the service gets must come from the earlier
        // NEW_OUTGOING_CALL broadcast, and the next assert checks that it does.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(number, start.getStringExtra("phone_number"));
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1);
        File recording = null;
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
            if (f.isFile() && !before.contains(f.getName())) {
                recording = f;
                try (FileOutputStream out = new FileOutputStream(f)) {
                    // 2048 zero bytes stand in for sound reaching the recording, so the file is
                    // not empty.
                    out.write(new byte[2048]);
                }
            }
        }
        // This is a little over one second, so the call lasts at least one whole second.
        Thread.sleep(1100);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Going idle must make the app itself stop RecordService.
        assertEquals(RecordService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        return recording;
    }

    @Test
    public void outgoingCallEndsAsOneHistoryRow() throws Exception {
        File recording = call("5550100");
        // A duration of 65000 ms is 65 s, which the row must show as 00:01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));

        ListView list = (ListView) CallListTest.launch().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // getView fills in the duration from an AsyncTask, so the looper must idle before the text
        // is read.
        CallListTest.idle();
        assertEquals("5550100", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("00:01:05", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void nextCallWithoutNumberIsNotLabelledWithTheLastOne() throws Exception {
        call("5550100");
        // A second off-hook with no outgoing broadcast before it must not start the service again
        // with the previous number.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void fullHistoryRecordsNothingAndLeavesTheLastRecord() throws Exception {
        String path = call("5550100").getAbsolutePath();
        String duration = RecordPreferences.getInstance().getData(path).duration;
        // With one record already kept, a history size of 1 is full.
        mPrefs.edit().putInt("pref_history_size", 1).commit();

        // call() returns null when no new file appears, meaning nothing was recorded.
        assertNull(call("5550101"));
        // The existing record's data must stay as it was.
        assertEquals(duration, RecordPreferences.getInstance().getData(path).duration);
    }

    @Test
    public void contactsModeRecordsNoUnknownNumber() throws Exception {
        mPrefs.edit().putInt("pref_default_mode", 2).commit();
        assertNull(call("5550100"));
    }
}
