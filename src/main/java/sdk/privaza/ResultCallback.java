/*
 * Callbacks through which results reach the caller: login, base result, notice and requested
 * permissions.
 */
package sdk.privaza;

public interface ResultCallback{
    
    public void onLoginResult(UserInfo userInfo);
    
    public void onBaseRet(BaseInfo errInfo);
    
    public void onNotice(NoticeInfo noticeInfo);
    
    public void onPermissions(String[] permissions);

}
