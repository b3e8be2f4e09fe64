/*
 * Wraps a plain Dialog whose content comes from the gyt_material_dialog layout, found by name
 * through RHelper. The constructor inflates it and caches the title, message and two button views.
 * The setters write into those views, and show and dismiss pass straight through to the Dialog.
 * Nothing here dismisses it on a click.
 */
package cn.mividor.loginsdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.mividor.loginsdk.utils.RHelper;

/**
 * SDK提示对话框：标题、内容与两个按钮（布局 gyt_material_dialog），按钮点击由调用方关闭对话框
 */
public class MaterialDialog extends WidgetBase {
	private Dialog dialog;
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;

	public MaterialDialog(Context context) {
		dialog = new Dialog(context);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(RHelper.getLayoutResIDByName(context, "gyt_material_dialog"));
		// Each view is found by resource name at runtime, so the host app's layout must define
		// these ids.
		titleView = (TextView) dialog.findViewById(RHelper.getIdResIDByName(context, "gyt_dialog_title"));
		messageView = (TextView) dialog.findViewById(RHelper.getIdResIDByName(context, "gyt_dialog_message"));
		positiveButton = (Button) dialog.findViewById(RHelper.getIdResIDByName(context, "gyt_dialog_positive"));
		negativeButton = (Button) dialog.findViewById(RHelper.getIdResIDByName(context, "gyt_dialog_negative"));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
