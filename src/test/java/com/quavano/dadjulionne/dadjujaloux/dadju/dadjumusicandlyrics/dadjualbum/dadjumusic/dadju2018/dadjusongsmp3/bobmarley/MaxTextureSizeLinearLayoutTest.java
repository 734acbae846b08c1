/*
 * Checks that MaxTextureSizeLinearLayout copies the canvas's maximum bitmap size into BitmapLimits
 * on its first draw only when the canvas reports hardware acceleration, and that it switches its
 * own drawing off after that first draw either way. HardwareCanvas fakes such a canvas over a
 * 10x10 bitmap, with limits of 4096 by 2048.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

    /** A canvas that says what a hardware-accelerated one says. */
    private static final class HardwareCanvas extends Canvas {
        HardwareCanvas() {
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void firstDrawRecordsTheLimitsOnlyFromAHardwareCanvasThenStopsDrawing() {
        // The BitmapLimits fields are static, so they are zeroed first; a value left over from
        // another test would hide a missing write.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;

        final MaxTextureSizeLinearLayout plain = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        assertFalse(plain.willNotDraw());
        // A plain software canvas leaves the limits at zero but still turns drawing off.
        plain.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, BitmapLimits.maxWidth);
        assertTrue(plain.willNotDraw());

        final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null, 0);
        layout.draw(new HardwareCanvas());
        // Both values come from the fake canvas, width 4096 and height 2048.
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
