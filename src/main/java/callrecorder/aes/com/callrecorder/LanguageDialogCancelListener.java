/*
 * Closes the activity's package-private languageDialog field whichever dialog button is pressed,
 * ignoring the button code passed in.
 */
package callrecorder.aes.com.callrecorder;

import android.content.DialogInterface;

class LanguageDialogCancelListener implements DialogInterface.OnClickListener{

    final SettingActivity activity;

    LanguageDialogCancelListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.languageDialog.dismiss();
    }
}
