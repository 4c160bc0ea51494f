package callrecorder.aes.com.callrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.multimedia.acr.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launches through the launcher intent, so MainActivity gets the same intent as from the home
     * screen.
     */
    private MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work posted on the main looper so the screen is filled in before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherOpensHistoryAndFavouriteTabs() {
        TabLayout tabs = (TabLayout) start().findViewById(R.id.tabs);
        // Tab titles assume the default English strings.
        assertEquals(2, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourite", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void recordCallsSwitchStoresPreference() {
        MainActivity activity = start();
        // Reading with a default of false makes the check fail if the click wrote nothing.
        activity.findViewById(R.id.switch_record_calls).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_record_calls", false));
    }

    @Test
    public void deleteInSelectionModeReachesCallList() throws Exception {
        // The record exists before launch so the list loads it at start. The count of 1 assumes no
        // other records in storage.
        File record = TestRecords.callRecord(RuntimeEnvironment.getApplication(), "5551234", 5);
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());

        // A long click on row 0 enters selection mode, which shows the context action bar.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup contextBar = (ViewGroup) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        // The delete item sits in the bar's ActionMenuView, whose place among the bar's children
        // is not fixed, so it is searched for.
        for (int i = 0; i < contextBar.getChildCount(); i++) {
            if (contextBar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) contextBar.getChildAt(i)).getMenu().performIdentifierAction(R.id.action_delete, 0);
            }
        }
        // Delete asks first; only the positive button deletes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checks both the file on disk and the list row.
        assertFalse(record.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
