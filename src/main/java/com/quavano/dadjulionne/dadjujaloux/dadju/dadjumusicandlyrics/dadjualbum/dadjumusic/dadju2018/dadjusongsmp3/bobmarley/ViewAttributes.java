package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/**
 * Attribute arrays of the custom views, read with obtainStyledAttributes. The indices the views
 * read are the positions in these arrays (see res/values/attrs.xml).
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {

        private Styleable() {
        }

        /** 0 mode, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
