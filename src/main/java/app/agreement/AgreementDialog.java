/*
 * Shows a chain of agreement dialogs, one item at a time, and reports each choice to a single
 * Callback. show() keeps only a weak reference to the activity and starts at item 0; showDialog()
 * builds one modal dialog per item. Accepting reports true and ends the chain, while declining
 * reports false and moves on to the next item. The caller can therefore receive several false
 * results before a true, or only falses if every item is declined. An empty or null list reports
 * true at once without showing anything.
 */
package app.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import dialogs.DialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

import resid.DialogViewIds;

/**
 * Holds the activity weakly, so an open chain of dialogs does not keep a finished activity alive;
 * the listener is replaced on every show() call.
 */
public class AgreementDialog {

    public interface Callback {
        void onResult(boolean accepted);
    }

    private WeakReference activityRef;
    private Callback listener;

    /**
     * A destroyed or finishing activity cannot host a new dialog, so any of these conditions makes
     * showDialog stop quietly without reporting a result.
     */
    private boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing() || activity.getBaseContext() == null;
    }

    // Shows the item at index; declining moves on to the next item
    private void showDialog(final List<AgreementItem> list, final int index) {
        // activityRef stays null until show() has been called with a non-empty list.
        if (this.activityRef == null) {
            return;
        }
        Activity activity = (Activity) this.activityRef.get();
        // The bounds check also ends the chain cleanly if the list shrank after a previous dialog
        // was shown.
        if (isActivityInvalid(activity) || list == null || list.size() <= index) {
            return;
        }
        AgreementItem agreementItem = list.get(index);
        Dialog dialog = DialogBuilder.create(activity).setTitle(agreementItem.title).setMessage(agreementItem.message).setPositiveButton(agreementItem.confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Accepting does not advance the index: for items A, B and C, declining A and then
                // accepting B gives false, then true, and C is never shown.
                dialogInterface.dismiss();
                if (AgreementDialog.this.listener != null) {
                    AgreementDialog.this.listener.onResult(true);
                }
            }
        }).setNegativeButton(agreementItem.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (AgreementDialog.this.listener != null) {
                    AgreementDialog.this.listener.onResult(false);
                }
                // Recursion through showDialog re-checks the activity on each step, so a chain
                // stops if the activity dies between dialogs.
                int nextIndex = index + 1;
                if (nextIndex < list.size()) {
                    AgreementDialog.this.showDialog(list, nextIndex);
                }
            }
        }).build();
        dialog.setCanceledOnTouchOutside(false);
        // With back-press and outside-touch cancelling both disabled, only the two buttons can
        // close the dialog, so every shown item produces exactly one onResult call.
        dialog.setCancelable(false);
        dialog.show();

        ((TextView) dialog.findViewById(DialogViewIds.messageView)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Expects the list produced by AgreementParser.buildAgreementList, which returns null for
     * empty input; that case lands in the immediate onResult(true) below.
     */
    public void show(Activity activity, List<AgreementItem> agreementInfo, Callback callback) {
        this.listener = callback;
        if (agreementInfo != null && !agreementInfo.isEmpty()) {
            this.activityRef = new WeakReference(activity);
            showDialog(agreementInfo, 0);
            return;
        }
        callback.onResult(true);
    }
}
