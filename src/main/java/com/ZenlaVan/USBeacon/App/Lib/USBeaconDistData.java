/*
 * Holds one beacon's descriptive record as public fields that all start as empty strings, plus an
 * open list of extra name and content pairs.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.util.ArrayList;
import java.util.List;

public class USBeaconDistData
{
	public String	mac_address	= "";
	public String	mac_status	= "";
	public String	description	= "";
	public String	phone		= "";
	public String	strWebUrl	= "";
	public String	strImageUrl	= "";
	public String	remark		= "";
	public String	youtube		= "";
	public List<USBeaconExtraColumn>	extraData	= new ArrayList<USBeaconExtraColumn>();
}
