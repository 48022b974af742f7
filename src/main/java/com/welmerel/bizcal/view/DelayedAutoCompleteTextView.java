/*
 * Autocomplete field that debounces filtering: each filter request cancels any pending one and is
 * posted to a main-thread handler, so filtering runs only after typing pauses for the delay, 500
 * ms unless set. When the message arrives, the handler calls the parent's filtering through a weak
 * reference to the view.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class DelayedAutoCompleteTextView extends WordSuggestionsAutoCompleteTextView {

    /**
     * -1 selects the 500 ms default.
     */
    private int mDelay = -1;

    private static class DelayHandler extends Handler {
        private WeakReference<DelayedAutoCompleteTextView> mViewWeakReference;

        private DelayHandler(DelayedAutoCompleteTextView view) {
            super(Looper.getMainLooper());
            // The weak reference keeps a pending delayed message from holding the view in memory.
            mViewWeakReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            DelayedAutoCompleteTextView view = mViewWeakReference.get();
            // The view may already have been garbage collected
            if (view != null) {
                view.callSuperPerformFiltering((CharSequence) msg.obj, msg.arg1);
            }
        }
    }

    private final Handler mHandler = new DelayHandler(this);

    public DelayedAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Dropping every pending message means only the latest text is filtered.
        mHandler.removeCallbacksAndMessages(null);
        Message msg = mHandler.obtainMessage(0, keyCode, 0, text);
        mHandler.sendMessageDelayed(msg, mDelay != -1 ? mDelay : 500);
    }

    private void callSuperPerformFiltering(final CharSequence text, int keyCode) {
        // Calls the parent directly; going through performFiltering again would only queue the
        // request once more.
        super.performFiltering(text, keyCode);
    }

    @SuppressWarnings("unused")
    public void setDelay(int delay) {
        mDelay = delay;
    }
}
