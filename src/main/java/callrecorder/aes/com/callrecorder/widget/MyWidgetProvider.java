package callrecorder.aes.com.callrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import callrecorder.aes.com.callrecorder.MainActivity;

import com.multimedia.acr.callrecorder.R;

public class MyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // Every widget instance gets the same layout and launch intent.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch MainActivity
            Intent intent = new Intent(context, MainActivity.class);
            // Extras read by MainActivity: the widget launch shows its own ads now and none on
            // back.
            intent.putExtra("SHOW_ADS_ON_BACK", false);
            intent.putExtra("SHOW_MY_ADS_NOW", true);
            // Request code 0 and flags 0 give all instances one shared PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and attach a click listener to
            // the button
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_provider_layout);
            views.setOnClickPendingIntent(R.id.ic_launcher, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app
            // widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
