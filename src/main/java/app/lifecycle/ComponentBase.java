/*
 * Abstract base that combines component callbacks with the context-menu listener and implements
 * neither.
 */
package app.lifecycle;

import android.content.ComponentCallbacks;
import android.view.View;

public abstract class ComponentBase implements ComponentCallbacks, View.OnCreateContextMenuListener {
}
