package callrecorder.aes.com.callrecorder.call;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.TestRecords;
import callrecorder.aes.com.callrecorder.model.RecFileData;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History and Favourite lists, their selection actions and search, and the record detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CallListTest {
    /**
     * Each test gets a new empty folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private Application mApp;
    private MainActivity mMain;
    private Intent mDetailIntent;

    @Before
    public void setUp() {
        // AsyncTask background work runs inline on the calling thread, so it has finished when
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        // Records go to the temp folder, so tests never see each other's files. commit() writes
        // before launch.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_path", mDir.getRoot().getPath()).commit();
    }

    /** Opens the app from the launcher. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /**
     * Runs everything posted on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The History (0) or Favourite (1) list. */
    private static ListView list(int tab) {
        // Both lists use the id R.id.listview, so each is looked up inside its own fragment's
        // view.
        CallFragment calls = CallFragment.getInstance();
        ListCallFragment fragment = tab == 0 ? calls.mHistoryFragment : calls.mFavoriteFragment;
        return (ListView) fragment.getView().findViewById(R.id.listview);
    }

    /**
     * Returns null when the bar has no ActionMenuView; the caller's next call then throws.
     */
    private Menu menu(int barId) {
        ViewGroup bar = (ViewGroup) mMain.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    /**
     * Clicks the positive button of the latest dialog and runs what it posts.
     */
    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Taps the first History row, as the user opens a record. */
    private RecordDetailActivity openDetail() {
        ListView history = list(0);
        // The row is made from the adapter instead of taken from the ListView, whose children may
        // not exist before layout.
        history.getAdapter().getView(0, null, history).findViewById(R.id.record_item).performClick();
        // The intent is kept so a test can answer the request with receiveResult.
        mDetailIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RecordDetailActivity.class, mDetailIntent).setup().get();
    }

    @Test
    public void savedSelectionMovesFileAndNoteUnderFavourite() throws Exception {
        File rec = TestRecords.callRecord(mApp, "5550100", 5);
        // The note is saved before the move, so it must follow the file into favorite.
        RecordPreferences.getInstance().saveNote("call back", rec.getAbsolutePath());
        mMain = launch();
        list(0).getOnItemLongClickListener().onItemLongClick(list(0), null, 0, 0);
        idle();
        // Save is in the context bar shown in selection mode and asks first.
        menu(android.support.v7.appcompat.R.id.action_context_bar).performIdentifierAction(R.id.action_save, 0);
        confirm();
        ((TabLayout) mMain.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();

        // The saved copy sits in a "favorite" folder beside the original: /d/a.amr becomes
        // /d/favorite/a.amr.
        File saved = new File(rec.getParent(), "favorite/" + rec.getName());
        assertFalse(rec.exists());
        assertTrue(saved.exists());
        // The note is now keyed by the new path.
        assertEquals("call back", RecordPreferences.getInstance().getNote(saved.getAbsolutePath()));
        assertEquals(0, list(0).getAdapter().getCount());
        assertEquals(1, list(1).getAdapter().getCount());
        assertEquals(saved.getAbsolutePath(), ((RecFileData) list(1).getAdapter().getItem(0)).getFilePath());
    }

    @Test
    public void searchFiltersByNumberAndCloseOrOtherTabRestores() throws Exception {
        TestRecords.callRecord(mApp, "5550100", 5);
        TestRecords.callRecord(mApp, "5550199", 5);
        mMain = launch();
        android.view.MenuItem search = menu(android.support.v7.appcompat.R.id.action_bar).findItem(R.id.action_search);
        SearchView query = (SearchView) MenuItemCompat.getActionView(search);
        MenuItemCompat.expandActionView(search);
        // "0199" is a part of 5550199 only, so one row remains.
        query.setQuery("0199", false);
        assertEquals(1, list(0).getAdapter().getCount());
        assertEquals("5550199", ((RecFileData) list(0).getAdapter().getItem(0)).getPhoneNumber());
        // Collapsing the search clears the filter, so both rows come back.
        MenuItemCompat.collapseActionView(search);
        assertEquals(2, list(0).getAdapter().getCount());

        // Leaving the tab mid-search and mid-selection leaves neither behind on it.
        MenuItemCompat.expandActionView(search);
        query.setQuery("0199", false);
        // Enters selection mode while the search is still open.
        list(0).getOnItemLongClickListener().onItemLongClick(list(0), null, 0, 0);
        ((TabLayout) mMain.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // Back to both rows and out of selection mode after switching tabs.
        assertEquals(2, list(0).getAdapter().getCount());
        assertFalse(CallFragment.getInstance().mHistoryFragment.mAdapter.isLongClickMode());
    }

    @Test
    public void noteSavedInDetailShowsWhenReopened() throws Exception {
        TestRecords.callRecord(mApp, "5550100", 5);
        mMain = launch();
        // The note's EditText is the first child of the custom view's first child; this depends on
        // the note dialog's layout nesting.
        openDetail().findViewById(R.id.note).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText("call back");
        confirm();

        // A second open reads the note back from storage, not from the first screen.
        TextView note = (TextView) openDetail().findViewById(R.id.note_msg);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("call back", note.getText().toString());
    }

    @Test
    public void saveInDetailMovesFileUnderFavourite() throws Exception {
        File rec = TestRecords.callRecord(mApp, "5550100", 5);
        mMain = launch();
        RecordDetailActivity detail = openDetail();
        detail.findViewById(R.id.save).performClick();
        confirm();
        // Save closes the detail screen.
        assertTrue(detail.isFinishing());
        ((TabLayout) mMain.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();

        File saved = new File(rec.getParent(), "favorite/" + rec.getName());
        assertTrue(saved.exists());
        assertEquals(1, list(1).getAdapter().getCount());
        assertEquals(saved.getAbsolutePath(), ((RecFileData) list(1).getAdapter().getItem(0)).getFilePath());
    }

    @Test
    public void saveWithoutFavouriteFolderKeepsTheRecording() throws Exception {
        File rec = TestRecords.callRecord(mApp, "5550100", 5);
        mMain = launch();
        // delete returns true only for an existing, empty folder. Removing it after launch makes
        // the move fail.
        assertTrue(new File(rec.getParent(), "favorite").delete());
        openDetail().findViewById(R.id.save).performClick();
        confirm();

        // A failed move keeps both the file and its record data.
        assertTrue(rec.exists());
        assertNotNull(RecordPreferences.getInstance().getData(rec.getAbsolutePath()));
    }

    @Test
    public void closedScreenLeavesNoListOnTheEventBus() throws Exception {
        // EventBus holds its subscribers, so a list left registered after destroy would still get
        // events.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListCallFragment history = CallFragment.getInstance().mHistoryFragment;
        assertTrue(EventBus.getDefault().isRegistered(history));
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(history));
    }

    @Test
    public void deleteInDetailRemovesFileAndRow() throws Exception {
        File rec = TestRecords.callRecord(mApp, "5550100", 5);
        mMain = launch();
        RecordDetailActivity detail = openDetail();
        detail.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(detail.isFinishing());
        // Passes the detail's result back so MainActivity refreshes the list.
        shadowOf(mMain).receiveResult(mDetailIntent, shadowOf(detail).getResultCode(), null);
        idle();

        assertFalse(rec.exists());
        assertEquals(0, list(0).getAdapter().getCount());
    }

    @Test
    public void cutEditorResultClosesDetailWithOk() throws Exception {
        TestRecords.callRecord(mApp, "5550100", 5);
        mMain = launch();
        RecordDetailActivity detail = openDetail();
        // Answers request code 122 with RESULT_OK as the cut editor would; the detail must then
        // finish with RESULT_OK.
        detail.onActivityResult(122, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }
}
