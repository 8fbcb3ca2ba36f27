/*
 * Checks ImageCache against an Answerer: a URL is downloaded once and later requests get the same
 * Drawable, two requests made before the first answer share one download, and a body that does not
 * decode as an image ends in an error and no drawable.
 */
package com.dalvelia.core;

import static com.peltario.taxiseven.AppTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /** A 1x1 PNG. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @Test
    public void fetchesImageThenServesItFromCache() throws Exception {
        try (Answerer answerer = new Answerer()) {
            // The bytes are set directly, since answer takes only text.
            answerer.body = Base64.getDecoder().decode(PNG);
            // Each test builds its own cache on the Robolectric application.
            ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication());
            String url = answerer.url("/car.png");
            final Drawable[] drawables = new Drawable[2];
            final Throwable[] errors = new Throwable[2];
            final int[] calls = new int[2];
            for (int i = 0; i < 2; i++) {
                final int n = i;
                cache.requestDrawable(url, (u, drawable, error) -> {
                    drawables[n] = drawable;
                    errors[n] = error;
                    calls[n]++;
                });
                // Waiting here makes the second request come after the first is cached.
                idleUntil("the image", () -> calls[n] == 1);
                assertNull(errors[n]);
            }
            assertNotNull(drawables[0]);
            assertSame(drawables[0], drawables[1]);
            // One hit for two requests shows the second came from the cache.
            assertEquals(1, answerer.hits.get());

            // Asked twice before the first answer: one download serves both.
            String bus = answerer.url("/bus.png");
            final Drawable[] both = new Drawable[2];
            cache.requestDrawable(bus, (u, drawable, error) -> both[0] = drawable);
            cache.requestDrawable(bus, (u, drawable, error) -> both[1] = drawable);
            idleUntil("both", () -> both[0] != null && both[1] != null);
            assertSame(both[0], both[1]);
            // The pause gives a duplicate download time to reach the server before hits are
            // counted; two means one for each URL.
            Thread.sleep(500);
            assertEquals(2, answerer.hits.get());
        }
    }

    /** Only the real decoder tells an image from other bytes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bodyThatIsNoImageIsAnError() throws Exception {
        try (Answerer answerer = new Answerer()) {
            // An HTML page sent with status 200, so only decoding can fail.
            answerer.body = "<html>Not found</html>".getBytes();
            final Object[] got = new Object[2];
            new ImageCache(RuntimeEnvironment.getApplication()).requestDrawable(answerer.url("/car.png"),
                    (u, drawable, error) -> {
                        got[0] = drawable;
                        got[1] = error;
                    });
            // The wait is on the error, since the drawable stays null.
            idleUntil("the answer", () -> got[1] != null);
            assertNull(got[0]);
        }
    }
}
