/*
 * A dialog that lists bonded and newly discovered Bluetooth devices, sorts each into a device type
 * by name prefix, and reports the one the user picks to a listener. mBtList, keyed by address,
 * holds every listed device with a flag telling bonded entries from discovered ones.
 * pairedBTdevice refreshes the bonded entries and rebuilds the three row layouts from the whole
 * map, while discovery results forwarded to onBTReceive are stored and appended to the new-device
 * layout. Clicking an unbonded row starts bonding and the bond-state broadcast triggers a rebuild;
 * clicking a bonded row calls the listener and holds the dialog in a connecting state until
 * checkconnect clears it.
 */
package com.ixvivik.kd.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.WirelessDevice;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.InterfaceType;
import com.ixvivik.kd.AppGlobalVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothScanDialog extends DialogFragment {
    /**
     * Used only to look up display names of wireless sensors when rows are built; it is null when
     * the no-argument constructor is used.
     */
    private WELSANO mySDK;

    /**
     * Works out to 17 characters; a click key shorter than this shows the "unSupported device"
     * toast instead of acting.
     */
    public static final int MAC_ADDRESS_LENGTH = "00:00:00:00:00:00".length();

    /**
     * WIRELLESS_ONLY hides the paired non-wireless list and its title after each rebuild; the
     * wireless and new-device lists are shown in both modes.
     */
    public enum ScanMode {FULL, WIRELLESS_ONLY}

    /**
     * onActivityResult reloads the bonded devices only when it receives this request code.
     */
    public static final int BLUETTOTH_REQUEST_ENABLE_BT = 0xBB01;
    private BluetoothAdapter mBluetoothAdapter = null;
    private LinearLayout mPairedDeviceListLayout;
    private LinearLayout mPairedDeviceWLListLayout;
    private LinearLayout mNewDeviceListLayout;
    private Button mBtnScan;

    private TextView mTvTitle;
    private ProgressBar mProgressBar;
    private ImageButton mBtnExit;

    private ScanMode mScanMode = ScanMode.FULL;
    private BluetoothScanDialogListener mBluetoothScanDialogListener = null;
    /**
     * Bonded devices whose address is in this list get no row; setConnectedSensorAddressList
     * appends, so repeated calls add up.
     */
    private List<String> mConnectedSensorAddressList = new ArrayList<>();
    private TextView mpairedtexview;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private View v;
    public boolean isDialogClosed = false;
    private Button btn_UseGps;
    private LinearLayout ll_noti_gps_view;

    public interface BluetoothScanDialogListener {
        public void bluetoothScanDialogResult(BluetoothScanDialog dialogFragment, BluetoothType bType, String bName, String bAddress);
    }

    private Map<String, String> hashMap = new HashMap<>();

    // Member fields
    private boolean isdisscovering;
    /**
     * Set once a bonded device has been handed to the listener; while it is true, scan clicks and
     * row clicks do nothing and a finished discovery keeps the progress bar. Only checkconnect
     * clears it. The isdisscovering flag above is true from doDiscovery until the
     * discovery-finished broadcast, and pairing clears it early.
     */
    boolean isconnectingflg = false;
    /**
     * ispaired is true for entries taken from the bonded set and false for ones found by
     * discovery; ClearBThashmap(true) removes only the bonded ones.
     */
    private class BTDeviceConnectinfo {
        public BluetoothDevice mBTdevice;
        public BluetoothType mIFtype;
        public Boolean ispaired;
        public BTDeviceConnectinfo(BluetoothDevice btDevice, BluetoothType IFtype, Boolean paird)
        {
            mBTdevice = btDevice;
            mIFtype = IFtype;
            ispaired = paird;
        }
    }

    /**
     * Entries outlive rebuilds: pairedBTdevice clears only bonded entries, so devices found
     * earlier are listed again in the new-device section. A smart cart has a second entry under
     * its address plus "1".
     */
    private Map<String, BTDeviceConnectinfo> mBtList = new HashMap<>();

    public BluetoothScanDialog(WELSANO mySDK)
    {
        this.mySDK = mySDK;
    }
    // The platform re-creates a dialog it showed through this constructor, as after the process
    // ended in the background. Its SDK is gone, so it closes at once (see onCreate).
    public BluetoothScanDialog()
    {
        this(null);
    }
    public void setScanMode(ScanMode scanMode) { mScanMode = scanMode; }
    /**
     * Appends to the existing list instead of replacing it.
     */
    public void setConnectedSensorAddressList(List<String> connectedSensorAddressList) { mConnectedSensorAddressList.addAll(connectedSensorAddressList); }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) dismiss();
        Log.i("kbm", "BluetoothScanDialog onCreate= ");
        // AndroidX requires the launcher to be registered during creation, before the fragment
        // starts; its callback only reads the result, and the list reload happens in
        // onActivityResult.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            result.getData();
                        }
                    }
                });
        // On devices without Bluetooth this is null; onCreateView then skips BluetoothStart, and
        // pairedBTdevice, doDiscovery and cancelBTDiscovery return early.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getText(R.string.bluetooth_not_valiable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running scan so the adapter does not keep discovering after the dialog is
        // gone.
        cancelBTDiscovery();
        isDialogClosed = true;
        super.onDestroy();
        Log.e("kbm", "MeasureRunSetupDialog onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.bluetoothscandialog, container, false);
        // Touches outside do not close the dialog; only the exit button, the location button or
        // dismiss from code do.
        getDialog().setCanceledOnTouchOutside(false);
        mpairedtexview = v.findViewById(R.id.title_paired_devices_if);
        mPairedDeviceListLayout = v.findViewById(R.id.paired_devices);
        mPairedDeviceWLListLayout = v.findViewById(R.id.paired_devices_wl);
        mNewDeviceListLayout = v.findViewById(R.id.new_devices);

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getText(R.string.bluetooth_not_valiable), Toast.LENGTH_LONG).show();
        } else {
            // Must run after the three list layouts and the paired title are found, because
            // pairedBTdevice fills and shows them.
            BluetoothStart();
        }

        ll_noti_gps_view = v.findViewById(R.id.ll_noti_gps_view);
        /////위치 설정 //////////
        btn_UseGps = v.findViewById(R.id.btn_UseGps);
        // Opens the system location settings and closes this dialog.
        btn_UseGps.setOnClickListener(clickBtn -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            dismiss();
        });



        mBtnScan = (Button) v.findViewById(R.id.btn_bluetooth_scan);
        // The button disables itself; it is enabled again when discovery finishes while not
        // connecting, when a bond completes or fails, or by checkconnect.
        mBtnScan.setOnClickListener(btnScan -> {
            if (!isconnectingflg) {
                doDiscovery();
                btnScan.setEnabled(false);
            }
        });

        mTvTitle = (TextView) v.findViewById(R.id.text_title_bluetooth);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar_bluetooth);
        mBtnExit = (ImageButton) v.findViewById(R.id.btn_bluetooth_exit);
        mBtnExit.setOnClickListener(view -> {
            cancelBTDiscovery();
            getDialog().dismiss();
        });

        if (true == AppGlobalVar.isChromium()) {
            v.findViewById(R.id.tv_bluetooth_dialog_ischromium).setVisibility(View.VISIBLE);
        }

        return v;
    }


    public void setBluetoothScanDialogListener(BluetoothScanDialogListener bluetoothScanDialogListener) {
        mBluetoothScanDialogListener = bluetoothScanDialogListener;
    }


    public void BluetoothStart() {
        // When Bluetooth is off, the lists stay empty until the enable request returns to
        // onActivityResult.
        if (false == mBluetoothAdapter.isEnabled()) {
            // If Bluetooth is not on, request to enable
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETTOTH_REQUEST_ENABLE_BT);
            activityResultLauncher.launch(enableBtIntent);
        } else {
            pairedBTdevice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("kbm","bluetooth onActivityResult requestCode="+requestCode + "resultCode="+resultCode);

        // The reload runs whatever resultCode is, so a refused request still rebuilds the lists
        // from whatever the adapter reports as bonded.
        if( requestCode ==  BLUETTOTH_REQUEST_ENABLE_BT ) { Log.e("kbm","bluetooth onActivityResult ="+requestCode);
            pairedBTdevice();
        }
    }

    /**
     * Removes every entry whose key occurs inside str. For a plain address this removes that
     * address's own entry, but not a smart cart's "address1" entry, which is longer than str.
     */
    private void RemoveBTaddressdev(String str) // only remove device.
    {
        Iterator<Map.Entry<String, BTDeviceConnectinfo>> iterator = mBtList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BTDeviceConnectinfo> entry = iterator.next();
            if( str.contains( entry.getKey()) ) {
                iterator.remove(); // 현재 entry 삭제
            }
        }
    }

    /**
     * Removes entries whose paired flag equals the argument, leaving the others in place.
     */
    private void ClearBThashmap(boolean ispaird)
    {
        Iterator<Map.Entry<String, BTDeviceConnectinfo>> iterator = mBtList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BTDeviceConnectinfo> entry = iterator.next();
            if( ispaird == entry.getValue().ispaired ) {
                iterator.remove(); // 현재 entry 삭제
            }
        }
    }


    /**
     * Rebuilds all rows: bonded entries are refreshed from the adapter, then every map entry,
     * discovered ones included, is placed by its paired flag and type. With no bonded devices only
     * the placeholder row is added.
     */
    public void pairedBTdevice() {
        if(mBluetoothAdapter == null) return;
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        ClearBThashmap(true);
        // Add previously paired devices to the array

        mNewDeviceListLayout.removeAllViews();
        mPairedDeviceListLayout.removeAllViews();
        mPairedDeviceWLListLayout.removeAllViews();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice pairDevice : pairedDevices) {
                Log.e("kbm", "pairedDevices  = " + pairDevice.getName() + " size : " + pairedDevices.size() );
                {
                    boolean connected = false;
                    // A device is skipped if its address matches any entry, so rows never appear
                    // for devices listed as already connected.
                    for (String connectedAddress : mConnectedSensorAddressList) {
                        if (pairDevice.getAddress().equals(connectedAddress) == true) {
                            connected = true;
                        }
                    }
                    // Skip devices that are already connected
                    if (connected == true) continue;
                }
                {
                    // Drops a discovered entry for this address before adding it again as bonded;
                    // otherwise createBTList would find the key and keep ispaired false.
                    RemoveBTaddressdev(pairDevice.getAddress());

                    createBTList(pairDevice, null, true);
                }

            }

            // HashMap iteration order is unspecified, so row order follows neither bonding nor
            // discovery order. A bonded smart cart gives two rows, one in the paired list and one
            // in the wireless list, each keyed to its own map entry.
            mBtList.forEach((key, info) -> {
                TextView deviceRow = createBTTextView (info , null, key );
                {
                    if( deviceRow != null ) {
                        if( info.ispaired ) {
                            if( info.mIFtype == BluetoothType.WIRELESS_SENSOR ) {
                                Log.e("kbm", "mPairedDeviceWLListLayout  = " + info.mBTdevice.getName() + " ispaird : " + info.ispaired );
                                mPairedDeviceWLListLayout.addView(deviceRow);
                            }
                            else {
                                mPairedDeviceListLayout.addView(deviceRow);
                            }
                        }
                        else {
                            mNewDeviceListLayout.addView(deviceRow);
                        }
                    }
                }
            });
        } else {
            // The placeholder row carries the dummy address, so clicking it does nothing.
            mPairedDeviceListLayout.addView(createBTTextView (null , (String) getText(R.string.bluetooth_no_device_paired), null ));
        }
        if (mScanMode == ScanMode.WIRELLESS_ONLY) {
            mpairedtexview.setVisibility(View.GONE);
            mPairedDeviceListLayout.setVisibility(View.GONE);
        } else {
            mpairedtexview.setVisibility(View.VISIBLE);
            mPairedDeviceListLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns the new entry, or null when the device is null, has no name, matches no prefix, or
     * its address is already stored. The order of the prefix tests decides ties, and the second
     * prefix of SMARTLINKER is treated as FREELINKER.
     */
    private BTDeviceConnectinfo createBTList(BluetoothDevice btDevice, String  str, Boolean ispair )
    {
        BluetoothType deviceIF = BluetoothType.NONE;

        if(btDevice != null)
        {
            String btDeviceName = btDevice.getName();
            if (btDeviceName != null) {
                Log.e("kbm", "createBTTetView  = " + btDeviceName);

                if ((btDeviceName.contains(InterfaceType.FREELINKER.prifix[0]))
                        || (btDeviceName.contains(InterfaceType.FREELINKER.prifix[1]))
                        || (btDeviceName.contains(InterfaceType.SMARTLINKER.prifix[1]))) {
                    deviceIF = BluetoothType.FREELINKER;
                } else if (btDeviceName.contains(InterfaceType.FREELINKER2.prifix[0])) {
                    deviceIF = BluetoothType.FREELINKER2;
                } else if (btDeviceName.contains(InterfaceType.SMARTLINKER.prifix[0])) {
                    deviceIF = BluetoothType.SMARTLINKER;
                } else if (btDeviceName.contains(InterfaceType.SMARTSENSORBOX.prifix[0])) {
                    deviceIF = BluetoothType.SENSORBOX;
                } else if (btDeviceName.contains(InterfaceType.SMARTCART.prifix[0])) {
                    deviceIF = BluetoothType.SMARTCART;
                } else if (btDeviceName.contains(InterfaceType.WIRELESSSENSOR.prifix[0])) {
                    deviceIF = BluetoothType.WIRELESS_SENSOR;
                } else if (btDeviceName.contains(InterfaceType.KD_WEATHER.prifix[0])) {
                    deviceIF = BluetoothType.KD_WEATHER;
                } else {
                    Log.d("SK", "Unidentified device = " + btDeviceName);
                }
                // A separate test afterwards sets WIRELESS_SENSOR whenever the name contains that
                // prefix, whatever the chain above chose.
                if (btDeviceName.contains(InterfaceType.WIRELESSSENSOR.prifix[0])) {
                    deviceIF = BluetoothType.WIRELESS_SENSOR;
                } else {
                    Log.d("SK", "Unidentified device = " + btDeviceName);
                }
            }
            Log.e("SK", "mBtList size.  = " + mBtList.size());
            // Devices left as NONE are not stored, so they never get a row.
            if (deviceIF != BluetoothType.NONE) {
                String btAddress = btDevice.getAddress();
                // A device reported twice by discovery gets null the second time, so no duplicate
                // row is added.
                if (mBtList.get(btAddress) == null) {
                    BTDeviceConnectinfo eachinfo = new BTDeviceConnectinfo(btDevice, deviceIF, ispair);
                    mBtList.put(btAddress, eachinfo);

                    if (deviceIF == BluetoothType.SMARTCART) {
                        // A smart cart is also listed as a wireless sensor under a suffixed key
                        BTDeviceConnectinfo eachinfo2 = new BTDeviceConnectinfo(btDevice, BluetoothType.WIRELESS_SENSOR, ispair);
                        mBtList.put(btAddress + "1", eachinfo2);
                    }
                    // Only the main entry is returned, so during discovery a smart cart shows one
                    // row; its suffixed entry is shown at the next rebuild.
                    return eachinfo;
                }
            }
        }
        return null;
    }
    /**
     * With no device info, the row shows btstr as given. With a device, the name is split on "-":
     * for a name "ABC-12" with no SDK name, it shows orange "ABC", red "-12", then the address in
     * grey. With an SDK name, that name replaces "ABC" and the full device name follows in grey.
     * Returns null when there is no text to show.
     */
    private TextView createBTTextView(BTDeviceConnectinfo btconnectioninfo, String  btstr, String calbackparam)
    {
        TextView retv = null;
        String displaytext = btstr;
        // This dummy address marks rows without a device; the click listener returns as soon as it
        // sees it.
        String btAddress = "00000000";
        if( btconnectioninfo != null ) {
            if( btconnectioninfo.mIFtype != BluetoothType.NONE ) {
                btAddress = btconnectioninfo.mBTdevice.getAddress();
                String btDeviceName = btconnectioninfo.mBTdevice.getName();
                String displayname = mySDK.Wirelesssensorgetname(WirelessDevice.WLSensorUtil.getSensorIDByBTname(btDeviceName));
                {
                    if ( displayname != null ) {
                        // Only the first two pieces are used, so "A-B-C" is shown as "A" and "-B".
                        String[] btnamecubunja = btDeviceName.split("-");
                        if( btnamecubunja.length >= 2 )
                            displaytext = "<font  color=\"#FF8030\">" + displayname + "</font> <font  color=\"#FF1010\">-" + btnamecubunja[1] + "</font> ";
                        else
                            displaytext = "" + displayname;

                        displaytext += "<br/><font  color=\"#A0A0A0\">" + btDeviceName;
                    } else {
                        String[] btnamecubunja = btDeviceName.split("-");
                        if (btnamecubunja.length >= 2 && btnamecubunja[1] != null)
                            displaytext = "<font  color=\"#FF8030\">" + btnamecubunja[0] + "</font> <font color=\"#FF1010\">-" + btnamecubunja[1] + "</font> " + "<br/><font   color=\"#909090\">" + btAddress;
                        else
                            displaytext = "<font  color=\"#FF8030\">" + btDeviceName + "</font> <br/><font color=\"#A0A0A0\">" + btAddress;
                    }

                }
            }
        }
        View rowView = getActivity().getLayoutInflater().inflate(R.layout.btdevice_name, null,false);
        retv = (TextView) rowView .findViewById(R.id.tv_bluetooth_name);

        if( displaytext != null ) {
            retv.setText(Html.fromHtml(displaytext));

            // The click key is calbackparam when given, which can be a smart cart's suffixed key,
            // and otherwise the device address.
            if( calbackparam == null )
                retv.setOnClickListener(new BTDeviceClickListener(btAddress));
            else
                retv.setOnClickListener(new BTDeviceClickListener(calbackparam));
        } else {
            retv = null;
        }
        return retv;
    }
    /**
     * Builds a plain-text row from the same layout, with no HTML and no click handling.
     */
    private TextView createTextViewdel(String btstr)
    {
        TextView retv = null;

        View rowView = getActivity().getLayoutInflater().inflate(R.layout.btdevice_name, null,false);
        retv = rowView .findViewById(R.id.tv_bluetooth_name);

        if( btstr != null )
            retv.setText(btstr);
        return retv;
    }
    /**
     * Holds the mBtList key that its row stands for.
     */
    private class BTDeviceClickListener implements View.OnClickListener {
        private String btAddress;
        public BTDeviceClickListener(String btAddress) {
            this.btAddress = btAddress;
        }
        @Override
        public void onClick(View v) {
            if( isconnectingflg == false) {
                cancelBTDiscovery();
                TextView btdevicename = (TextView) v;

                // Rows whose text is shorter than two characters are ignored.
                if( btdevicename.getText().toString().length() < 2 ) return;
                if( true == btAddress.contains("00000000") ) return;

                // A smart cart's suffixed key is 18 characters long and passes this check, so it
                // selects the wireless-sensor entry.
                if (MAC_ADDRESS_LENGTH <= btAddress.length()) {
                    BTDeviceConnectinfo info = mBtList.get(btAddress);
                    if( info != null) {
                        Log.d("sjh", "블루투스 타입 = "+info.mIFtype);
                        // For an unbonded device, bonding is started and its result arrives as
                        // ACTION_BOND_STATE_CHANGED in onBTReceive, which rebuilds the lists; a
                        // second click then connects. isdisscovering is cleared because the scan
                        // was just cancelled, so the finished broadcast leaves the pairing display
                        // alone.
                        if( info.mBTdevice.getBondState() == BluetoothDevice.BOND_NONE ) { //페어링 진행 전
                            isdisscovering = false;
                            boolean ret = info.mBTdevice.createBond();
                            mBtnScan.setEnabled(false);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mTvTitle.setText(R.string.bluetooth_pairing);
                            Log.d("packet/bonding", "createBond : " + ret);
                        }
                        else {
                            // For a bonded device, the dialog stays open showing the connecting
                            // state, with scan and row clicks blocked until checkconnect resets
                            // them.
                            mBluetoothScanDialogListener.bluetoothScanDialogResult (
                                BluetoothScanDialog.this, info.mIFtype, info.mBTdevice.getName(), info.mBTdevice.getAddress());
                            getDialog ().setCanceledOnTouchOutside (false);
                            isconnectingflg = true;
                            mBtnScan.setEnabled(false);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mTvTitle.setText(R.string.bluetooth_connect_device);
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), "unSupported device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // Rows for devices already stored from an earlier scan come only from the rebuild below,
        // because createBTList gives them no new entry when discovery reports them again.
        Log.e("kbm", "doDiscovery()");

        if (mBluetoothAdapter == null) return;

        pairedBTdevice();

        // Indicate scanning in the title
        mProgressBar.setVisibility(View.VISIBLE);
        mTvTitle.setText(R.string.bluetooth_scanning);

        // Request discover from BluetoothAdapter
        isdisscovering = true;
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * mTvTitle is null until onCreateView has run, so the title update is guarded. The progress
     * bar and scan button are left as they are.
     */
    private void cancelBTDiscovery() {
        if (mBluetoothAdapter == null) return;
        mBluetoothAdapter.cancelDiscovery();
        if( mTvTitle != null) mTvTitle.setText(R.string.bluetooth_select_msg);
    }

    /**
     * A row is added only when createBTList stored a new entry for the device.
     */
    private void addnewdevicetestview(BluetoothDevice btDevice) {

        BTDeviceConnectinfo getdata = createBTList(btDevice, null, false);

        Log.e("kbm", "new device =" + btDevice.getName() + "\n" + btDevice.getAddress()+" type:"+btDevice.getType());
        if( getdata != null )
        {
            TextView btnforadd = createBTTextView (getdata ,null, null);
            if( btnforadd != null ) {
                mNewDeviceListLayout.addView(btnforadd);
            }
        }
    }

    /**
     * Handles the discovery and bond broadcasts that are passed in here; other actions are
     * ignored. Bonded devices reported by discovery are skipped because pairedBTdevice already
     * lists them.
     */
    public void onBTReceive (Context con, Intent intent)
    {
        String action = intent.getAction();
        Log.e("kbm","nonBTReceive =" + action );
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // If it's already paired, skip it, because it's been listed already
            if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                addnewdevicetestview(btDevice);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // When discovery is finished, change the Activity title
            if(isdisscovering == true) {
                // While a connection is pending, the progress bar and disabled scan button are
                // kept, and only the empty-list placeholder is handled.
                if(isconnectingflg == false) {
                    mProgressBar.setVisibility(View.GONE);
                    mTvTitle.setText(R.string.bluetooth_select_msg);
                    mBtnScan.setEnabled(true);
                }

                if (mNewDeviceListLayout.getChildCount() == 0) {
                    mNewDeviceListLayout.addView(createBTTextView (null , (String) getText(R.string.bluetooth_not_found), null ));
                }
            }
            // Always cleared, so a later finished broadcast that this dialog did not start changes
            // nothing.
            isdisscovering = false;
        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { // 장치 팔링 요청시 완료 유무 체크
            // Covers both a completed bond and a bonding attempt that dropped back to no bond.
            // Either way the idle display is restored and the lists are rebuilt, so a newly bonded
            // device moves into a paired section.
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            Log.e("SK", "ACTION_BOND_STATE_CHANGED bondState:  " + state + " previousBondState :" + prevState);
            if(state == BluetoothDevice.BOND_BONDED || (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING)) {
                mProgressBar.setVisibility (View.GONE);
                mTvTitle.setText(R.string.bluetooth_select_msg);
                mBtnScan.setEnabled (true);

                pairedBTdevice();
            }
        }

    }

    /**
     * Acts only while a connection is pending: it shows the failure text, hides progress and
     * allows scanning and row clicks again.
     */
    public void checkconnect(int targetPort) {
        if( isconnectingflg == true ) {
            mTvTitle.setText(R.string.bluetooth_connect_fail);
            mProgressBar.setVisibility(View.GONE);
            isconnectingflg = false;
            mBtnScan.setEnabled(true);
        }
    }

}
