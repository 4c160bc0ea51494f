/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 13, which stores and
 * applies the pt locale; the unchecked event does nothing.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class PortugueseLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    PortugueseLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(13);
        }

    }
}
