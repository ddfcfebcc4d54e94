/*
 * Runs the app once under Robolectric with native graphics, started the way a launcher would start
 * it, and reports its first screen. Both services the screen uses are first made bindable on an
 * AndroidHost. The launcher activity is then resolved from the package, built through its whole
 * setup, and the host is run for 1500 ms so the list and player views can fill in. The toolbar
 * title, each laid-out row, the track title, both times and the play state are read into one text.
 * The window is drawn into a PNG, and the text is printed with the file's path.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app from its launcher intent in Robolectric, plays Android's part
 * (AndroidHost), lets the screen settle, prints what it shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Media is registered as 30000 ms long, so a loaded track shows a 0:30 total; both
        // services are made bindable before the activity is built, because its setup runs inside
        // the build call below.
        AndroidHost host = new AndroidHost().registerMedia(30000, 0);
        host.bindable(AudioService.class, app.getPackageName() + ".audio.action.START",
                app.getPackageName() + ".audio.action.PLAY");
        host.bindable(AudioCacheService.class, null);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The activity is resolved from the launcher category instead of being named, so the run
        // follows whatever the manifest declares; resolveActivity returns null when nothing
        // matches, and the next line would then throw.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        host.settle(1500);

        StringBuilder screen = new StringBuilder();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        screen.append("Toolbar: ").append(toolbar.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView has children only for the rows it has laid out, so rows outside the
        // visible area are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("Row ").append(i + 1).append(": ").append(texts(list.getChildAt(i)))
                    .append('\n');
        }
        screen.append("Track: ").append(text(activity, R.id.track_title)).append('\n');
        screen.append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append('\n');
        // The pause button stands for the play state: it is visible while a track plays, and then
        // the screen offers Pause; otherwise it offers Play.
        screen.append("Shows: ").append(
                activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                        ? "Pause" : "Play").append('\n');

        View decor = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out; createBitmap throws if the
        // width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there or
        // the stream fails to open.
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.append("Screenshot: ").append(png.getAbsolutePath());
        System.out.println(screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects a view tree's text depth first: a TextView gives its own text, a group joins its
     * children's non-empty results with " | ", and any other view gives an empty string. For
     * example, a row holding a title view and a status view yields "title | status".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = texts(group.getChildAt(i));
                if (part.length() > 0) {
                    joined.append(joined.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return joined.toString();
    }
}
