/*
 * Presses digit keys of a NumberPicker, found by their tags, and checks the resulting entry
 * against the setMinMax bounds, with and without acceptZeroInput.
 */
package com.welmerel.bizcal.view;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The keypad of the number dialog: entries stay within the bounds, and a zero counts as an entry
 * only where zero is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    private NumberPicker mPicker;

    @Before
    public void setUp() {
        mPicker = new NumberPicker(RuntimeEnvironment.getApplication());
    }

    private void press(int digit) {
        // findViewWithTag compares tags with equals, so the int is boxed to an Integer and only
        // matches a key tagged with an Integer of that digit.
        mPicker.findViewWithTag(digit).performClick();
    }

    @Test
    public void digitThatWouldPassTheMaximumIsRefused() {
        mPicker.setMinMax(0, 28);
        press(2);
        press(5);
        press(1);
        // Pressing 2 and then 5 gives 25, which is within 28; a further 1 would make 251, so that
        // press is refused.
        assertEquals(25, mPicker.getNumber());
    }

    @Test
    public void leadingZeroNeedsAcceptZeroAndAnEmptyEntryReadsAsMinimum() {
        mPicker.setMinMax(1, 99);
        press(0);
        Bundle state = new Bundle();
        mPicker.saveEntryState(state, "n");
        // Under a minimum of 1 the 0 is not taken, so the empty entry is saved as -1 while
        // getNumber reports the minimum, 1.
        assertEquals(-1, state.getInt("n"));
        assertEquals(1, mPicker.getNumber());

        mPicker.setMinMax(0, 99);
        mPicker.acceptZeroInput(true);
        press(0);
        mPicker.saveEntryState(state, "n");
        // The same bundle and key are reused, so this overwrites the -1 saved above.
        assertEquals(0, state.getInt("n"));
    }
}
