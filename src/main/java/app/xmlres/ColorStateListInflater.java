/*
 * Builds a ColorStateList from a selector XML resource. createFromXml skips to the root tag,
 * createFromXmlInner requires that tag to be selector, and parseSelector turns each direct item
 * child into a state spec and a color. The spec and color go into parallel arrays that keep
 * document order. Each color is the item's color with its alpha scaled by the alpha attribute or
 * its fallback.
 */
package app.xmlres;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.res.Attrs;
import app.res.Styleables;

public abstract class ColorStateListInflater {
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        final AttributeSet set = Xml.asAttributeSet(parser);
        int type;
        // Skips prolog events such as comments. Reaching the document end first means there is no
        // root element.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return createFromXmlInner(r, parser, set, theme);
    }

    public static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser,
                                                    AttributeSet attrs, Resources.Theme theme) throws IOException,
            XmlPullParserException {
        final String name = parser.getName();
        // Any other root tag throws with the parser position instead of producing an empty list.
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() +
                    ": invalid color state list tag " + name);
        }
        return parseSelector(r, parser, attrs, theme);
    }

    private static ColorStateList parseSelector(Resources r, XmlPullParser parser,
                                                AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {

        // Items count only exactly one level below the selector, and deeper elements are skipped
        // by the depth test below.
        final int innerDepth = parser.getDepth() + 1;
        int type;
        int depth;

        // Room for 20 items to start with. The arrays are reassigned from the GrowingArrays calls
        // because those may return a different array.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;

        // Stops at document end or at the selector's own end tag, which is an END_TAG at a depth
        // below innerDepth.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG
                    || depth > innerDepth
                    || !parser.getName().equals("item")) {
                continue;
            }

            TypedArray a = obtainAttributes(
                    r, theme, attrs, Styleables.colorStateListItem);

            final int baseColor = a.getColor(Styleables.colorStateListItemColor, 0xffff00ff);
            final float alphaMod;
            // The primary alpha attribute takes precedence over the fallback. With neither,
            // alphaMod is 1.0 and the color's alpha stays as it is.
            if (a.hasValue(Styleables.colorStateListItemAlpha)) {
                alphaMod = a.getFloat(Styleables.colorStateListItemAlpha, 1.0f);
            } else if (a.hasValue(Styleables.colorStateListItemAlphaFallback)) {
                alphaMod = a.getFloat(Styleables.colorStateListItemAlphaFallback, 1.0f);
            } else {
                alphaMod = 1.0f;
            }

            // Recycled once its values are read, since the state scan below uses the raw
            // AttributeSet.
            a.recycle();

            int j = 0;
            final int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            // Every attribute except color and the alpha ones is treated as a state. A true value
            // stores the positive resource id and a false value stores the negated id. For
            // example, state_pressed true and state_enabled false give {pressed, -enabled}.
            for (int i = 0; i < numAttrs; i++) {
                final int stateResId = attrs.getAttributeNameResource(i);
                if (stateResId == android.R.attr.color) {
                    // Parsed separately.
                } else if (stateResId == android.R.attr.alpha) {
                    // Parsed separately.
                } else if (stateResId == Attrs.alpha) {
                    // Parsed separately.
                } else {
                    final boolean stateValue = attrs.getAttributeBooleanValue(i, false);
                    stateSpec[j++] = stateValue ? stateResId : -stateResId;
                }
            }
            // Cuts off the unused slots. An item with no state attributes gets an empty spec.
            stateSpec = StateSet.trimStateSet(stateSpec, j);

            final int color = modulateColor(baseColor, alphaMod);
            if (listSize == 0 || stateSpec.length == 0) {
            }
            colorList = GrowingArrays.appendInt(colorList, listSize, color);
            stateSpecList = (int[][]) GrowingArrays.append(stateSpecList, listSize, stateSpec);
            listSize++;
        }

        // Copies exactly listSize entries because the working arrays may have spare room. A
        // selector with no items gives empty arrays.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);

        return new ColorStateList(stateSpecs, colors);
    }

    private static int modulateColor(int color, float alphaMod) {
        // Keeps the RGB bits and replaces the alpha with the original alpha times alphaMod,
        // rounded. For example, 0x80FF0000 with 0.5 gives round(128 × 0.5) = 64, which is
        // 0x40FF0000.
        return (color & 0xffffff) | (Math.round(Color.alpha(color) * alphaMod) << 24);
    }

    private static TypedArray obtainAttributes(
            Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, plain Resources lookup is used, so theme attribute references cannot be
        // resolved.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }
}
