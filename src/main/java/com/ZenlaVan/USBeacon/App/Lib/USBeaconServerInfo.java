/*
 * Groups a server address, a query UUID that starts null, and a download path.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.util.UUID;

public class USBeaconServerInfo
{
	public String	serverUrl		= "";
	public UUID		queryUuid		= null;
	public String	downloadPath	= "";
}
