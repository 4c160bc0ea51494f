package callrecorder.aes.com.callrecorder;

import android.app.Application;

/**
 * Application class: gives the storage, call, voice and settings code a context outside any
 * activity.
 */
public class CallRecorderApp extends Application {
    private static CallRecorderApp mInstance;

    public static CallRecorderApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
