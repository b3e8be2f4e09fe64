/*
 * Reads a font-family XML resource into one of two results. With provider authority, package and
 * query attributes it returns a ProviderFontFamily wrapping a FontRequest with its certificates,
 * strategy and timeout. Without them it returns a FontFileFamily of font children, each with
 * weight, style, collection index, variation settings and file. parse finds the root,
 * readFontFamily chooses the result, and readFont reads one font element. skipElement consumes the
 * subtrees that go unused.
 */
package app.xmlres;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.core.provider.FontRequest;
import app.res.Styleables;

public abstract class FontResourceParser {

    public static FontFamilyItem parse(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        // Skips events before the root element and rejects a document that has none.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return parseFontFamily(parser, resources);
    }

    private static FontFamilyItem parseFontFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser is on a font-family start tag.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        final String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFontFamily(parser, resources);
        }
        skipElement(parser);
        return null;
    }

    private static FontFamilyItem readFontFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // Read without a theme, so values must be literals or plain resources.
        TypedArray array = resources.obtainAttributes(attrs, Styleables.fontFamily);
        String authority = array.getString(Styleables.fontFamilyProviderAuthority);
        String providerPackage = array.getString(Styleables.fontFamilyProviderPackage);
        String query = array.getString(Styleables.fontFamilyProviderQuery);
        final int certsId = array.getResourceId(Styleables.fontFamilyProviderCerts, 0);
        // Defaults when absent are a strategy of 1 and a timeout of 500, both passed to
        // ProviderFontFamily unchanged.
        final int strategy = array.getInteger(Styleables.fontFamilyFetchStrategy, 1);
        final int pollingTimeOut = array.getInteger(Styleables.fontFamilyFetchTimeout, 500);
        array.recycle();
        // All three provider attributes are needed for the provider form. If any one is missing,
        // the family is read from font children and the others are ignored.
        if (authority != null && providerPackage != null && query != null) {
            while ((type = parser.next()) != XmlPullParser.END_TAG) {
                skipElement(parser);
            }
            // A certsId of 0 gives an empty certificate list.
            List<List<byte[]>> certs = loadCertificates(resources, certsId);
            return new ProviderFontFamily(new FontRequest(
                    authority, providerPackage, query, certs), strategy, pollingTimeOut);
        }

        List<FontFile> fontFileList = new ArrayList<>();
        // Only direct font start tags become entries, and text events are ignored. The loop stops
        // at the family's own end tag because readFont and skipElement each consume their element
        // through its end tag.
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type != XmlPullParser.START_TAG)  {
                continue;
            }
            final String tag = parser.getName();
            if (tag.equals("font")) {
                fontFileList.add(readFont(parser, resources));
            } else {
                skipElement(parser);
            }
        }

        // A family with no font children returns null, not an empty family.
        if (fontFileList.isEmpty()) return null;
        return new FontFileFamily(fontFileList.toArray(new FontFile[fontFileList.size()]));
    }

    private static FontFile readFont(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray array = resources.obtainAttributes(attrs, Styleables.fontFamilyFont);
        // Each attribute comes from its primary index when present and from the fallback
        // otherwise. The defaults are weight 400, upright, and TTC index 0.
        final int weight = array.getInt(array.hasValue(Styleables.fontFamilyFontWeight)
                ? Styleables.fontFamilyFontWeight : Styleables.fontFamilyFontWeightFallback, 400);
        // The font is italic only when the style value is exactly 1.
        final boolean isItalic = 1 == array.getInt(array.hasValue(Styleables.fontFamilyFontStyle)
                ? Styleables.fontFamilyFontStyle : Styleables.fontFamilyFontStyleFallback, 0);
        final int ttcIndexAttr = array.hasValue(Styleables.fontFamilyFontTtcIndex)
                ? Styleables.fontFamilyFontTtcIndex : Styleables.fontFamilyFontTtcIndexFallback;
        final String varSettings = array.getString(array.hasValue(Styleables.fontFamilyFontVariationSettings)
                ? Styleables.fontFamilyFontVariationSettings : Styleables.fontFamilyFontVariationSettingsFallback);
        final int ttcIndex = array.getInt(ttcIndexAttr, 0);
        final int fontAttr = array.hasValue(Styleables.fontFamilyFontFile)
                ? Styleables.fontFamilyFontFile : Styleables.fontFamilyFontFileFallback;
        // The file attribute is read twice: as a resource id, which is 0 when it is not a
        // reference, and as a string.
        final int resId = array.getResourceId(fontAttr, 0);
        String fontFileName = array.getString(fontAttr);

        array.recycle();

        // Consumes the rest of the font element so readFontFamily resumes at the next sibling.
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            skipElement(parser);
        }

        return new FontFile(fontFileName, weight, isItalic, varSettings,
                ttcIndex, resId);
    }

    /**
     * Called on a start tag and returns after the matching END_TAG. Starting from <a> in
     * <a><b/></a>, depth goes 2 at <b>, 1 at </b> and 0 at </a>.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int type;
        int depth = 1;
        while (depth > 0) {
            type = parser.next();
            switch (type) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * TypedArray.getType exists only from API 21. On older versions the type is read from a
     * TypedValue that getValue fills.
     */
    private static int getAttributeType(final TypedArray arr, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return arr.getType(position);
        }

        TypedValue val = new TypedValue();
        arr.getValue(position, val);
        return val.type;
    }

    /**
     * Accepts either an array of references to string arrays, giving one certificate set per
     * array, or a single string array, giving one set. The type of the first element decides
     * which. An id of 0 or an empty array gives an empty list.
     */
    public static List<List<byte[]>> loadCertificates(Resources resources, int id) {
        if (id == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(id);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> signatures = new ArrayList<>();
            if (getAttributeType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    final int certId = typedArray.getResourceId(i, 0);
                    // Entries that are not references resolve to 0 and are skipped.
                    if (certId == 0) {
                        continue;
                    }
                    signatures.add(decodeCertificates(resources.getStringArray(certId)));
                }
            } else {
                signatures.add(decodeCertificates(resources.getStringArray(id)));
            }

            return signatures;
        } finally {
            // The finally block releases the array on the early return and on exceptions as well.
            typedArray.recycle();
        }
    }

    private static List<byte[]> decodeCertificates(String[] arrays) {
        List<byte[]> result = new ArrayList();
        for (String encodeCert: arrays) {
            // Flag 0 is Base64.DEFAULT. An invalid string throws IllegalArgumentException.
            result.add(Base64.decode(encodeCert, 0));
        }
        return result;
    }

    /**
     * The provider-backed result. mode and timeout hold the fetch strategy and timeout read from
     * the family tag.
     */
    public static final class ProviderFontFamily implements FontFamilyItem {
        private final FontRequest request;
        private final int mode;
        private final int timeout;

        public ProviderFontFamily(FontRequest request, int mode, int timeout) {
            this.request = request;
            this.mode = mode;
            this.timeout = timeout;
        }

        public int getMode() {
            return mode;
        }

        public FontRequest getRequest() {
            return request;
        }

        public int getTimeout() {
            return timeout;
        }
    }

    /**
     * The local-file result. It holds the array it is given, in the document order of the font
     * elements.
     */
    public static final class FontFileFamily implements FontFamilyItem {
        private final FontFile[] fonts;

        public FontFileFamily(FontFile[] fonts) {
            this.fonts = fonts;
        }

        public FontFile[] getFonts() {
            return fonts;
        }
    }

    /**
     * One font element. fileName is the file attribute as a string, and resourceId is its
     * reference, or 0 if it has none.
     */
    public static final class FontFile {
        private final String fileName;
        private int weight;
        private boolean italic;
        private String variationSettings;
        private int ttcIndex;
        private int resourceId;

        public FontFile(String name, int weight, boolean italic, String variationSettings,
                        int ttcIndex, int id) {
            this.fileName = name;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = id;
        }

        public String getFileName() {
            return fileName;
        }

        public int getResourceId() {
            return resourceId;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public String getVariationSettings() {
            return variationSettings;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }

    /**
     * Marker with no members, implemented by both result types so parse can return either one.
     */
    public interface FontFamilyItem {
    }

}
