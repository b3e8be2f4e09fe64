package app.nativelogin;

// 提示文案的字符串资源ID
public abstract class StringRes
{
	public static int logoutMsgRes = 2131427385;
	public static int timeoutMsgRes = 2131427412;
	public static int wxNotInstalledMsgRes = 2131427391;
}
