package colors;

import android.content.Context;

public abstract class ColorUtil {
    /**
     * The colour that the resource colorRes holds.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorRes) {
        // The theme-less form of getColor; an unknown id throws Resources.NotFoundException.
        return context.getResources().getColor(colorRes);
    }
}
