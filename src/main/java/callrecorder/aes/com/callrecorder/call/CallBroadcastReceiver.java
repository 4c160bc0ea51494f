/*
 * Each time a broadcast arrives, a new PhoneListener is registered with TelephonyManager for
 * call-state changes. An outgoing-call broadcast supplies the dialled number and marks the call
 * outgoing. Any other action is treated as incoming, with an empty number.
 */
package callrecorder.aes.com.callrecorder.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CallBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive action = " + intent.getAction());

        String numberToCall;
        boolean isIncoming = true;
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            numberToCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            isIncoming = false;
            Log.d(TAG, "onReceive numberToCall = " + numberToCall);
        } else {
            numberToCall = "";
        }
        PhoneListener phoneListener = new PhoneListener(context, isIncoming, numberToCall);
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // A fresh listener is registered on every broadcast, and nothing here unregisters an
        // earlier one.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
