/*
 * Checks that Glide picks up the app's module declared in the manifest, by building the Glide
 * singleton and then reading its private decodeFormat field through reflection.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on first use, and that is when the manifest modules are
        // applied.
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3's own default is RGB_565, so only the module can have set this.
        final Field format = Glide.class.getDeclaredField("decodeFormat");
        // The field is private, so access has to be opened before it can be read.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
