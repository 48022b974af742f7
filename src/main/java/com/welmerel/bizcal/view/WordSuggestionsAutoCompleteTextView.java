/*
 * An auto-complete text field with the input type's auto-complete flag cleared, so the field does
 * not advertise auto-completion to the keyboard. It infers soft keyboard visibility by measuring
 * the window after each layout pass, stores the result in mKeyboardOpen, and tells the optional
 * listener only when that state flips. The same flag lets the back key close an open keyboard
 * before anything else handles it. All three constructors run the same setup.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class WordSuggestionsAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Context mContext;
    /**
     * Starts false, so the listener's first callback can only report the keyboard opening.
     */
    private boolean mKeyboardOpen;
    private KeyboardChangedListener mKeyboardChangedListener;

    public interface KeyboardChangedListener {
        void onKeyboardChanged(boolean isKeyboardOpen);
    }

    public WordSuggestionsAutoCompleteTextView(Context context) {
        super(context);
        mContext = context;
        setAutoCompleteType();
        initBackButtonBehaviour();
    }

    public WordSuggestionsAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        setAutoCompleteType();
        initBackButtonBehaviour();
    }

    public WordSuggestionsAutoCompleteTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        mContext = context;
        setAutoCompleteType();
        initBackButtonBehaviour();
    }

    public void setKeyboardChangedListener(KeyboardChangedListener keyboardChangedListener) {
        mKeyboardChangedListener = keyboardChangedListener;
    }

    /**
     * Masks out only the auto-complete bit and leaves every other input type flag as it was.
     */
    private void setAutoCompleteType() {
        // remove the auto-complete flag from the input type
        setInputType(getInputType() & (~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
    }

    private void initBackButtonBehaviour() {
        // Registered once per instance and runs on every global layout pass of the view tree, not
        // only when the keyboard appears.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);
                int screenHeight = getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: a root height of 2000 and r.bottom of 1200 give 800, which exceeds 300
                // (15 percent), so the keyboard is open; r.bottom of 1900 gives 100, so it is
                // closed.
                boolean isKeyboardOpen;
                // 0.15 ratio is perhaps enough to determine keypad height.
                if (keypadHeight > screenHeight * 0.15) {
                    isKeyboardOpen = true;
                } else {
                    isKeyboardOpen = false;
                }

                // Comparing with the stored state keeps repeated layout passes from sending
                // duplicate notifications.
                if (mKeyboardOpen != isKeyboardOpen) {
                    mKeyboardOpen = isKeyboardOpen;
                    if(mKeyboardChangedListener != null) {
                        mKeyboardChangedListener.onKeyboardChanged(mKeyboardOpen);
                    }
                }
            }
        });
    }

    // Override the onKeyPreIme method so we can get the back button
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When the keyboard is closed, or the key is not a back press, the event falls through to
        // the default handling, so back behaves normally.
        if (mContext != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mKeyboardOpen) {
                    hideKeyboard();
                    // Consuming the press stops it from also reaching the activity.
                    return true;
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * mKeyboardOpen is not changed here; it updates once the layout listener sees the window grow
     * again.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
