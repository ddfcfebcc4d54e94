/*
 * Gives the app's activities a shared screen lifecycle. Subclasses supply a layout and the two
 * analytics strings, and may override the boolean hooks. In onCreate the base wires up the toolbar
 * and the Up arrow; in onPostCreate it reports the toolbar colour. It then posts onDelayedAdLoad
 * to the decor view's queue, so that call runs after onPostCreate returns and is skipped if the
 * screen is finishing by then. Up only finishes the screen, and only when isParentReachable()
 * allows it, while ParentChecker judges reachability from the parent class list.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, makes the layout's toolbar
 * the action bar when isToolbarEnabled(), shows Up when isParentReachable(), and hands the
 * toolbar's colours to onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to: another class listed in its
     * getParentClassNamesArray().
     */
    public static class ParentChecker {
        /**
         * True when at least one non-empty parent name, with the package name put in front, names
         * a class other than this activity's own. For example, parents {"Main"} give false on
         * <package>.Main and true on <package>.Detail. An activity that doesn't extend
         * AndromoActivity is never reachable.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                String ownName = activity.getClass().getName();
                String packagePrefix = activity.getPackageName() + ".";
                if (parents != null) {
                    for (String parent : parents) {
                        if (parent != null && parent.length() > 0
                                && !ownName.equals(packagePrefix + parent)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets this screen's layout. The base calls it in onCreate, before the subclass looks its
     * views up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById so the toolbar exists; a layout without R.id.toolbar just
        // skips the action-bar setup.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The base isParentReachable() returns false, so the Up arrow stays hidden unless
                // a subclass opts in.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background colour is its swatch; -1 when it has none.
        int swatchRgb = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                // Only a plain colour background yields a swatch, and gradients or images keep -1.
                // The text colour is never worked out here, so it is always passed as -1.
                swatchRgb = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(swatchRgb, -1);
        // Posting defers the call until the messages already queued ahead of it have run. The
        // isFinishing check covers a screen closed in between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Falls back to the activity title when no support action bar was installed, for example when
     * isToolbarEnabled() is false or the layout has no toolbar.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The subclass inflates its menu, then calls this. The result tells whether the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuCreated) {
        // super runs first, so the framework's own menu handling still happens; the menu shows if
        // either it or the subclass created items.
        return super.onCreateOptionsMenu(menu) || menuCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, going back to whatever lies below it in the task. When no
        // parent is reachable, the home item gets the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen is shown, for content that may load late.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's colours once known; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so ParentChecker finds nothing; entries are class names relative to the
     * package.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
