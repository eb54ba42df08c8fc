package com.ZenlaVan.USBeacon.App.Lib;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads a flat XML answer of the service: each element's text is handed to onTag by its name. */
public abstract class XmlParserTags
{
	public void parse(InputStream in) throws XmlPullParserException, IOException
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			String tag = null;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next())
			{
				if (ev == XmlPullParser.START_TAG)
					tag = parser.getName();
				else if (ev == XmlPullParser.TEXT && tag != null)
					onTag(tag, parser.getText().trim());
				else if (ev == XmlPullParser.END_TAG)
					tag = null;
			}
		}
		finally
		{
			in.close();
		}
	}

	protected abstract void onTag(String name, String text);
}
