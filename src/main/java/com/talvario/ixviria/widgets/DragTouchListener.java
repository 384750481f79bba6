package com.talvario.ixviria.widgets;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.sdk.CLog;

/**
 * Lets the dashboard's panic button be slid sideways along its card. While it is held the hint
 * arrows and text are hidden; a slide that reaches the far end of the card sends the panic, and
 * on release the button goes back to its start and the hints come back.
 */
public class DragTouchListener implements View.OnTouchListener {
    public static final String TAG = "DragTouchListener";
    // Share of the free track the button must travel before the panic is sent.
    private static final float PANIC_FRACTION = 0.8f;

    public interface PanicDragListener {
        void makeViewsGone();

        void makeViewsVisible();

        void panic();
    }

    private final PanicDragListener listener;
    private float downRawX;

    public DragTouchListener(PanicDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                listener.makeViewsGone();
                return true;
            case MotionEvent.ACTION_MOVE:
                v.setTranslationX(Math.max(0f, Math.min(track(v), event.getRawX() - downRawX)));
                return true;
            case MotionEvent.ACTION_UP:
                float track = track(v);
                boolean reachedEnd = track > 0 && v.getTranslationX() >= track * PANIC_FRACTION;
                v.setTranslationX(0f);
                listener.makeViewsVisible();
                if (reachedEnd) {
                    CLog.d(TAG, "panic slide completed");
                    listener.panic();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setTranslationX(0f);
                listener.makeViewsVisible();
                return true;
            default:
                return false;
        }
    }

    /** How far the button can move: the width of its parent less its own width. */
    private float track(View v) {
        View parent = (View) v.getParent();
        return parent == null ? 0f : Math.max(0f, parent.getWidth() - v.getWidth() - v.getLeft());
    }
}
