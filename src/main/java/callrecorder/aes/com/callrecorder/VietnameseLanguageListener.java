/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 15, which stores and
 * applies the vi locale; the unchecked event does nothing.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class VietnameseLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    VietnameseLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(15);
        }

    }
}
