package callrecorder.aes.com.callrecorder.voice;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.TestRecords;
import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.widget.MyWidgetProvider;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.multimedia.acr.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice recorder and the voice list, driven through MainActivity's voice screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // AsyncTasks run inline, so a looper idle completes list loading.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work on the service's own thread. The main looper is left alone: with the clock
     * stopped, the blink of the paused time text would never end.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // This waits at most 500 rounds of 20 ms, about 10 s.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** Opens MainActivity with the intent, then shows the given tab of the voice screen. */
    private ListView open(Intent intent, int tab) {
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        idle();
        return (ListView) mActivity.findViewById(R.id.list_voice);
    }

    private ListView voiceList() {
        // Tab 1 of the voice screen is the list.
        return open(new Intent(mApp, MainActivity.class).putExtra("VOICE_RECORDER", true), 1);
    }

    /** A finished voice record of 5 s made at the time its name gives, as VoiceService leaves it. */
    private static File voiceRecord(String time) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "callrecorder/voice");
        dir.mkdirs();
        File file = new File(dir, time + ".3gpp");
        copySegment(file);
        RecFileData data = new RecFileData();
        // The timestamp is milliseconds since the epoch, as a string. It is parsed from the name
        // in the default time zone.
        data.timestamp = "" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").parse(time).getTime();
        // The duration is in seconds, so "5" is shown as 00:00:05.
        data.duration = "5";
        RecordPreferences.getInstance().saveData(data, file.getAbsolutePath());
        return file;
    }

    /** Writes a short 3gp recording into the file, as the microphone would. */
    private static void copySegment(File file) throws Exception {
        try (InputStream in = VoiceTest.class.getResourceAsStream("segment.3gp");
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private File segment() {
        // This takes the first match only. If there were several segment files, listFiles gives no
        // defined order.
        return mApp.getCacheDir().listFiles((dir, name) -> name.startsWith("segment"))[0];
    }

    private static int samples(File file) throws Exception {
        // The first track's sample count measures how much audio a file holds.
        return MovieCreator.build(file.getAbsolutePath()).getTracks().get(0).getSamples().size();
    }

    private View row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The row loads its details in the background, and idling applies them.
        idle();
        return row;
    }

    private static AlertDialog more(View row, int option) {
        row.findViewById(R.id.more).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void rename(View row, String name) {
        AlertDialog dialog = more(row, R.id.option_rename);
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0))
                .setText(name);
        ok(dialog);
    }

    private void selectionAction(int id) {
        ViewGroup bar = (ViewGroup) mActivity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        // The selection actions live in the ActionMenuView inside the context bar.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordPauseResumeStopSavesBothSegmentsInOneListedRecord() throws Exception {
        // The widget's PendingIntent for MainActivity exists before the notification's is made.
        shadowOf(AppWidgetManager.getInstance(mApp))
                .createWidget(MyWidgetProvider.class, R.layout.appwidget_provider_layout);
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        open(launch, 0);
        shadowOf(mActivity).clickMenuItem(R.id.action_voice_recorder);
        idle();
        View playPause = mActivity.findViewById(R.id.play_pause);
        playPause.performClick();
        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class,
                shadowOf(mActivity).getNextStartedService()).create().startCommand(0, 1);
        // PAUSE_RECORD is sent through this handler below, so the handler must exist first.
        waitFor(() -> VoiceService.mMyServiceHandler != null);
        idle();
        // The segment is overwritten with real 3gp data so that the merge has samples to join.
        copySegment(segment());
        int segmentSamples = samples(segment());
        Thread.sleep(1000);

        // Paused, the time stands still, and play resumes. Frames wait for the clock, so the
        // blink of the time text lets the main looper rest between them.
        ShadowChoreographer.setPaused(true);
        Callable<Boolean> recording = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The button shows the save drawable only while recording.
            return shadowOf(((ImageView) playPause).getDrawable()).getCreatedFromResId() == R.drawable.save;
        };
        VoiceService.mMyServiceHandler.sendEmptyMessage(RecordFragment.PAUSE_RECORD);
        // The pause is handled on the service's thread, so the test waits until the button leaves
        // the recording state.
        waitFor(() -> !recording.call());
        String paused = text(R.id.runtime);
        // Over a second passes while paused, and the runtime text must not move.
        Thread.sleep(1100);
        // One more step lets any pending tick apply before the texts are compared.
        recording.call();
        assertEquals(paused, text(R.id.runtime));
        playPause.performClick();
        waitFor(recording);
        ShadowChoreographer.setPaused(false);
        recording.call();
        // After resuming, the service writes to a new segment file, which is filled here as well.
        copySegment(segment());
        playPause.performClick();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(mApp.getString(R.string.record_file_saved), ShadowToast.getTextOfLatestToast());

        // The notification is read before destroy, while the shadow still holds it.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.destroy();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("VOICE_RECORDER", false));
        ListView list = open(tap, 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 files", text(R.id.number_file));
        File saved = new File(((RecFileData) list.getAdapter().getItem(0)).getFilePath());
        // Two equal segments are joined, so the saved record has exactly twice the samples.
        assertEquals(2 * segmentSamples, samples(saved));
        Fragment voiceList = VoiceFragment.getInstance().getChildFragmentManager().getFragments().get(1);
        // The list fragment is registered while shown and must unregister once the call recorder
        // screen replaces it.
        assertTrue(EventBus.getDefault().isRegistered(voiceList));
        shadowOf(mActivity).clickMenuItem(R.id.action_call_recorder);
        idle();
        assertNull(mActivity.findViewById(R.id.list_voice));
        assertFalse(EventBus.getDefault().isRegistered(voiceList));
    }

    @Test
    public void listShowsVoiceFilesWithOneDateHeaderPerDayAndDuration() throws Exception {
        // This call record must not be counted among the voice files.
        TestRecords.callRecord(mApp, "5551234", 5);
        voiceRecord("2024_05_01_09_00_00");
        voiceRecord("2024_05_01_18_00_00");
        voiceRecord("2024_05_03_10_00_00");
        ListView list = voiceList();

        assertEquals("3 files", text(R.id.number_file));
        // Rows run newest first: 05_03, then 05_01 18:00, then 05_01 09:00. Only the first row of
        // each day shows a date header.
        int[] headers = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(headers[i], row(list, i).findViewById(R.id.tv_datetime).getVisibility());
        }
        View first = row(list, 0);
        assertTrue(((TextView) first.findViewById(R.id.tv_datetime)).getText().toString().startsWith("2024.05.03"));
        assertEquals("00:00:05", ((TextView) first.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void renameKeepsExtensionAndRefusesAnExistingName() throws Exception {
        File early = voiceRecord("2024_05_01_09_00_00");
        File late = voiceRecord("2024_05_01_18_00_00");
        ListView list = voiceList();

        // Row 1 is the earlier file. Taking the later file's name is refused, and both files stay.
        rename(row(list, 1), "2024_05_01_18_00_00");
        assertEquals(mApp.getString(R.string.filename_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(early.exists() && late.exists());
        // A name containing a slash leaves the file where it is.
        rename(row(list, 1), "a/b");
        assertTrue(early.exists());

        // The ".3gpp" extension is kept even though the typed name has none.
        rename(row(list, 1), "memo");
        assertFalse(early.exists());
        assertTrue(new File(early.getParent(), "memo.3gpp").exists());
        assertEquals("memo.3gpp", ((TextView) row(list, 0).findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void deleteFromMoreDialogRemovesFileAndRow() throws Exception {
        File file = voiceRecord("2024_05_01_09_00_00");
        ListView list = voiceList();

        ok(more(row(list, 0), R.id.option_delete));
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void selectionSharesAndDeletesTheChosenRecords() throws Exception {
        File early = voiceRecord("2024_05_01_09_00_00");
        File late = voiceRecord("2024_05_01_18_00_00");
        ListView list = voiceList();

        // A long press starts the selection with row 0, and the click below adds row 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        row(list, 1).findViewById(R.id.record_item).performClick();
        idle();
        selectionAction(R.id.action_share);
        // The share intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        selectionAction(R.id.action_delete);
        // Deleting asks for confirmation first.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(early.exists() || late.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByFileNameAndCloseRestoresTheList() throws Exception {
        voiceRecord("2024_05_01_09_00_00");
        voiceRecord("2024_05_01_18_00_00");
        ListView list = voiceList();

        MenuItem search = ((Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("18_00", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 files", text(R.id.number_file));

        MenuItemCompat.collapseActionView(search);
        // Collapsing the search view restores the full list.
        assertEquals(2, list.getAdapter().getCount());
    }
}
