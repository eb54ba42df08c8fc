package com.ZenlaVan.USBeacon.Writer.Lib;

import com.ZenlaVan.USBeacon.App.Lib.USBeaconHttpCommand;

public class USBeaconHttpCommandWriter extends USBeaconHttpCommand {

    public USBeaconHttpCommandWriter(String _site) {
        super(_site);
    }

    @Override
    public String getViewedCountUrl(String mac, String viewedTimes) {
        return _url("addViewdTimes", "id", mac, "time", viewedTimes);
    }

    @Override
    public String getWriteBeaconUrl(String mac, String statue, String macAddr) {
        return _url("setBurn", "id", mac, "status", statue, "mac", macAddr);
    }

}
