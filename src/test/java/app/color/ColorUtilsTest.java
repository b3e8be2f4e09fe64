/*
 * Checks two ARGB helpers: blend lays a first colour over a background colour, and withAlpha
 * replaces only the top byte, refusing alphas above 255.
 */
package app.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void blendDrawsFirstColourOverBackground() {
        // Red at alpha 0x80 over opaque blue gives red 255 × 128/255 = 0x80 and blue 255 × 127/255
        // = 0x7F, staying opaque.
        assertEquals(0xFF80007F, ColorUtils.blend(0x80FF0000, 0xFF0000FF));
        // Two half-transparent colours give alpha 0.5 + 0.5 × 0.5 ≈ 0xC0, and each channel is
        // divided by it: red 0x80/0.75 ≈ 0xAA, blue 0x3F/0.75 ≈ 0x54.
        assertEquals(0xC0AA0054, ColorUtils.blend(0x80FF0000, 0x800000FF));
        assertEquals(0xFF102030, ColorUtils.blend(0xFF102030, 0x800000FF));
        // Two fully transparent colours give 0.
        assertEquals(0, ColorUtils.blend(0x00FF0000, 0x000000FF));
    }

    @Test
    public void withAlphaReplacesTopByteOnly() {
        assertEquals(0x80345678, ColorUtils.withAlpha(0x12345678, 0x80));
        assertEquals(0x00345678, ColorUtils.withAlpha(0xFF345678, 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void withAlphaRefusesOutOfRange() {
        ColorUtils.withAlpha(0xFF000000, 256);
    }
}
