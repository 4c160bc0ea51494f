/*
 * Forwards a checked radio button to SettingActivity.setLanguage with id 11, which stores and
 * applies the es locale; the unchecked event does nothing.
 */
package callrecorder.aes.com.callrecorder;

import android.widget.CompoundButton;

class SpanishLanguageListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    SpanishLanguageListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.setLanguage(11);
        }

    }
}
