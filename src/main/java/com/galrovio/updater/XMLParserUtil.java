/*
 * Pull-parses the version file into a VersionInfo, taking element text by tag name wherever the
 * tag appears, without checking the root or the nesting. Unknown tags are skipped, missing ones
 * leave their field unset, and a repeated tag keeps its last value.
 */
package com.galrovio.updater;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the version file, for example:
 * <pre>
 * &lt;update&gt;
 *   &lt;versionCode&gt;2&lt;/versionCode&gt;
 *   &lt;downloadURL&gt;GameAssistant.apk&lt;/downloadURL&gt;
 *   &lt;apkName&gt;GameAssistant.apk&lt;/apkName&gt;
 *   &lt;apkMd5&gt;0123456789abcdef0123456789abcdef&lt;/apkMd5&gt;
 *   &lt;displayMessage&gt;What is new&lt;/displayMessage&gt;
 * &lt;/update&gt;
 * </pre>
 * Returns null when the file is not such XML.
 */
public class XMLParserUtil
{
	public static VersionInfo getUpdateInfo(InputStream is) throws IOException
	{
		VersionInfo info = new VersionInfo();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for(int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if(type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				// A non-numeric versionCode throws NumberFormatException, which also yields null.
				// Read errors from the stream propagate as IOException instead.
				if("versionCode".equals(name))
					info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
				else if("downloadURL".equals(name))
					info.setDownloadURL(parser.nextText().trim());
				else if("apkName".equals(name))
					info.setApkName(parser.nextText().trim());
				else if("apkMd5".equals(name))
					info.setApkMd5(parser.nextText().trim());
				else if("displayMessage".equals(name))
					info.setDisplayMessage(parser.nextText());
			}
		}
		catch(XmlPullParserException | NumberFormatException e)
		{
			e.printStackTrace();
			return null;
		}
		return info;
	}
}
