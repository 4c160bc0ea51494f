/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 12, which stores and
 * applies the fr locale; unchecking is ignored.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class FrenchLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    FrenchLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(12);
        }

    }
}
