/*
 * Checks with native graphics that AutoFitTextView shrinks its text during measure until the text
 * fits inside the padding, and keeps the maximum size when the text already fits.
 */
package com.seldelin.metrorestfree;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics supplies real glyph widths, which the fit and the measureText check depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoFitTextViewTest {

    @Test
    public void longTextShrinksToTheWidthAndShortTextKeepsTheSize() {
        AutoFitTextView view = new AutoFitTextView(RuntimeEnvironment.getApplication());
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 80);
        view.setMaxTextSize(80);
        view.setPadding(10, 0, 10, 0);
        view.setText("You have arrived at your stop");
        // An exact width of 300 px minus 10 px of padding on each side leaves 280 px for the text,
        // the bound checked two lines down.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(view.getTextSize() < 80 && view.getTextSize() > 10);
        assertTrue(view.getPaint().measureText("You have arrived at your stop") <= 280);

        // After a shrink, short text must return to the 80 px maximum, so one fit does not stick
        // across texts.
        view.setText("1:05");
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(80, view.getTextSize(), 0);
    }
}
