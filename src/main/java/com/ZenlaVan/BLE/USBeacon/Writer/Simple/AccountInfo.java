/*
 * Plain mutable holder for one account's fb name and id, account and query UUIDs, a list of beacon
 * UUIDs, and a user id and password.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountInfo {
  public String fbName;
  public String fbId;
  public UUID accountUuid;
  public UUID queryUuid;
  public List<UUID> beaconUuid = new ArrayList<UUID>();
  public String userId;
  public String userPassword;
}
