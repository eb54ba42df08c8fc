package com.ZenlaVan.USBeacon.App.Lib;

/** The service's answer to getDataquery: status, and the address of the list zip on success. */
public class XmlParserDownloadFile extends XmlParserTags
{
	public String	status	= "";
	public String	zipPath	= "";

	@Override
	protected void onTag(String name, String text)
	{
		if (name.equals("status")) status = text;
		else if (name.equals("zip_path")) zipPath = text;
	}
}
