/*
 * An image view for a focusable marker that passes user input on to a MarkerListener instead of
 * acting on it; the view never moves itself. Touch down, move and up are forwarded with the raw
 * screen x. D-pad left and right are forwarded with a step that grows while keys keep being
 * pressed. Focus and drawing events are reported as well.
 */
package callrecorder.aes.com.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * MarkerView is an image view that displays a marker bitmap.
 */
public class MarkerView extends ImageView {
    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so D-pad keys reach onKeyDown and requestFocus works on touch.
        setFocusable(true);
        keyRepeatCount = 0;
        listener = null;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // setListener must be called before touch input, because these calls do not check for
        // null. Returning true consumes the gesture, so later MOVE and UP events keep arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Taking focus on touch makes onFocusChanged report onMarkerFocused too.
                requestFocus();
                listener.onMarkerTouchStarted(this, event.getRawX());
                break;
            }
            case MotionEvent.ACTION_UP: {
                listener.onMarkerTouchEnded(this);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                listener.onMarkerTouchMoved(this, event.getRawX());
                break;
            }
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            if (listener != null) {
                listener.onMarkerFocused(this);
            }
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.onMarkersDrawn();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ++keyRepeatCount;
        // keyRepeatCount counts every key-down since the last key-up, repeats included. Integer
        // division floors it before the square root: counts 1 to 5 give step 1, 6 to 15 give 2,
        // and 16 gives 3.
        final int stepSize = (int) Math.sqrt(1 + keyRepeatCount / 2);
        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMarkerKeyLeft(this, stepSize);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onMarkerKeyRight(this, stepSize);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.onMarkerCenterPressed(this);
                return true;
            }
        }

        // Other keys, or any key when no listener is set, fall through to ImageView's default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release resets the count, so the next press starts again at step 1.
        keyRepeatCount = 0;
        if (listener != null) {
            listener.onKeyReleased();
        }
        return super.onKeyUp(keyCode, event);
    }

    public interface MarkerListener {
        void onMarkerFocused(MarkerView v);
        void onMarkerTouchStarted(MarkerView marker, float x);
        void onMarkerTouchEnded(MarkerView marker);
        void onMarkerTouchMoved(MarkerView marker, float x);
        void onMarkerKeyLeft(MarkerView marker, int stepSize);
        void onMarkerKeyRight(MarkerView marker, int stepSize);
        void onMarkerCenterPressed(MarkerView marker);
        void onMarkersDrawn();
        void onKeyReleased();
    }

    private int keyRepeatCount;
    private MarkerListener listener;
}
