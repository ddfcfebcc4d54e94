package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad space
 * empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            // GONE also frees the layout's space on screen, not just its content.
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
