/*
 * Checks under Robolectric that building Glide for the application picks up the ARGB_8888 decode
 * preference. The value is read straight from Glide's private field.
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manifest registers the Glide module, so Glide decodes in ARGB_8888 when it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideBuildsWithTheModulesDecodeFormat() {
        // Glide.get builds the Glide singleton on its first call, applying the registered module
        // at that point.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reflection reads the private decodeFormat field by name, so a renamed field makes the
        // lookup throw.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
