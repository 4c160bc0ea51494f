package callrecorder.aes.com.callrecorder.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import callrecorder.aes.com.callrecorder.MainActivity;

import com.multimedia.acr.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    @Test
    public void iconTapOpensStorePageAtOnceAndNoAdOnLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        // The package stored here is the one whose store page the tap must open; see the market
        // URI checked below.
        app.getSharedPreferences("openAppOnStore", Context.MODE_PRIVATE).edit()
                .putString("APP_PCK", "com.example.notes").apply();
        // Ads are enabled with an id, so the missing ad on leaving is not just for want of one.
        app.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE).edit()
                .putInt("Keys.KEY_ADMOB_ENABLE", 1).putString("Keys.KEY_ADMOB_ID", "ca-own").apply();
        int widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(MyWidgetProvider.class, R.layout.appwidget_provider_layout);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.ic_launcher).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Runs anything posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.notes",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
