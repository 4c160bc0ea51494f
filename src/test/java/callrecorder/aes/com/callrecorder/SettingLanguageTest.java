package callrecorder.aes.com.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.multimedia.acr.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingLanguageTest {

    /**
     * Kept so returnToMain can answer the exact request MainActivity made.
     */
    private MainActivity mMain;
    private ShadowActivity.IntentForResult mRequest;

    /** Starts MainActivity from the launcher and opens the settings from its menu. */
    private SettingActivity openSettings() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mMain = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(mMain).clickMenuItem(R.id.action_settings);
        mRequest = shadowOf(mMain).getNextStartedActivityForResult();
        // Built with the request's intent, as the framework would start it.
        return Robolectric.buildActivity(SettingActivity.class, mRequest.intent).setup().get();
    }

    /**
     * Gives MainActivity the settings screen's result under the request code it asked with
     * (receiveResult would look the code up by intent, and the restart reuses that intent).
     */
    private void returnToMain(Activity setting) {
        shadowOf(mMain).callOnActivityResult(mRequest.requestCode, shadowOf(setting).getResultCode(), null);
        // Lets work that MainActivity posts in answer to the result run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingSpanishAppliesItAndMainRecreates() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.option_language).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Assumes English list labels, with Spanish at position 1.
        assertEquals("Spanish", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);

        // Choosing applies at once: the pref, the JVM-wide default locale and the app
        // configuration are all "es".
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(setting).getString("pref_language", null));
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        assertTrue(setting.isFinishing());

        // The screen restarts in Spanish; home returns RESULT_OK to MainActivity.
        Intent restart = shadowOf(setting).getNextStartedActivity();
        // The restarted screen's result then reaches MainActivity in place of the finished one's.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        SettingActivity restarted = Robolectric.buildActivity(SettingActivity.class, restart).setup().get();
        // "español" shows that the restarted screen reads its texts in the new locale.
        assertEquals("español", ((TextView) restarted.findViewById(R.id.language_value)).getText().toString());
        shadowOf(restarted).clickMenuItem(android.R.id.home);
        returnToMain(restarted);

        // A new MainActivity instance means the result made it recreate; the static mLanguage
        // holds the new language.
        assertNotSame(mMain, MainActivity.getInstance());
        assertEquals("es", MainActivity.mLanguage);
    }

    @Test
    public void backWithSameLanguageKeepsMain() {
        SettingActivity setting = openSettings();
        // Back with the language unchanged returns RESULT_CANCELED, and MainActivity keeps its
        // instance.
        setting.onBackPressed();
        returnToMain(setting);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
        assertSame(mMain, MainActivity.getInstance());
    }
}
