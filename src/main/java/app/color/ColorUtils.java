/*
 * Composites packed ARGB ints: blend unpacks both colors, merges their alphas, then weights each
 * channel by its own alpha and divides by the merged alpha. withAlpha swaps only the top byte and
 * leaves the RGB bits as they are.
 */
package app.color;

import android.graphics.Color;

public abstract class ColorUtils {

    private static final ThreadLocal localCache = new ThreadLocal();

    /**
     * The merged alpha is 255 minus the product of the two transparencies. For example, 128 over
     * 128 gives 255 - (127*127)/255 = 255 - 63 = 192.
     */
    private static int combineAlpha(final int alpha1, final int alpha2) {
        return 255 - (((255 - alpha2) * (255 - alpha1)) / 255);
    }

    /**
     * 综合考虑透明度，适用于半透明的情况
     */
    public static int blend(final int color1, final int background) {
        final int ra, ga, ba;
        final int a1, r1, g1, b1;
        final int a2, r2, g2, b2;

        a1 = Color.alpha(color1);
        r1 = Color.red(color1);
        g1 = Color.green(color1);
        b1 = Color.blue(color1);

        a2 = Color.alpha(background);
        r2 = Color.red(background);
        g2 = Color.green(background);
        b2 = Color.blue(background);

        int a = combineAlpha(a1, a2);
        ra = blendComponent(r1, a1, r2, a2, a);
        ga = blendComponent(g1, a1, g2, a2, a);
        ba = blendComponent(b1, a1, b2, a2, a);

        return Color.argb(a, ra, ga, ba);
    }

    private static int blendComponent(final int colorComponent1, final int alpha1,
                                      final int colorComponent2, final int alpha2,
                                      final int finalAlpha) {
        // Guards the division below when both inputs are fully transparent, in which case every
        // channel becomes 0.
        if (finalAlpha == 0) {
            return 0;
        }
        return ((colorComponent1 * 255 * alpha1) + (colorComponent2 * alpha2 * (255 - alpha1))) / (finalAlpha * 255);
    }

    public static int withAlpha(final int color, final int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Clears the old alpha byte, then ORs the new one into bits 24-31, so 0xFF112233 with
        // alpha 0x80 becomes 0x80112233.
        return color & 0x00FFFFFF | (alpha << 24);
    }
}
