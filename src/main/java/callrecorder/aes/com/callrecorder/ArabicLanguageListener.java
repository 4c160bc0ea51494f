/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 16, which stores and
 * applies the ar locale; unchecking is ignored.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class ArabicLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    ArabicLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(16);
        }
    }
}
