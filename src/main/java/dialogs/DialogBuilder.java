/*
 * Thin fluent wrapper over AlertDialog.Builder. Each setter forwards its arguments and returns
 * this so calls chain, and build creates the dialog without showing it.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the SDK's dialogs: title, message and up to two buttons. The message shows in the
 * view android.R.id.message.
 */
public class DialogBuilder {
    private final AlertDialog.Builder builder;

    /**
     * Private, so instances come only from create.
     */
    private DialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public Dialog build() {
        // Returns a dialog that is not yet shown; the caller must call show. Each build call
        // creates a separate dialog from the same settings.
        return builder.create();
    }
}
