/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 10, which stores and
 * applies the en locale; unchecking is ignored.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class EnglishLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    EnglishLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(10);
        }
    }
}
