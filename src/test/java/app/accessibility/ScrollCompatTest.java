/*
 * Checks that ScrollCompat writes the horizontal and vertical maximum scroll offsets onto an
 * AccessibilityEvent, read back through the event's own getters.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollCompatTest {
    @Test
    public void setsMaxScrollOnRecord() {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        // The two values differ, 40 and 70, so swapped X and Y would fail the asserts.
        ScrollCompat.applyMaxScrollX(event, 40);
        ScrollCompat.applyMaxScrollY(event, 70);
        assertEquals(40, event.getMaxScrollX());
        assertEquals(70, event.getMaxScrollY());
    }
}
