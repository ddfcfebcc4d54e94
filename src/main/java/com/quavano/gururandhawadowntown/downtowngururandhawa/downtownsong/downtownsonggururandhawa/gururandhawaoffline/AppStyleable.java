package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Attribute sets of the app's views, in the order their constructors read them (ids ascending).
 */
final class AppStyleable {
    private AppStyleable() {
    }

    static final int[] AspectRatioImageView = {
            R.attr.aspectAdjust,
            R.attr.aspectHeightRatio,
            R.attr.aspectReferenceView,
            R.attr.aspectWidthRatio
    };
}
