package callrecorder.aes.com.ringdroid;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

public class RingdroidEditActivity extends AppCompatActivity {

    public static void startEdit(Activity activity, File file) {
    }
}
