/*
 * Checks beacon list rules without a device: parsing of the list XML, the duplicate and removal
 * rules of USBeaconList, and lookup of one named entry in a zip. device() and parse() wrap device
 * elements in a root with a count. beacon() builds entries that differ only in the fields the list
 * compares.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconListRulesTest {
  static String device(String id, String version, String extra) {
    return "<device><id>" + id + "</id><version>" + version + "</version>" + extra + "</device>";
  }

  static USBeaconList parse(String devices) throws Exception {
    XmlParserUSBeaconList p = new XmlParserUSBeaconList();
    p.parse(new ByteArrayInputStream(("<ZenlaVan><count>2</count>" + devices + "</ZenlaVan>").getBytes("UTF-8")));
    return p.BeaconList;
  }

  @Test
  public void fourDevicesMakeOneEntryWithTheirSlots() throws Exception {
    // As the asserts show, four consecutive devices make one entry. Device 1 fills the Immediate
    // slot, device 2 Near and device 3 Far, and device 4 gives the entry its id and mac. Version
    // 3.12 on the first three and 312 on the fourth still give major 3 and minor 12. The group
    // starting at id -1 yields no entry.
    USBeaconList list = parse(device("1", "3.12", "<name>Desk</name><describe>near</describe>")
        + device("2", "3.12", "<mac_address>AA</mac_address><extend_a><name>k</name><content>v</content></extend_a>")
        + device("3", "3.12", "<extend_b><content>w</content></extend_b><extend_b></extend_b><other><x>1</x></other>")
        + device("4", "312", "<mac_address>BB</mac_address>")
        + device("-1", "1.1", "") + device("6", "1.1", "") + device("7", "1.1", "") + device("8", "1.1", ""));
    assertEquals(1, list.getList().size());
    USBeaconData d = list.getList().get(0);
    assertEquals(4, d.id);
    assertEquals(3, d.major);
    assertEquals(12, d.minor);
    assertEquals("BB", d.macAddress);
    assertEquals("AA", d.DistData.get(USBeaconData.Dist.Near).mac_address);
    assertEquals("near", d.DistData.get(USBeaconData.Dist.Immediate).description);
    assertEquals("v", d.DistData.get(USBeaconData.Dist.Near).extraData.get(0).content);
    // Far holds both extend_b items, the empty one included, and a missing name reads as an empty
    // string.
    assertEquals(2, d.DistData.get(USBeaconData.Dist.Far).extraData.size());
    assertEquals("", d.DistData.get(USBeaconData.Dist.Far).extraData.get(0).name);
  }

  static USBeaconData beacon(long id, String uuid, int major, String mac) {
    USBeaconData b = new USBeaconData();
    b.id = id;
    b.beaconUuid = uuid;
    b.major = major;
    b.macAddress = mac;
    return b;
  }

  @Test
  public void listFiltersIdsAndComparesMacOnlyWhenAsked() {
    USBeaconList list = new USBeaconList();
    list.addUSBeacon(beacon(-1, "U", 1, "AA"));
    // An id of -1 is refused.
    assertTrue(list.getList().isEmpty());
    list.addUSBeacon(beacon(1, "u", 1, "AA"));
    list.addUSBeacon(beacon(2, "U", 1, "BB"));
    // The second beacon matches the first despite a different id, mac and uuid letter case, so
    // addUSBeacon skips it, while addUSBeaconNotCompare adds it anyway.
    assertEquals(1, list.getList().size());
    list.addUSBeaconNotCompare(beacon(2, "U", 1, "BB"));
    assertEquals(2, list.getList().size());
    // With false the mac is ignored and uuid plus major decide. With true the mac CC must also
    // match, and no entry has it.
    assertTrue(list.hasUSBeacon(beacon(9, "U", 1, "CC"), false));
    assertFalse(list.hasUSBeacon(beacon(9, "U", 1, "CC"), true));
    assertFalse(list.hasUSBeacon(beacon(9, "U", 2, "AA"), false));
    // Removal takes the entry whose mac is BB and keeps AA.
    list.removeUSBeacon(beacon(9, "U", 1, "BB"));
    assertEquals("AA", list.getList().get(0).macAddress);
    assertEquals(1, list.getList().size());
    list.clearUSBeacons();
    assertNull(list.getUSBeacon(beacon(1, "U", 1, "AA"), false));
  }

  @Test
  public void zipLookupTakesTheEntryByItsName() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {
      zos.putNextEntry(new ZipEntry("dir/"));
      zos.putNextEntry(new ZipEntry("myxml.xml.bak"));
      zos.write(1);
      zos.putNextEntry(new ZipEntry("myxml.xml"));
      zos.write(new byte[] {7, 8});
    }
    USBeaconConnection conn = new USBeaconConnection();
    // Only the exact name matches: the directory and the .bak entry are passed over, an absent
    // name gives null, and so does a null stream.
    assertArrayEquals(new byte[] {7, 8}, conn.unZipFile(new ByteArrayInputStream(bos.toByteArray()), "myxml.xml"));
    assertNull(conn.unZipFile(new ByteArrayInputStream(bos.toByteArray()), "other.xml"));
    assertNull(conn.unZipFile(null, "myxml.xml"));
  }
}
