/*
 * Switch widget that, when built from XML attributes, replaces its background with the app's
 * selector_switch drawable after the SwitchCompat constructor runs.
 */
package callrecorder.aes.com.callrecorder.ui.custom;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.multimedia.acr.callrecorder.R;

public class MySwitch extends SwitchCompat {

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySwitchBackground();
    }

    private void applySwitchBackground() {
        setBackgroundResource(R.drawable.selector_switch);
    }
}
