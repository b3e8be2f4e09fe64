package protocol;

/**
 * Asks for a new ticket ct (and access token) of a QQ or WeChat login with its ticket ct; an expired ct
 * answers is_timeout 1.
 */
public class RefreshCTProtocol extends RefreshATProtocol {

    public RefreshCTProtocol(String appId, String appKey, String openId, String ct) {
        super(appId, appKey, openId, ct);
    }

    @Override
    protected String grantType() {
        // The only difference from RefreshATProtocol: every other field is the same.
        return "refresh_ct";
    }
}
