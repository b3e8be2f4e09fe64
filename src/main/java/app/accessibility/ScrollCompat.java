/*
 * Static helpers that copy a maximum horizontal or vertical scroll offset straight onto an
 * accessibility record.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityRecord;

public abstract class ScrollCompat {
    public static void applyMaxScrollX(AccessibilityRecord record, int value) {
        record.setMaxScrollX(value);
    }

    public static void applyMaxScrollY(AccessibilityRecord record, int value) {
        record.setMaxScrollY(value);
    }
}
