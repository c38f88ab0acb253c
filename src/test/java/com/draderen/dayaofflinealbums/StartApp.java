/*
 * A single test method binds the host's cache service once and then takes each launcher activity
 * of the app's own package in turn. It sets each one up through its full lifecycle and has the
 * host run the services it started. It then walks the decor view's tree for visible texts and
 * draws that view into a bitmap of its laid-out size. Native graphics mode lets the drawing
 * produce real pixels for the PNG.
 */
package com.draderen.dayaofflinealbums;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the host here (README: mvn test -Dtest=StartApp): launches
 * each launcher activity that the manifest declares, lets its playlist load, prints the texts the
 * screen shows and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AndroidHost host = new AndroidHost();
        host.bindCacheService();
        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final File dir = new File("target/screens");
        // The result of mkdirs is ignored, so a directory that already exists is fine.
        dir.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            final Class<? extends Activity> screen =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(screen,
                    new Intent(launcher).setClass(app, screen)).setup().get();
            // Called after setup(), so services the activity started while being created and
            // resumed are run before the screen is read.
            host.runStartedServices();
            final View root = activity.getWindow().getDecorView();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            printTexts(root);
            // Sized from the laid-out root view; a zero width or height would make createBitmap
            // throw.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            final File png = new File(dir, screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png);
        }
    }

    private static void printTexts(final View view) {
        // Depth-first: a TextView prints only if it is shown, and any other ViewGroup is searched
        // through its children in order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
