package com.ZenlaVan.USBeacon.App.Lib;

/** The service's answer to managerLogin: status, then the account's UUIDs and member id on success. */
public class XmlParserLogin extends XmlParserTags
{
	public String	status		= "";
	public String	acc_uuid	= "";
	public String	data_uuid	= "";
	public String	beacon_uuid	= "";
	public String	mbr_id		= "";

	@Override
	protected void onTag(String name, String text)
	{
		if (name.equals("status")) status = text;
		else if (name.equals("acc_uuid")) acc_uuid = text;
		else if (name.equals("data_uuid")) data_uuid = text;
		else if (name.equals("beacon_uuid")) beacon_uuid = text;
		else if (name.equals("mbr_id")) mbr_id = text;
	}
}
