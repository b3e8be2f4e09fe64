/*
 * Callback with a failure path and a success path, both carrying a value of type T.
 */
package cn.mividor.loginsdk.listener;

public interface PhoneListener<T> {

	void onFail(T message);

	void onSuccess(T msg);
}
