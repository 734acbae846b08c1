/*
 * Sizes an image view so its drawable keeps its proportions inside the space offered by the
 * parent, optionally shrunk to a fraction of a chosen ancestor's size. The constructor reads the
 * mode bits, reference id and ratios once from styled attributes. onMeasure takes the offered size
 * minus padding, narrows it by the ancestor when one is found, then builds exact measure specs
 * from the drawable's intrinsic size according to which mode bits are set. With no drawable or no
 * usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep the aspect ratio of its drawable. The available size can be limited
 * to widthRatio/heightRatio of the size of an ancestor view given by referenceViewId.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int referenceViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context ctx, AttributeSet attrs, int defStyle) {

        super(ctx, attrs, defStyle);

        TypedArray styledAttributes = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The mode attribute is a bit set: value 2 turns on height adjustment and value 1 width
        // adjustment, so mode 3 turns on both and mode 0 neither.
        adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_mode, 0) & 2) == 2;
        adjustWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_mode, 0) & 1) == 1;

        // NO_ID means no reference view, and the ancestor search is skipped.
        referenceViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycling must come after every attribute read, since the array cannot be used
        // afterwards.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int padX = getPaddingLeft() + getPaddingRight();
        int padY = getPaddingTop() + getPaddingBottom();

        // If padding exceeds the offered size these limits go negative; only the both-axes branch
        // takes absolute values of them.
        double maxLimitW = MeasureSpec.getSize(widthMeasureSpec) - padX;
        double maxLimitH = MeasureSpec.getSize(heightMeasureSpec) - padY;

        // With both ratios at 1 the search is skipped, so the reference view has no effect.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            View referenceView;
            // The topmost parent is not a View, so the search stops there
            while ((referenceView = (p instanceof View) ? (View) p : null) != null) {
                if (referenceView.getId() == referenceViewId) {
                    break;
                }
                p = referenceView.getParent();
            }

            if (referenceView != null) {
                ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
                if (lp != null) {
                    // Positive layout sizes are used directly; otherwise the ancestor's measured
                    // size is used, which may come from an earlier layout pass.
                    double validRefW = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
                    double validRefH = lp.height > 0 ? lp.height : referenceView.getMeasuredHeight();

                    double refLimitW = validRefW * widthRatio - padX;
                    double refLimitH = validRefH * heightRatio - padY;

                    // The reference only ever tightens a limit, and a non-positive reference limit
                    // is ignored. Example: offered width 1000 and padding 20 give 980; an ancestor
                    // 800 wide with widthRatio 0.5 gives 400 - 20 = 380, so the limit becomes 380.
                    if (refLimitW > 0 && maxLimitW > refLimitW) maxLimitW = refLimitW;
                    if (refLimitH > 0 && maxLimitH > refLimitH) maxLimitH = refLimitH;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double imgW = d.getIntrinsicWidth();
                double imgH = d.getIntrinsicHeight();

                if (!(imgW <= 0.0 || imgH <= 0.0)) {
                    double maxScaleW = maxLimitW / imgW;
                    double maxScaleH = maxLimitH / imgH;

                    maxScaleW = Math.abs(maxScaleW);
                    maxScaleH = Math.abs(maxScaleH);

                    // The smaller scale makes both sides fit. Example: a 200x100 image with limits
                    // 380x300 gives scales 1.9 and 3.0, so 1.9 yields 380x190; adding 0.5 before
                    // the cast rounds to the nearest pixel.
                    double maxImgScale = Math.min(maxScaleW, maxScaleH);

                    int finalW = (int) ((imgW * maxImgScale) + 0.5);
                    int finalH = (int) ((imgH * maxImgScale) + 0.5);

                    // Padding is added back because the limits exclude it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalW + padX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalH + padY, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (adjustWidth) {
                double imgW = d.getIntrinsicWidth();
                double imgH = d.getIntrinsicHeight();

                if (imgW > 0) {
                    // Width keeps the parent's spec and only height is derived, e.g. limit 380 and
                    // a 200x100 image give height 190.
                    double newHeight = maxLimitW * imgH / imgW;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + padY, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (adjustHeight) {
                double imgW = d.getIntrinsicWidth();
                double imgH = d.getIntrinsicHeight();

                if (imgH > 0) {
                    // Height keeps the parent's spec and only width is derived from the height
                    // limit.
                    double newWidth = maxLimitH * imgW / imgH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + padX, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Mode 0 reaches here and measures like a plain image view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
