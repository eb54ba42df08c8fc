/*
 * One name and content pair, as kept in USBeaconDistData.extraData.
 */
package com.ZenlaVan.USBeacon.App.Lib;

public class USBeaconExtraColumn
{
	public String	name;
	public String	content;

	public USBeaconExtraColumn(String name, String content)
	{
		this.name = name;
		this.content = content;
	}
}
