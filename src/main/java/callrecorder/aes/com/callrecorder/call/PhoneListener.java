package callrecorder.aes.com.callrecorder.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Starts RecordService when a call goes off-hook with a known number, and stops it when the line
 * returns to idle. State is static, so it is shared by every listener instance.
 */
public class PhoneListener extends PhoneStateListener {

    private static boolean mRecStarted = false;
    private static boolean mIsIncomingCall = false;
    public static String mIncomingNumber;
    private Context mContext;
    private static final String TAG = PhoneListener.class.getSimpleName();

    public PhoneListener(Context context, boolean isIncoming, String incomingNumber) {
        mContext = context;
        // An empty number never overwrites one already seen, so the number survives later events
        // that arrive without it.
        if (!TextUtils.isEmpty(incomingNumber)) {
            mIncomingNumber = incomingNumber;
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d(TAG, "onCallStateChanged state = " + state + ", incoming = " + incomingNumber);
        if (!TextUtils.isEmpty(incomingNumber)) {
            mIncomingNumber = incomingNumber;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle resets the direction flag, so the next call counts as outgoing unless a
                // ringing event is seen first. The end of a recorded call also forgets its number.
                mIsIncomingCall = false;
                if (mRecStarted) {
                    mRecStarted = false;
                    mIncomingNumber = null;
                    mContext.stopService(new Intent(mContext, RecordService.class));
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Recording starts only once a number is known. Off-hook with no number ever seen
                // does nothing.
                if (!TextUtils.isEmpty(mIncomingNumber)) {
                    startRecording();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mIsIncomingCall = true;
                break;
            default:
                break;
        }
    }

    private void startRecording() {
        Log.d(TAG, "startRecording mRecStarted = " + mRecStarted + ", mIsIncomingCall = " + mIsIncomingCall);
        // mRecStarted keeps repeated off-hook events from starting the service twice. It is
        // cleared only on idle.
        if (!mRecStarted) {
            mRecStarted = true;
            Intent recordService = new Intent(mContext, RecordService.class);
            recordService.putExtra("phone_number", mIncomingNumber);
            // true when a ringing state came before off-hook, meaning an incoming call.
            recordService.putExtra("call_type", mIsIncomingCall);
            ComponentName componentName = mContext.startService(recordService);
            if (componentName == null) {
                Log.e(TAG, "start RecordService return null componentName");
                // The toast is built but show() is never called, so nothing is displayed.
                Toast.makeText(mContext, "start RecordService return null componentName",
                        Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG, "start RecordService return " + componentName.flattenToString());
                Toast.makeText(mContext, "start RecordService return " + componentName.flattenToString(),
                        Toast.LENGTH_SHORT);
            }
        }
    }
}
