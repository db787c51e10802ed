/*
 * Encodes a blank 8×8 bitmap as a JPEG, loads those bytes through Glide with the application
 * context, and checks that the delivered bitmap is ARGB_8888. The load finishes asynchronously, so
 * the test polls: it idles the main looper until the target receives the bitmap or ten seconds
 * pass.
 */
package ixrilin.unnikrishnan.songs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import com.bumptech.glide.*;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, honouring inPreferredConfig
public class GlideConfigurationTest {
    @Test
    public void appImagesDecodeAsArgb8888() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); // opaque: Glide alone gives RGB_565
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand the bitmap back; it stays null until
        // onResourceReady runs.
        Bitmap[] image = new Bitmap[1];
        // The target asks for 8×8, the source size, so no scaling is involved.
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                image[0] = bitmap;
            }
        });
        for (long end = System.currentTimeMillis() + 10_000; image[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle(); // Glide delivers here
            Thread.sleep(10);
        }
        // If the loop timed out, image[0] is still null and getConfig throws NullPointerException
        // instead of failing the assertion.
        assertEquals(Bitmap.Config.ARGB_8888, image[0].getConfig());
    }
}
