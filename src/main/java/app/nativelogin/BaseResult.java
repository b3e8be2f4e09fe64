/*
 * Serializable base for results delivered to LoginListener; errorCode 0 means success, and action
 * tells which kind of notice it is.
 */
package app.nativelogin;

import java.io.Serializable;

/**
 * 基础返回信息
 */
public abstract class BaseResult implements Serializable
{
	/**
	 * 通知类型
	 */
    public int action;

    /**
     * 返回码
     */
    public int errorCode;

    /**
     * 错误信息
     */
    public String errorMessage = "";

    /**
     * 错误详细信息
     */
    public String detail = "";

    /**
     * 额外数据
     */
    public int source;
    public String tag = "";
}
