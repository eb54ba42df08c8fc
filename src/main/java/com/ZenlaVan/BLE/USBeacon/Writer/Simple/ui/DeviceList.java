/*
 * Activity that lists server beacons from THLApp's shared BeaconList: a create row first, then one
 * NEW row for each entry whose MAC address is empty. During onCreate, an entry whose MAC matches
 * App.MacAddress has its name, major, minor and offset id copied into THLApp, and UIMain opens at
 * once. Tapping a row fills or clears those same THLApp fields, then opens UIMain and finishes.
 * The back button and the back key return to UIBLEList. The inner adapter draws each ListItemD by
 * showing one of four TextViews in a shared row layout and hiding the rest.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconData;
import com.ZenlaVan.USBeacon.App.Lib.USBeaconList;
import com.ZenlaVan.Util.THLLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceList extends Activity implements View.OnClickListener {

    ListView mListView = null;
    BLEListAdapterD mListAdapter = null;
    THLApp App = null;
    Button serverback, close;
    TextView tRemind, CreateDevice, NewDevice, NotSynce, Synced;
    View tvRemind;

    /**
     * Holds only the entries shown as NEW rows, in row order, so a row position minus one indexes
     * into it.
     */
    USBeaconList NewBeaconList = null;
    /**
     * For each NEW row, the index of its entry in App.BeaconList; published to THLApp after the
     * scan.
     */
    List<Integer> NewServerDevicePosition = new ArrayList<Integer>();
    /**
     * Counts the entries scanned so far in onCreate; it is the index recorded for each NEW row.
     */
    int ListCount = 0;

    /**
     * Filled in onCreate and read by the adapter to size every row from the screen width.
     */
    DisplayMetrics metrics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.serverdata);

        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //----- get the application context -----
        App = THLApp.getApp();

        NewBeaconList = new USBeaconList();

        App.isBLEin = false;

        //----- Find Views -----
        serverback = (Button)this.findViewById(R.id.serverback);
        serverback.setOnClickListener(this);
        serverback.setBackgroundResource(R.drawable.bg_btn_info_config_back);

        close = (Button)this.findViewById(R.id.close);
        close.setOnClickListener(this);
        close.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom);

        tRemind = (TextView)this.findViewById(R.id.remind);
        tvRemind = findViewById(R.id.remind_layout);

        CreateDevice = (TextView)this.findViewById(R.id.Create_New_Device);
        NewDevice = (TextView)this.findViewById(R.id.NEW_DEVICE);
        NotSynce = (TextView)this.findViewById(R.id.NOT_SYNCE);
        Synced = (TextView)this.findViewById(R.id.SYNCED);

        //---- Create list ----
        mListAdapter = new BLEListAdapterD(this);
        mListView = (ListView)this.findViewById(R.id.device_list);
      mListView.setAdapter(mListAdapter);
      // The create row is always added first, at position 0, so NEW rows start at position 1; the
      // click handler depends on this offset.
      mListAdapter.addItem(new ListItemD(ListItemD.Type.CREATE));

      if(App.BeaconList != null)
      {
        NewServerDevicePosition.clear();

        THLLog.d("check", "list size" + App.BeaconList.getList().size());

        for (USBeaconData serverdata : App.BeaconList.getList())
        {
          // An empty MAC marks an entry as not yet bound. Example: BeaconList [A with a
          // non-matching MAC, B with "", C with ""] gives rows CREATE, B, C, NewBeaconList [B, C]
          // and positions [1, 2].
          if(serverdata.macAddress.equals(""))
          {
            mListAdapter.addItem(new ListItemD(ListItemD.Type.NEW, "NAME/" + serverdata.name + "\nMAC/" + serverdata.macAddress + "\nUUID/" + serverdata.beaconUuid + "\nMAJOR/MINOR/" + serverdata.major + "." + serverdata.minor + "\n"));
            NewBeaconList.addUSBeaconNotCompare(serverdata);
            NewServerDevicePosition.add(ListCount);
          }
          else
          {
            // Case-insensitive MAC match: the device is already known to the server, so its data
            // is copied into THLApp and the list is skipped.
            if(serverdata.macAddress.toUpperCase().equals(App.MacAddress.toUpperCase()))
            {
              THLLog.d("major", "ID:" + serverdata.id);

              App.servername = serverdata.name;
              App.servermajor = String.valueOf(serverdata.major);
              App.serverminor = String.valueOf(serverdata.minor);
              // Stores the id minus 3 as text; the click handler applies the same offset, so
              // change both together.
              App.serverID = String.valueOf(serverdata.id-3);

              Intent intent = new Intent(this, UIMain.class);
              DeviceList.this.startActivity(intent);
              DeviceList.this.finish();
              // Ends the scan, so ListCount is not incremented and later entries are not listed;
              // the positions collected so far are still published below.
              break;
            }
          }
          ListCount++;
        }

        // Shares the list object itself, so THLApp sees the same positions this activity recorded.
        App.NewServerDevicePosition = NewServerDevicePosition;
      }

      mListAdapter.notifyDataSetChanged();

        //---- Listener for items in the list view ----
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ListItemD item = ((ListItemD) mListAdapter.getItem(position));

                if(item.type == ListItemD.Type.CREATE)
                {
                    // Create row: resets the shared fields to blank and -1 before UIMain opens.
                    App.servername = "";
                    App.servermajor = "-1";
                    App.serverminor = "-1";
                    App.serverID = "";

                    Intent intent = new Intent(DeviceList.this, UIMain.class);
                    DeviceList.this.startActivity(intent);
                    DeviceList.this.finish();
                }
                else
                {
                    // position-1 skips the create row. With rows CREATE, B, C, tapping position 2
                    // picks NewBeaconList index 1, which is C.
                    USBeaconData serverdata = NewBeaconList.getList().get(position-1);

                    THLLog.d("major", "ID:" + serverdata.id);

                    App.servername = serverdata.name;
                    App.servermajor = String.valueOf(serverdata.major);
                    App.serverminor = String.valueOf(serverdata.minor);
                    App.serverID = String.valueOf(serverdata.id-3);
                    // Keeps the raw row position, which still includes the create row's offset of
                    // one.
                    App.List_position = position;

                    Intent intent = new Intent(DeviceList.this, UIMain.class);
                    DeviceList.this.startActivity(intent);
                    DeviceList.this.finish();
                }

                THLLog.d("major", "po:" + position + ":" +App.serverID);
            }
        });
        // Resets the scan counter once the list has been built.
        ListCount = 0;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.serverback:
                Intent intent = new Intent(this, UIBLEList.class);
                DeviceList.this.startActivity(intent);
                DeviceList.this.finish();
                break;
            case R.id.close:
                // When the reminder is hidden, shows it and restores the normal background.
                // Otherwise hides both the reminder and the close button itself and switches the
                // button's background.
                if(tvRemind.getVisibility() == View.GONE)
                {
                    tvRemind.setVisibility(View.VISIBLE);
                    close.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom);
                }
                else
                {
                    tvRemind.setVisibility(View.GONE);
                    close.setVisibility(View.GONE);
                    close.setBackgroundResource(R.drawable.bg_btn_ble_list_bottom_show);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key returns to the BLE device list
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent(this, UIBLEList.class);
            DeviceList.this.startActivity(intent);
            DeviceList.this.finish();
        }
        return false;
    }

    /**
     * Backs the list with an ArrayList of ListItemD rows; row order is insertion order.
     */
    class BLEListAdapterD extends BaseAdapter{
        private Context mContext;
        List<ListItemD> mListItems = new ArrayList<ListItemD>();

        public BLEListAdapterD(Context c){
            mContext = c;
        }

        @Override
        public int getCount () {
            return mListItems.size();
        }

        @Override
        public Object getItem (int position) {
            // Returns null, instead of throwing, when the position is past the end; the position
            // must not be negative.
            return (!mListItems.isEmpty() && mListItems.size() > position) ? mListItems.toArray()[position] : null;
        }

        public String getItemText (int position) {
            return (!mListItems.isEmpty() && mListItems.size() > position) ? ((ListItemD) mListItems.toArray()[position]).text1 : null;
        }

        @Override
        public long getItemId(int position){
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused; otherwise a new one is inflated from itemlist.
            if(view == null){
                view = View.inflate(mContext, R.layout.itemlist, null);
            }

            if (!mListItems.isEmpty() && mListItems.size() > position){
                TextView tvCreate, tvNew, tvNotSync, tvSynced;

                tvCreate = (TextView) view.findViewById(R.id.Create_New_Device);
                tvNew = (TextView) view.findViewById(R.id.NEW_DEVICE);
                tvNotSync = (TextView) view.findViewById(R.id.NOT_SYNCE);
                tvSynced = (TextView) view.findViewById(R.id.SYNCED);

                ListItemD mItem = (ListItemD) mListItems.toArray()[position];

                // Each branch shows one TextView and hides the other three, because a recycled
                // view may last have drawn a row of another type.
                if(ListItemD.Type.CREATE == mItem.type)
                {
                    // Row height is a third of the screen width: for a 1080 px wide screen,
                    // (int)(356.4) gives 356 px.
                    tvCreate.setHeight((int)(metrics.widthPixels*0.33));
                    tvCreate.setVisibility(View.VISIBLE);
                    tvCreate.setBackgroundResource(R.drawable.bg_btn_createdevice);

                    tvNew.setVisibility(View.GONE);
                    tvNotSync.setVisibility(View.GONE);
                    tvSynced.setVisibility(View.GONE);
                }
                else if(ListItemD.Type.NEW == mItem.type)
                {
                    tvNew.setVisibility(View.VISIBLE);
                    tvNew.setBackgroundResource(R.drawable.bg_btn_new);
                    tvNew.setHeight((int)(metrics.widthPixels*0.33));

                    tvNotSync.setVisibility(View.GONE);
                    tvSynced.setVisibility(View.GONE);
                    tvCreate.setVisibility(View.GONE);

                    tvNew.setText(mItem.text1);
                }
                else if(ListItemD.Type.NOT_SYNCE == mItem.type)
                {
                    tvNotSync.setVisibility(View.VISIBLE);
                    tvNotSync.setBackgroundResource(R.drawable.bg_btn_not_synce);
                    tvNotSync.setHeight((int)(metrics.widthPixels*0.33));

                    tvCreate.setVisibility(View.GONE);
                    tvNew.setVisibility(View.GONE);
                    tvSynced.setVisibility(View.GONE);

                    tvNotSync.setText(mItem.text1);
                }
                else if(ListItemD.Type.SYNCED == mItem.type)
                {
                    tvSynced.setVisibility(View.VISIBLE);
                    tvSynced.setBackgroundResource(R.drawable.bg_btn_synced);
                    tvSynced.setHeight((int)(metrics.widthPixels*0.33));

                    tvCreate.setVisibility(View.GONE);
                    tvNew.setVisibility(View.GONE);
                    tvNotSync.setVisibility(View.GONE);

                    tvSynced.setText(mItem.text1);
                }
            }else{
                // Positions past the end of the list get a hidden view.
                view.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) // 設定當選項被點選時的反應 (true - 可反應)
        {
            // Only positions inside the list can be clicked.
            return mListItems.size() > position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView call isEnabled for each row.
            return false;
        }

        public boolean addItem(ListItemD item) {
            mListItems.add(item);
            return true;
        }

        /**
         * ArrayList.set throws IndexOutOfBoundsException when location is outside the list.
         */
        public boolean setItem(int location, ListItemD item) {
            mListItems.set(location, item);
            return true;
        }

        // Remove all devices items.
        public void clearNewDevices() {
            // Find the device item position, remove it and all items after it.
            int posNewItem = -1;
            // posNewItem becomes the index of the first row that is not CREATE; if every row is
            // CREATE it stays -1 and nothing is removed.
            int size = mListItems.size();
            for (int i = 0; i < size; i++) {
                if (ListItemD.Type.CREATE != mListItems.get(i).type) {
                    posNewItem = i;
                    break;
                }
                else if (ListItemD.Type.NEW == mListItems.get(i).type) {
                    posNewItem = i;
                    break;
                }
            }
            if (-1 != posNewItem) {
                // Each removal shifts later rows down to posNewItem. Example: [CREATE, NEW, NEW]
                // gives posNewItem 1, and two removals leave [CREATE].
                while (mListItems.size() > posNewItem) {
                    mListItems.remove(posNewItem);
                }
            }
        }
    }
}
