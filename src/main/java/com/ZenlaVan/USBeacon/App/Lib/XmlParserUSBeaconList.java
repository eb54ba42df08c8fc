/*
 * Reads an XML stream whose root is a ZenlaVan element into the records of the public BeaconList.
 * parse sets up a pull parser without namespace processing and always closes the stream. readFeed
 * walks the root's children, skips count and hands each device element to readDeviceData, which
 * sends known tags to readKeyData, extend_ tags to readDeviceExtData and skips the rest. Device
 * elements come in groups of four: the first of each group creates a record, and each element
 * fills the distance slot given by its position in the group.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/////////////////////////////////////////////////////////////////////////////////////////////
//名称：USBeaconList.xml 剖析辅助类
//////////////////////////////////////////////////////////////////////////////////////////
public class XmlParserUSBeaconList
{
  public USBeaconList BeaconList;
  
  /**
   * A null namespace makes require check only the event type and tag name.
   */
  private static final String ns = null;
  
  public XmlParserUSBeaconList()
  {
    BeaconList = new USBeaconList();
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  public void parse(InputStream in) throws XmlPullParserException, IOException {
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser detect the encoding from the stream.
      parser.setInput(in, null);
      // Moves to the root start tag so that readFeed's require can check it.
      parser.nextTag();
      readFeed(parser);
    } finally {
      in.close();
    }    
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  // parser top tag
  private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Any other root makes require throw XmlPullParserException.
    parser.require(XmlPullParser.START_TAG, ns, "ZenlaVan");
    // devIdx & 3 is the position within a group of four; for example the sixth device (devIdx 5)
    // gives 1 and fills slot 1 of the record created at devIdx 4.
    int devIdx = 0;
    USBeaconData ubd = null;
    while (parser.next() != XmlPullParser.END_TAG) {
      // filter
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;
      String name = parser.getName();
      if (name.equals("count")) {
        skip(parser);
       }
      else if (name.equals("device")) {
    	if((devIdx & 3) == 0) {  
          ubd = new USBeaconData();
          ubd.group = "XML";
    	}
        readDeviceData(ubd, devIdx & 3, parser);
        // The record is added right after its first element; the next three elements change the
        // same object, which is already in the list.
        if((devIdx & 3) == 0) BeaconList.addUSBeaconNotCompare(ubd);
        devIdx++;
      }
    }  
  }
  
  private void readDeviceData(USBeaconData ubd, int dist, XmlPullParser parser) throws XmlPullParserException, IOException {
    String[] keyArr = { "id", "version", "name", "beacon_uuid", "mac_address", "mac_status", "distance",
        "describe", "tel", "url", "img", "note", "youtube" };
    // The dist argument indexes USBeaconData.Dist.values() to pick the slot that this element
    // fills.
    parser.require(XmlPullParser.START_TAG, ns, "device");
    String keyName;
    int keyIdx;
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;
      keyName = parser.getName();
      // look the tag up among the known keys
      for (keyIdx = keyArr.length - 1; keyIdx >= 0; keyIdx--) {
        if (keyArr[keyIdx].equals(keyName)) {
          readKeyData(ubd, dist, parser, keyArr[keyIdx]);
          break;
        }
      }
      if (keyIdx < 0) {
        if (keyName.startsWith("extend_"))
          readDeviceExtData(ubd, dist, parser, keyName);
        else skip(parser);
      }
    }
  }
  
  /**
   * Collects the name and content children, each defaulting to an empty string; a later duplicate
   * overwrites an earlier one. Each extend_ tag appends one USBeaconExtraColumn to the slot's
   * extraData.
   */
  private void readDeviceExtData(USBeaconData ubd, int dist, XmlPullParser parser, String keyName) throws XmlPullParserException,
      IOException {
    parser.require(XmlPullParser.START_TAG, ns, keyName);
    String extName = "";
    String extContent = "";
    String extTmp;
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;
      String name = parser.getName();
      if (name.equals("name")) {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        extTmp = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        extName = extTmp;
      }
      else if (name.equals("content")) {
        parser.require(XmlPullParser.START_TAG, ns, "content");
        extTmp = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "content");
        extContent = extTmp;
      }
    }
    USBeaconDistData bDistData = ubd.DistData.get(USBeaconData.Dist.values()[dist]);
    bDistData.extraData.add(new USBeaconExtraColumn(extName, extContent));
  }

  private void readKeyData(USBeaconData ubd, int dist, XmlPullParser parser, String name) throws IOException,
      XmlPullParserException {
    // Each key tag must open and close around plain text; require throws otherwise.
    parser.require(XmlPullParser.START_TAG, ns, name);
    String keyData = readText(parser);
    parser.require(XmlPullParser.END_TAG, ns, name);

    USBeaconDistData bDistData = ubd.DistData.get(USBeaconData.Dist.values()[dist]);
    if(name.equals("id")) {
      // Integer.valueOf throws NumberFormatException on non-numeric text.
      ubd.id = Integer.valueOf(keyData);
    }
    else if(name.equals("version")) {
      // A version of "1.2" gives major 1 and minor 2; without a dot both stay as they were.
      int findIdx = keyData.indexOf('.');
      if(-1 != findIdx) {
        String strMajor = keyData.substring(0, findIdx);
        String strMinor = keyData.substring((findIdx+1));
        ubd.major = Integer.valueOf(strMajor);
        ubd.minor = Integer.valueOf(strMinor);
      }
    }
    else if(name.equals("name")) {
      ubd.name = keyData;
    }
    else if(name.equals("beacon_uuid")) {
      ubd.beaconUuid = keyData;
    }
    else if(name.equals("mac_address")) {
      // The record-level field is written by each of the group's elements, so the last one that
      // has the tag wins.
      ubd.macAddress = keyData;
      bDistData.mac_address = keyData;
    }
    else if(name.equals("mac_status")) {
      ubd.mac_status = keyData;
      bDistData.mac_status = keyData;
    }
    else if(name.equals("distance")) {
      
    }
    else if(name.equals("describe")) {
      bDistData.description = keyData;
    }
    else if(name.equals("tel")) {
      bDistData.phone = keyData;
    }
    else if(name.equals("url")) {
      bDistData.strWebUrl = keyData;
    }
    else if(name.equals("img")) {
      bDistData.strImageUrl = keyData;
    }
    else if(name.equals("note")) {
      bDistData.remark = keyData;
    }
    else if(name.equals("youtube")) {
      bDistData.youtube = keyData;
    }
  }   

  /**
   * For an empty element next() lands directly on END_TAG, so the result is "" and the parser
   * already sits where the caller's END_TAG require expects it.
   */
  private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      // After the text, nextTag moves onto the closing tag.
      parser.nextTag();
    }
    return result;
  }
  ////////////////////////////////////////////////////////////////////////////////
  private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    // Depth counting consumes the whole subtree; for example <a><b/></a> takes depth from 1 to 2,
    // then to 1, then to 0, leaving the parser on </a>.
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
       case XmlPullParser.END_TAG:
         depth --;
         break;
        case XmlPullParser.START_TAG:
          depth ++;
          break;
      }
    }
  }
}
/////////////////////////////////////////////////////////////////////////////////////////////
