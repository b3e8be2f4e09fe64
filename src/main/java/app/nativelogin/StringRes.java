/*
 * Resource IDs for the logout, session-timeout and WeChat-not-installed messages that NativeLogin
 * shows.
 */
package app.nativelogin;

import com.galrovio.GameAssistant.R;

// 提示文案的字符串资源ID
public abstract class StringRes
{
	public static int logoutMsgRes = R.string.privaza_logout_msg;
	public static int timeoutMsgRes = R.string.privaza_timeout_msg;
	public static int wxNotInstalledMsgRes = R.string.privaza_wx_not_installed;
}
