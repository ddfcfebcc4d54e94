/*
 * Maps a screen index to a display title. The index picks a class name from the
 * activity_000_classes string array, and the package name is put in front of it to form the
 * component. The manifest label of that activity is then loaded. An index outside the array, or a
 * class the package manager doesn't know, falls back to the application's label.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The screen's label from the manifest; the app's label for an index off the list.
     */
    static String getName(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // Array entries are names relative to the package: an entry X becomes <package>.X.
                // Flag 0 asks for no extra metadata, and the label is resolved through the same
                // PackageManager.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
