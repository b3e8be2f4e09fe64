/*
 * An empty abstract class with no fields or methods, so it cannot be created directly.
 */
package cn.mividor.loginsdk.widget;

public abstract class WidgetBase {
	
}
