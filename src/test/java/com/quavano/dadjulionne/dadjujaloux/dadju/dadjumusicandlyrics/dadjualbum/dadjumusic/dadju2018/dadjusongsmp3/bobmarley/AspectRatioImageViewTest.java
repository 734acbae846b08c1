/*
 * Robolectric tests of AspectRatioImageView's measuring: each builds the view from attributes,
 * gives it a drawable of a set intrinsic size, measures it under given MeasureSpecs and compares
 * the result as "WxH". One test covers the three mode values, the other a reference ancestor whose
 * size, scaled by the ratios, caps the limits.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Adds mode last, so callers may put other attributes into attrs first; the ShapeDrawable only
     * supplies the intrinsic size these tests vary.
     */
    private static AspectRatioImageView view(final String mode, final int imageWidth, final int imageHeight,
                                             final AttributeSetBuilder attrs) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                attrs.addAttribute(R.attr.mode, mode).build());
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * One string, so a single assertEquals checks both sizes and shows both when it fails.
     */
    private static String measure(final AspectRatioImageView view, final int widthSpec, final int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Worked: 200x100 under at most 400 by 100 has scales 2 and 1, and the smaller keeps 200x100;
     * 100x50 at exactly 300 wide scales by 3; 200x100 at exactly 50 high scales by 0.5.
     */
    @Test
    public void eachModeKeepsTheImageAspectRatio() {
        // both: the smaller scale fits both limits
        assertEquals("200x100", measure(view("width|height", 200, 100, Robolectric.buildAttributeSet()),
                makeMeasureSpec(400, AT_MOST), makeMeasureSpec(100, AT_MOST)));
        // width: the height follows the width limit
        assertEquals("300x150", measure(view("width", 100, 50, Robolectric.buildAttributeSet()),
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        // height: the width follows the height limit
        assertEquals("100x50", measure(view("height", 200, 100, Robolectric.buildAttributeSet()),
                makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(50, EXACTLY)));
    }

    @Test
    public void aReferenceAncestorLimitsTheSizeByItsRatios() {
        final FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the referenceView attribute below, and its 400 by 300 is the size the
        // expected result scales by the ratios.
        reference.setId(R.id.audio448564_root);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        final AspectRatioImageView view = view("width|height", 100, 100, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/audio448564_root")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5"));
        // Makes the reference the view's parent before it is measured.
        reference.addView(view);

        // 400 x 0.5 by 300 x 0.5 instead of 1000 x 1000: the height's scale of 1.5 fits both
        assertEquals("150x150", measure(view, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST)));
    }
}
