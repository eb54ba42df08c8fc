package com.ZenlaVan.BLE.USBeacon.Writer.Simple;

import com.ZenlaVan.USBeacon.App.Lib.XmlParserTags;

/** The service's answer to register, pw_get, add and update (result, gid) and to setBurn (status). */
public class XmlParserCreateAccount extends XmlParserTags
{
	public String	Xresult	= "";
	public String	Xgid	= "";
	public String	Xstatus	= "";

	@Override
	protected void onTag(String name, String text)
	{
		if (name.equals("result")) Xresult = text;
		else if (name.equals("gid")) Xgid = text;
		else if (name.equals("status")) Xstatus = text;
	}
}
