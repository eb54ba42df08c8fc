/*
 * Builds the GET query URLs for the server API from the base URL given to the constructor. Each
 * public method chooses a func name and its parameter pairs and passes them to one of the _url
 * overloads.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.net.Uri;

public class USBeaconHttpCommand
{
	String	mUrl	= "http://www.vendor.example/api/func";

	public USBeaconHttpCommand(String url)
	{
		mUrl = url;
	}

	/**
	 * Only the values go through Uri.encode; the func name and the keys are appended as given. For
	 * example, getUpdateDataUrl("abc", 0) yields the base URL followed by
	 * "?func=getDataquery&dataquery_uuid=abc&time_stamp=0".
	 */
	protected String _url(String fun, String t1, String d1)
	{
		String strUri = this.mUrl + "?func=" + fun + "&" + t1 + "=" + Uri.encode(d1);
		return strUri;
	}

	protected String _url(String fun, String t1, String d1, String t2, String d2)
	{
		String strUri = this.mUrl + "?func=" + fun + "&" + t1 + "=" + Uri.encode(d1) + "&" + t2 + "=" + Uri.encode(d2);
		return strUri;
	}

	protected String _url(String fun, String t1, String d1, String t2, String d2, String t3, String d3)
	{
		String strUri = this.mUrl + "?func=" + fun + "&" + t1 + "=" + Uri.encode(d1) + "&" + t2 + "=" + Uri.encode(d2) + "&" + t3 + "=" + Uri.encode(d3);
		return strUri;
	}

	public String getFBLoginUrl(String fbId)
	{
		return _url("managerLogin", "login_type", "facebook", "account", fbId);
	}

	public String getEmailLoginUrl(String email, String password)
	{
		return _url("managerLogin", "login_type", "normal", "account", email, "password", password);
	}

	public String getUpdateDataUrl(String strUuid, long timeStamp)
	{
		return _url("getDataquery", "dataquery_uuid", strUuid, "time_stamp", "" + timeStamp);
	}

	public String getViewedCountUrl(String devId, String count)
	{
		return _url("addViewdTimes", "id", devId, "time", count);
	}

	public String getWriteBeaconUrl(String devId, String status, String macAddr)
	{
		return _url("setBurn", "id", devId, "status", status, "mac", macAddr);
	}
}
