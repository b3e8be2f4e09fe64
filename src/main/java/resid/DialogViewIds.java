package resid;

/**
 * Not final, so the value is read when used rather than copied into callers.
 */
public abstract class DialogViewIds {
    // The message view of a dialog that dialogs.DialogBuilder builds.
    public static int messageView = android.R.id.message;
}
