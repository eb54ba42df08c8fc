/*
 * Supplies the writer app's two endpoint URLs, relying on the inherited site handling and URL
 * building.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import com.ZenlaVan.USBeacon.App.Lib.USBeaconHttpCommand;

public class USBeaconHttpCommandWriter extends USBeaconHttpCommand {

    public USBeaconHttpCommandWriter(String _site) {
        super(_site);
    }

    @Override
    public String getViewedCountUrl(String devId, String viewedTimes) {
        // Both methods pass an action name, then each parameter name followed by its value.
        return _url("addViewdTimes", "id", devId, "time", viewedTimes);
    }

    @Override
    public String getWriteBeaconUrl(String devId, String status, String macAddr) {
        return _url("setBurn", "id", devId, "status", status, "mac", macAddr);
    }

}
