/*
 * Runs the app's launcher activity once under Robolectric outside a test run. main turns off
 * pre-instrumented jars, runs the nested Launch class through JUnitCore, prints any failure traces
 * and exits with 0 on success, 1 otherwise. Launch resolves the package's launch intent, builds
 * that activity through setup, prints the shown texts depth first and draws the decor view into
 * target/start.png.
 */
package com.mivorio.dev385961.app781303;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, under Robolectric (the host here): launches the
 * manifest's MAIN/LAUNCHER activity, prints the texts on screen and saves target/start.png.
 * Not a test (its name does not end in Test); README gives the command that runs it.
 */
public class StartApp
{
    public static void main(String[] args)
    {
        // Set before JUnitCore runs, so it applies to the Launch run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw render real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch
    {
        @Test
        public void launch() throws Exception
        {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start and resume, so the views are laid out before they are
            // read.
            Activity activity = Robolectric.buildActivity(main, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("Started " + main.getSimpleName() + ": " + activity.getTitle());
            printTexts(root);
            // Sizes come from the layout done by setup; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Resolved against the working directory; if target is missing, FileOutputStream
            // throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        }

        private static void printTexts(View view)
        {
            // isShown requires the view and all its ancestors to be visible.
            if (view instanceof TextView && view.isShown()) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
