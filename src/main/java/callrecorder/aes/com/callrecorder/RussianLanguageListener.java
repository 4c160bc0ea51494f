/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 14, which stores and
 * applies the ru locale; the unchecked event does nothing.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class RussianLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    RussianLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(14);
        }

    }
}
