/*
 * Holds an HTTP reply's status code and body text. They stay 0 and null until set, and toString
 * prints both.
 */
package cn.mividor.loginsdk.net;

/**
 * 网络请求结果：状态码与返回内容
 */
public class RestResult {
	private int statusCode;
	private String content;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "RestResult{statusCode=" + statusCode + ", content=" + content + "}";
	}
}
