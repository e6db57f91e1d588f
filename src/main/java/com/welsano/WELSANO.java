/*
 * Gives the app one entry point to the sensor hardware. It owns an SMBLInterface that does the
 * transport work and a four-slot array of per-channel sensor descriptions that is handed to
 * scanning and measuring. The sensor catalogue is static, loaded by loadSensorinfoFromXml and
 * shared by every instance, and recognition returns false until it is loaded. SMTOpen must come
 * first because it creates mInterface, which most other methods call without a null check;
 * SMTClose discards the interface and marks the object closed. A disconnect reported by the
 * interface clears the channel array and the sensor count through init.
 */
package com.welsano;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.koreadigital.common.ArrayUtil;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScSensorInformations;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SENSOR_ID_CODE;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class WELSANO {

    public static final int SENSOR_MAX_CHNUM = 4;
    public static ScSensorInformations SMBLSensorInfos = null;

    /**
     * Slot i stands for channel i and is null when no sensor is known there. The same array is
     * handed to the interface's scan, init and measurement calls, and it is only ever cleared in
     * place, never replaced.
     */
    private ScSensorInfo[] mSensorChannelInfo = new ScSensorInfo[SENSOR_MAX_CHNUM];
    private int mConnectSensorCount = 0;

    private State mState = State.OPEN;

    private UsbManager active_usbmgr;
    private PendingIntent active_usbpintent;
    private SensorManager active_sm;
    public SMBLInterface mInterface;
    public String mInterfacesimpleinfo = "";

    public WELSANO() {
        ArrayUtil.fill(mSensorChannelInfo, null);
    }

    /**
     * A missing or unreadable file leaves SMBLSensorInfos as it was, and the method returns false
     * only if the catalogue is still null. Otherwise postLoadProc runs on whatever catalogue is
     * held, which may come from an earlier load, before the method returns true.
     */
    public static boolean loadSensorinfoFromXml(String filepath) {
        Log.d("kbm", "loadSensorinfoFromXml xmlfilepath= " + filepath);
        Persister serializer = new Persister();
        File source = new File(filepath);
        if (source.exists()) {
            try {
                SMBLSensorInfos = serializer.read(ScSensorInformations.class, source);
            } catch (Exception e) {
                Log.e("kbm", e.toString());
            }
        }

        if (SMBLSensorInfos == null) {
            Log.e("kbm", "xml file open error = " + filepath);
            return false;
        }
        SMBLSensorInfos.postLoadProc();
        Log.d("kbm", "xmlversion = " + SMBLSensorInfos.XMLVersion);
        return true;
    }

    /**
     * Needs the catalogue loaded first; returns null when no entry has this sensor ID.
     */
    public String Wirelesssensorgetname(SENSOR_ID_CODE wscode) {
        ScSensorInfo si = SMBLSensorInfos.findSensorInfoBySensorID(wscode);
        if (si != null)
            return si.BasicInfo.fullname;
        return null;
    }

    public boolean SMTOpen(Context context, UsbManager usbmgr, PendingIntent usbpintent, SensorManager sm) {
        this.active_usbmgr = usbmgr;
        this.active_usbpintent = usbpintent;
        this.active_sm = sm;
        mInterface = new SMBLInterface(new SMBLInterface.SMBLInterfaceListener() {
            @Override
            public void onDisconnectInterface() {
                WELSANO.this.init();
            }
        });
        // Starts with the USB interface and no Bluetooth type. changeInterface later reuses the
        // managers stored above.
        mInterface.initDevice(context, SMBLInterface.SMBL_INTERFACE_DEVICE_TYPE_USB, BluetoothType.NONE.Value, null, null, usbmgr, usbpintent, sm);
        return true;
    }

    /**
     * Resets only the per-channel state kept here; the interface itself is untouched.
     */
    private void init() {
        mConnectSensorCount = 0;
        mInterfacesimpleinfo = "";
        ArrayUtil.fill(mSensorChannelInfo, null);
    }

    /**
     * Re-initialises the existing interface with the managers saved by SMTOpen, so SMTOpen must
     * have run.
     */
    public boolean changeInterface(Context context, int connectiontypeval, int interfacetypeval, String btdeviceaddr, String btdevicename) {
        return mInterface.initDevice(context, connectiontypeval, interfacetypeval, btdeviceaddr, btdevicename,
                active_usbmgr, active_usbpintent, active_sm);
    }

    public void setBatteryNotifier(BatteryNotifier notifier) {
        mInterface.setBatteryNotifier(notifier);
    }

    /**
     * mInterface is null afterwards, so every method that uses it without a check throws until
     * SMTOpen runs again.
     */
    public boolean SMTClose() {
        mInterface.closeinterface();
        mInterface = null;
        init();
        mState = State.CLOSE;
        return true;
    }

    public boolean isClosed() {
        return mState == State.CLOSE;
    }

    /**
     * Also rebuilds mInterfacesimpleinfo as the interface name, a connection tag, and the firmware
     * text in parentheses on a second line. The tag is (USB) for USB, the wireless connection type
     * for a Bluetooth wireless sensor, (BT) for other Bluetooth devices, and nothing otherwise.
     * For example, a USB interface yields the name plus (USB), a newline, then the firmware in
     * parentheses.
     */
    public String SMTGetFrimwareVersion() {
        if (mInterface == null)
            return null;
        String firmwaremsg = mInterface.getFirmwareVer();
        ConnectionType ctype = mInterface.getInterfaceConnectType();

        if (ctype == ConnectionType.USB) {
            mInterfacesimpleinfo = mInterface.getInterfaceName() + "(USB)\n(" + firmwaremsg + ")";
        } else if (ctype == ConnectionType.BLUETOOTH) {
            if (mInterface.InterfaceDevice.getDeviceType() == InterfaceType.WIRELESSSENSOR) {
                WirelessDevice wd = (WirelessDevice) mInterface.InterfaceDevice;
                mInterfacesimpleinfo = mInterface.getInterfaceName() + "(" + wd.getWirelessConnectionType() + ")\n(" + firmwaremsg + ")";
            } else {
                mInterfacesimpleinfo = mInterface.getInterfaceName() + "(BT)\n(" + firmwaremsg + ")";
            }

        } else {// wifi인경우 추가함
            mInterfacesimpleinfo = mInterface.getInterfaceName() + "\n(" + firmwaremsg + ")";
        }
        return firmwaremsg;
    }

    public boolean SMTFrimwareUpdate(byte[] firmware, byte[] bootfirmware) {
        if (mInterface != null) {
            return mInterface.frimwareUpdate(firmware, bootfirmware);
        } else {
            return false;
        }
    }

    public boolean SMTFrimwareUpdate(byte[] firmware, ProgressDialog sm_pdialog, Activity act) {
        if (mInterface != null) {
            return mInterface.frimwareUpdate_for_newinterface(firmware, sm_pdialog, act);
        } else {
            return false;
        }
    }

    /**
     * Clears local state even when no interface exists.
     */
    public void SMTSetInterfaceExit() {
        init();
        if (mInterface != null) {
            mInterface.setInterfaceExit();
        }
    }

    //세부기능 테스트
    public boolean SMTTestFuction() {
        if (SMBLSensorInfos == null)
            return false;
        if (mInterface != null) {
            return mInterface.ScanSensor(mSensorChannelInfo);
        }
        return false;
    }

    public ScSensorInfo[] getSensorList() {
        return mSensorChannelInfo;
    }

    /**
     * Requires an open interface; a negative result is taken as no sensors, so every channel slot
     * is emptied.
     */
    public int SMTDetectSensor() {
        int retval = mInterface.SensorDetect();
        if (retval < 0) {
            ArrayUtil.fill(mSensorChannelInfo, null);
        }
        return retval;
    }

    public void SMTSetInterfaceDisconnect() {
        init();
        mInterface.setInterfaceDisconnect();
    }

    /**
     * The command-skip flag stays set across the scan, init and I2C check, and is cleared on each
     * return made after it was set. When the scan reports false, InitSensor is skipped but the I2C
     * check still runs.
     */
    public boolean SMTRecognizeSensor() {
        if (SMBLSensorInfos == null)
            return false;
        if (mInterface != null) {
            mInterface.sensordetect_for_command_skip = true;
            if (mInterface.ScanSensor(mSensorChannelInfo)) {
                if (mInterface.InitSensor(mSensorChannelInfo) == false) {
                    Log.e("SMTRecognizeSensor", "fail");
                    mInterface.sensordetect_for_command_skip = false;
                    return false;
                }
            }
            if (mInterface.SetI2cSensorCheckData(mSensorChannelInfo) == false) {
                mInterface.sensordetect_for_command_skip = false;
                return false;
            }
            //셋팅이 제대로 되었는지만 일단은 리턴하도록 처리
            mConnectSensorCount = 0;
            // Counts occupied slots other than the cable entry; slots holding a sensor, null,
            // SC_CABLE and a sensor give a count of 2.
            for (int cn = 0; cn < SENSOR_MAX_CHNUM; cn++) {
                if (mSensorChannelInfo[cn] == null) continue;
                if (mSensorChannelInfo[cn].uid_code == SENSOR_ID_CODE.SC_CABLE) continue;
                mConnectSensorCount++;
            }

            mInterface.sensordetect_for_command_skip = false;
            return true;
        }
        return false;
    }

    public int SMTGetConnectSensorCount() {
        return mConnectSensorCount;
    }

    /**
     * Returns 0 for a channel with no sensor; channel must lie in 0 to 3 or the array access
     * throws.
     */
    public double SMTGetOneShotADCValue(int channel) {
        if (this.mSensorChannelInfo[channel] == null) return 0;
        return mInterface.GetSnapshotADCValue(channel);
    }

    public boolean SMTOneShot_multichannel(int channelbit, double[][] values, float OneShotIntervalms) {
        return mInterface.oneshot_nonblocking_multichannel(channelbit, this.mSensorChannelInfo, values, OneShotIntervalms);
    }

    public boolean SMTMeasureStart(long observetimems, double samplingrate, double MultichannelInterval, boolean bluetooth_ftype, double Mintheading2, boolean autoautorange) {
        return mInterface.measureStart_normal(observetimems, this.mSensorChannelInfo, samplingrate, MultichannelInterval);
    }

    public boolean SMTMeasureStop() {
        return mInterface.measureStop(this.mSensorChannelInfo);
    }

    public int SMTMeasureReadDatas(int max_datapoint_percycle, double[] ADCData, double[] Timems, int Timems_offset, float Measuretimerms) {
        return mInterface.measureReadDatas(this.mSensorChannelInfo, max_datapoint_percycle, ADCData, Timems, Timems_offset, Measuretimerms);
    }

    /**
     * Passes the slot's entry as it stands, which is null for an empty channel.
     */
    public boolean SMTSetCalibration(int channel, double[][] caldata, int size) {
        return mInterface.SetCalibration(mSensorChannelInfo[channel], channel, caldata, size);
    }

    public boolean SMTSensorControl(ScSensorInfo tsi, int cmdval) {
        return mInterface.SetSensorControl(tsi, cmdval);
    }

    public int addSensor(String sensoraddr) {
        return mInterface.addSensor(sensoraddr);
    }

    public List<String> getConnectedSensorAddressList() {
        return mInterface.getConnectedSensorAddressList();
    }

    public boolean addSensorEnabled() {
        return mInterface.addSensorEnabled();
    }

    public int checkSensorConnected(int index) {
        return mInterface.checkSensorConnected(index);
    }

    public void disconnectIndividualSensor(int index) {
        mInterface.disconnectIndividualSensor(index);
    }

    /**
     * Starts as OPEN; SMTClose sets CLOSE, which isClosed reports.
     */
    enum State {OPEN, CLOSE}
}
