// Stand-in for the QQ SDK (see Tencent): the listener of a QQ call.
package qqsdk;

public interface UiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
