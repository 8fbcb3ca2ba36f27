/*
 * Launches the app from its launcher intent, waits until the splash starts its next activity, and
 * follows it to the main screen or to the login screen, depending on the class that intent names.
 * It then keeps the app running for two seconds of real time, prints the activity's class and
 * every visible text in layout order, and draws the decor view into a PNG file. The NATIVE
 * graphics mode makes Robolectric draw with real graphics, so the picture holds the screen's
 * pixels.
 */
package com.peltario.taxiseven;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -B -Pstart test): the app launched from its launcher intent under Robolectric, against the
 * server stand-in. Prints the texts of the first screen that settles and writes a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    public static final String PICTURE = "target/start-screen.png";

    @Test
    public void start() throws Exception {
        Activity splash = launch();
        // Only peeks, so the intent stays queued; follow takes it with getNextStartedActivity.
        runUntil("the first screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        // Any class other than MainActivity is followed as LoginActivity, and follow then times
        // out if the splash started something else.
        Activity first = MainActivity.class.getName().equals(next.getComponent().getClassName())
                ? follow(splash, MainActivity.class) : follow(splash, LoginActivity.class);
        // The two seconds are wall-clock time, while runUntil moves the looper's clock 100 ms per
        // step and runs started services.
        long settled = System.currentTimeMillis() + 2000;
        runUntil("the screen to settle", () -> System.currentTimeMillis() > settled);

        View screen = first.getWindow().getDecorView();
        System.out.println("Screen: " + first.getClass().getSimpleName());
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the laid-out size of the decor view, and createBitmap throws on a zero
        // width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File(PICTURE))) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + new File(PICTURE).getAbsolutePath());
    }
}
