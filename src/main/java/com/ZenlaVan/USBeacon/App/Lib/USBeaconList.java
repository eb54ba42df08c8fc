/*
 * Keeps an in-memory list of USBeaconData records and finds them by matching a scanned iBeaconData
 * through USBeaconData.equals, with or without comparing the MAC. Lookups walk the list in
 * insertion order and return the first match. Both add methods drop records whose id is -1, and
 * addUSBeacon also drops a record that already matches one in the list.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//////////////////////////////////////////////////////////////////////////////////////
public class USBeaconList
{
	List<USBeaconData> mList;
	
	public USBeaconList()
	{
		mList = new ArrayList<USBeaconData>();
	}
	
	public boolean loadUSBeaconListFile(String strPathFile)
	{
	  File usBeaconFile = new File(strPathFile);
	  if(!usBeaconFile.exists())
		  return false;
	  
	  return false;
	}
	
	public boolean hasUSBeacon(iBeaconData iBeacon, boolean isCompareMAC)
	{
		if(getUSBeacon(iBeacon, isCompareMAC) != null) 
			return true;
		return false;
	}
	
	public USBeaconData getUSBeacon(iBeaconData iBeacon, boolean isCompareMAC)
	{
		// An empty or null list gives null, so hasUSBeacon reports false.
		if(mList == null || mList.isEmpty())
				return null;
		for(Iterator<USBeaconData> it = mList.iterator(); it.hasNext(); ) {
			USBeaconData usB = it.next();
			if(usB.equals(iBeacon, isCompareMAC))
				return usB;
		}
		return null;
	}
	
	public List<USBeaconData> getList()
	{
		return mList;
	}
	
	public void addUSBeacon(USBeaconData beacon)
	{
		// An id of -1 marks a record that is never stored.
		if(-1L == beacon.id)
			return ;
		// The MAC is ignored here, so a second record matching an earlier one is dropped and the
		// first one stays.
		USBeaconData usB = getUSBeacon(beacon, false);
		if(usB == null)
			mList.add(beacon);
	}

  /**
   * Appends even when a matching record is already present; the XML parser adds its records this
   * way.
   */
  public void addUSBeaconNotCompare(USBeaconData beacon)
  {
    if(-1L == beacon.id)
      return ;
    mList.add(beacon);
  }
	
  public void setUSBeacon(int idx, USBeaconData beacon)
  {
    mList.set(idx, beacon);
  }
  
	public void removeUSBeacon(USBeaconData iBeacon)
	{
		for(Iterator<USBeaconData> it = mList.iterator(); it.hasNext(); ) {
			USBeaconData usB = it.next();
			// Only the first record that matches with the MAC compared is removed, and the break
			// ends iteration right after the removal.
			if(usB.equals(iBeacon, true)) {
				mList.remove(usB);
				break;
			}
		}
	}
	
	public void clearUSBeacons()
	{
		mList.clear();
	}
}
//////////////////////////////////////////////////////////////////////////////////////
