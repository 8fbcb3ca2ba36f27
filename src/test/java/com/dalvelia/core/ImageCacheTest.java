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

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /** A 1x1 PNG. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @Test
    public void fetchesImageThenServesItFromCache() throws Exception {
        try (Answerer answerer = new Answerer()) {
            answerer.body = Base64.getDecoder().decode(PNG);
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
                idleUntil("the image", () -> calls[n] == 1);
                assertNull(errors[n]);
            }
            assertNotNull(drawables[0]);
            assertSame(drawables[0], drawables[1]);
            assertEquals(1, answerer.hits.get());
        }
    }
}
