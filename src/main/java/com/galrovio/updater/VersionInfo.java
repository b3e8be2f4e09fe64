/*
 * Plain holder that XMLParserUtil fills from the version file, one field per element. Fields stay
 * 0 or null when their element is absent.
 */
package com.galrovio.updater;

/**
 * What the server's version file says of the latest version.
 */
public class VersionInfo
{
	/**
	 * Parsed with Integer.parseInt, so a non-numeric value makes the whole parse return null.
	 */
	private int versionCode;
	private String downloadURL;
	private String apkName;
	private String apkMd5;
	private String displayMessage;

	public int getVersionCode() { return versionCode; }
	public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
	public String getDownloadURL() { return downloadURL; }
	public void setDownloadURL(String downloadURL) { this.downloadURL = downloadURL; }
	public String getApkName() { return apkName; }
	public void setApkName(String apkName) { this.apkName = apkName; }
	public String getApkMd5() { return apkMd5; }
	public void setApkMd5(String apkMd5) { this.apkMd5 = apkMd5; }
	public String getDisplayMessage() { return displayMessage; }
	public void setDisplayMessage(String displayMessage) { this.displayMessage = displayMessage; }
}
