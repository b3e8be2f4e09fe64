package callbacks;

/**
 * Names of the game callbacks that LoginManager's notices are meant for.
 */
public abstract class CallbackNames {
    /**
     * Only the string values name the game callbacks; the field names are not sent.
     */
    public static final String baseRetCallback = "onBaseRetNotify";
    public static final String loginCallback = "onLoginRetNotify";
    public static final String privilegeCallback = "onPrivilegeNotify";
}
