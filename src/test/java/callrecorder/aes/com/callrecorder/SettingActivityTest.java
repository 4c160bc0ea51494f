package callrecorder.aes.com.callrecorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.multimedia.acr.callrecorder.R;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import callrecorder.aes.com.callrecorder.storage.RecordFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own SettingActivity.
     */
    private SettingActivity mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

    /** Opens an option's dialog, checks one of its radios and returns the option's label. */
    private String choose(int optionId, int radioId, int labelId) {
        // Picking a radio both stores the choice and closes the dialog; there is no OK button.
        mActivity.findViewById(optionId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radioId).performClick();
        assertFalse(dialog.isShowing());
        // The label is read after the dialog closes, to check that the screen updated as well as
        // the pref.
        return ((TextView) mActivity.findViewById(labelId)).getText().toString();
    }

    @Test
    public void audioSourceDialogStoresChoice() {
        assertEquals("Voice call", choose(R.id.option_audio_source, R.id.source_call, R.id.source_value));
        // The read's default of 1 differs from the expected 4, so the check fails if nothing was
        // stored.
        assertEquals(4, mPrefs.getInt("pref_audio_source", 1));
    }

    @Test
    public void audioFormatDialogStoresChoice() {
        assertEquals("MPEG-4", choose(R.id.option_audio_format, R.id.format_mpeg_4, R.id.format_value));
        assertEquals(2, mPrefs.getInt("pref_audio_format", 1));
    }

    @Test
    public void historySizeDialogStoresUnlimited() {
        assertEquals("Unlimited", choose(R.id.option_history_size, R.id.size_unlimited, R.id.size_value));
        // Unlimited is stored as the SettingActivity constant, not as a count.
        assertEquals(SettingActivity.UNLIMITED_HISTORY_SIZE, mPrefs.getInt("pref_history_size", 50));
    }

    @Test
    public void defaultModeDialogStoresChoice() {
        assertEquals("Contacts", choose(R.id.option_default_mode, R.id.contacts, R.id.default_value));
        assertEquals(2, mPrefs.getInt("pref_default_mode", 1));
    }

    @Test
    public void resetRestoresDefaults() {
        choose(R.id.option_audio_format, R.id.format_mpeg_4, R.id.format_value);
        choose(R.id.option_history_size, R.id.size_5, R.id.size_value);
        // Written straight to prefs, to check that reset also restores values not set through a
        // dialog.
        mPrefs.edit().putString("pref_path", "/mnt").putInt("pref_default_mode", 3).commit();

        // Reset asks first; only the positive button restores the defaults.
        shadowOf(mActivity).clickMenuItem(R.id.action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads use 0 or null defaults, so a removed key fails the check instead of passing.
        assertEquals(1, mPrefs.getInt("pref_audio_format", 0));
        assertEquals(50, mPrefs.getInt("pref_history_size", 0));
        assertEquals(1, mPrefs.getInt("pref_default_mode", 0));
        assertEquals(RecordFileManager.DEFAULT_PATH, mPrefs.getString("pref_path", null));
        // The format label is refreshed to the default's name as well.
        assertEquals("3GPP", ((TextView) mActivity.findViewById(R.id.format_value)).getText().toString());
        // Reset also finishes the screen.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void chosenDirectoryIsStoredAndShown() {
        mActivity.findViewById(R.id.option_path).performClick();
        // The path option starts the chooser for a result.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        // The chooser starts with SettingActivity's config and answers with the folder it shows.
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class,
                request.intent).setup().get();
        // Lets the chooser finish its setup before its confirm button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        Intent answer = shadowOf(chooser).getResultIntent();
        String dir = answer.getStringExtra("selected_dir");
        assertNotNull(dir);

        // A cancelled chooser leaves the path as it was.
        shadowOf(mActivity).receiveResult(request.intent, 0, null);
        // Result code 0 is RESULT_CANCELED. This check assumes no path was stored before.
        assertFalse(mPrefs.contains("pref_path"));

        // Forwards the chooser's own result code and intent, as the framework would.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), answer);
        assertEquals(dir, mPrefs.getString("pref_path", null));
        // The pref holds the chosen folder while the label adds "/callrecorder": a chosen "/x"
        // shows "/x/callrecorder".
        assertEquals(dir + "/callrecorder", ((TextView) mActivity.findViewById(R.id.path_value)).getText().toString());
    }
}
