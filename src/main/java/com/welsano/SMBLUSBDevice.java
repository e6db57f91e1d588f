/*
 * Finds a supported USB device among those the system lists, opens it and picks a bulk OUT and a
 * bulk IN endpoint. It then sends command bytes and polls for replies through bulk transfers with
 * short timeouts. connect has to be called repeatedly: the first call that meets a supported
 * device asks for permission and returns not-connected, and a later call opens the device once
 * permission is held. The connected flag, the connection and the two endpoints are the shared
 * state that writeBytes and readBytes check before transferring; closeDevice and setDisconnect
 * clear it. The Bluetooth type given to setDeviceType decides getDeviceType, which in turn gates
 * the text commands sent by MBLSimpleCommand.
 */
package com.welsano;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SMBL_DEVICE_STATE;

import java.util.HashMap;
import java.util.Iterator;

//////////////////////////////////////////////////////////////////////////////////////////
//
// USB Interface 처리하기 위함
//
//////////////////////////////////////////////////////////////////////////////////////////
public class SMBLUSBDevice extends SMBLDevice {
    public int ACK_CMD_TIMEOUT_MS = 100;
    public String debug_msg = "";
    UsbDevice mDevice;
    UsbEndpoint epOut = null;
    UsbEndpoint epIn = null;
    UsbDeviceConnection connection = null;
    private UsbManager mManager;
    PendingIntent mPermissionIntent = null;
    /**
     * True once connect has opened a device, and withdrawn again while the endpoint pair is
     * incomplete; while it holds, connect returns connected at once without scanning.
     */
    private boolean IsMenteeconneted = false;
    /**
     * Records that permission has been requested, so requestPermission is sent only once until
     * closeDevice resets it.
     */
    private boolean usbPermissionFlg = false;
    private BluetoothType BTDeviceType = BluetoothType.NONE;


    public SMBLUSBDevice(UsbManager usbmanager, PendingIntent usbpintent) {
        mManager = usbmanager;
        mPermissionIntent = usbpintent;

    }

    @Override
    public ConnectionType getDeviceConnectType() {
        return ConnectionType.USB;
    }

    /**
     * Clears the connected flag first so the next connect does not return early, then releases the
     * device.
     */
    @Override
    public void setDisconnect() {//escape disconnect
        IsMenteeconneted = false;
        closeDevice();
    }

    /**
     * Resetting usbPermissionFlg makes the next connect ask for permission again before it opens
     * any device.
     */
    @Override
    public void closeDevice() {
        if (connection != null) {
            connection.close();
            mDevice = null;
            connection = null;
            epOut = null;
            epIn = null;
        }
        usbPermissionFlg = false;
    }

    /**
     * Until setDeviceType is called the type is NONE, which maps to InterfaceType.NONE and makes
     * MBLSimpleCommand and userCalibrationInfo send nothing.
     */
    @Override
    public InterfaceType getDeviceType() {

        switch (BTDeviceType) {
            case MAX_CUBE_TAB_PLUS:
                return InterfaceType.MAX_CUBE_TAB_PLUS;
            case FREELINKER2:
                return InterfaceType.FREELINKER2;
            case FREELINKER:
                return InterfaceType.FREELINKER;
            case SMARTLINKER:
                return InterfaceType.SMARTLINKER;
            case SENSORBOX:
                return InterfaceType.SMARTSENSORBOX;
            case SMARTCART:
                return InterfaceType.SMARTCART;
            case KD_WEATHER:
                return InterfaceType.KD_WEATHER;
            default:
                return InterfaceType.NONE;
        }
    }

    public void setDeviceType(BluetoothType devicetype) {
        BTDeviceType = devicetype;
    }

    @Override
    public String getDeviceName() {
        return "";
    }

    @Override
    public int getAckTimeoutMS() {
        return ACK_CMD_TIMEOUT_MS;
    }

    //simple 연결
    @Override
    public int connect() {
        // Devices that findMenteeInterface rejects are skipped. For a supported device that lacks
        // either permission or an earlier request, permission is requested once and the call
        // returns not-connected. With both, the device is opened, each interface is claimed
        // whether or not the claim succeeds, and bulk endpoints are collected. The endpoint fields
        // are not reset between interfaces, so an OUT endpoint from interface 0 and an IN endpoint
        // from interface 1 together complete the pair. If opening fails or no pair is found, the
        // loop moves on to the next device.
        int connectstate = SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;

        if (IsMenteeconneted) {
            connectstate = SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;

            return connectstate;
        }
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {


            UsbDevice device = deviceIterator.next();
            UsbInterface[] interfaces = findMenteeInterface(device);
            if (interfaces != null) {               //findMenteeInterface는 지정된 제품코드에 대해서만 null 이 아닌 값을 리턴

                if (mManager.hasPermission(device) && usbPermissionFlg) {
                    if (epOut != null && epIn != null) {////이미 투자바이스를 설정한 상태에서 다시 들어온경우
                        IsMenteeconneted = true;
                        connectstate = SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;
                        return connectstate;
                    }
                    mDevice = device;
                    connection = mManager.openDevice(device);
                    if (connection != null) {
                        IsMenteeconneted = true;
                        for (int pos = 0; pos < interfaces.length; pos++) {
                            UsbInterface curintf = interfaces[pos];
                            debug_msg = " curintf.getInterfaceClass() = " + curintf.getInterfaceClass() + "\n";
                            if (connection.claimInterface(curintf, true)) {
                                debug_msg += "claimInterface " + pos + " SUCCESS";
                            } else {
                                debug_msg += "claimInterface " + pos + " Fail";
                            }
                            for (int eps = 0; eps < curintf.getEndpointCount(); eps++) {

                                UsbEndpoint endpoint = curintf.getEndpoint(eps);

                                debug_msg += (endpoint.toString() + "\n gettype = " + endpoint.getType());
                                // The last bulk OUT and bulk IN endpoints seen are kept.
                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        epOut = endpoint;

                                    } else {
                                        epIn = endpoint;
                                    }
                                }
                            }
                            // Checked after every interface; the flag set after opening stays
                            // withdrawn until both endpoints are known.
                            if (epOut == null || epIn == null) {
                                debug_msg += "\n eend point error\n";
                                IsMenteeconneted = false;
                            }

                            if (epOut != null && epIn != null) {
                                debug_msg += "\n eend point OK\n";
                                IsMenteeconneted = true;
                                connectstate = SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;

                                return connectstate;
                            }
                        }   //for (int pos = 0; pos < interfaces.length; pos++)
                    }//if(connection != null)
                    continue;
                } else {
                    if (!usbPermissionFlg) {
                        mManager.requestPermission(device, mPermissionIntent);
                        usbPermissionFlg = true;
                    }
                    return connectstate;
                }
            }
        }
        if (IsMenteeconneted) {
            connectstate = SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;
        }
        return connectstate;
    }

    /**
     * Returns every interface of the device, in index order, when its product and vendor IDs match
     * one of the listed pairs, and null for any other device. The IDs and names of every device
     * checked are logged.
     */
    private UsbInterface[] findMenteeInterface(UsbDevice device) {
        Log.e("kbm", "findMenteeInterface PID: " + device.getProductId() + "  vid:" + device.getVendorId());
        Log.e("kbm", "getDeviceName: " + device.getDeviceName());
        Log.e("kbm", "getProductName: " + device.getProductName());
        Log.e("kbm", "getManufacturerName: " + device.getManufacturerName());
        if ((device.getProductId() == 30617 && device.getVendorId() == 5251)
                || (device.getProductId() == 22336 && device.getVendorId() == 1155)
                || (device.getProductId() == 10016 && device.getVendorId() == 1351)
                || (device.getProductId() == 24577 && device.getVendorId() == 1027)
                || (device.getProductId() == 60000 && device.getVendorId() == 4292)) {
            UsbInterface[] intflist = new UsbInterface[device.getInterfaceCount()];
            for (int inum = 0; inum < device.getInterfaceCount(); inum++) {
                UsbInterface intf = device.getInterface(inum);
                intflist[inum] = intf;
            }
            return intflist;
        }
        return null;
    }

    /**
     * Makes up to three bulk transfers of the whole buffer, each with a 10 ms timeout. Positive
     * counts are added and the loop stops once they reach length, a zero result returns length at
     * once, and a negative result adds nothing. Returns 0 when not connected or when the OUT
     * endpoint is missing.
     */
    @Override
    public int writeBytes(byte[] commandmsg, int length, I2C_IoTimeEventDesc IoTimeEventBuffer) {
        int writesize = 0;
        int ms_timeout = 10;
        if (IsMenteeconneted && epOut != null) {
            int sendedbytes = 0;
            for (int trycount = 0; trycount < 3; trycount++) {

                sendedbytes = connection.bulkTransfer(epOut, commandmsg, length, ms_timeout);

                if (sendedbytes == 0) {
                    writesize = length;
                    return writesize;
                } else if (sendedbytes > 0) {
                    writesize += sendedbytes;
                    if (writesize >= length) break;
                }
            }
        }
        return writesize;
    }

    public void debugtostmsg(String data) {
    }

    @Override
    public SMBLMessageSimple getSimpleMsg() {
        return null;
    }

    /**
     * Always true, so callers go straight to readBytes, which itself waits at most 10 ms.
     */
    @Override
    public boolean hasReadData() {
        return true;
    }

    /**
     * Returns the bulkTransfer result, which is negative on failure or timeout, or 0 when no
     * device is connected. A single transfer may return fewer bytes than length.
     */
    @Override
    public int readBytes(byte[] data, int length) {
        int readsize = 0;
        if (IsMenteeconneted && epIn != null) {
            int ms_timeout = 10;

            readsize = connection.bulkTransfer(epIn, data, length, ms_timeout);
        }
        return readsize;
    }

    @Override
    public void waitReadData(int millisecond) {

        try {
            Thread.sleep(millisecond);
        } catch (Exception e) {

        }
    }


    /**
     * Only FREELINKER2 and MAX_CUBE_TAB_PLUS get a command, with a one-based channel, and 0 when
     * isApplySensorValue is true or 1 when it is false. For example, startchannel 0 with true
     * builds S{22,1,0} plus CR LF, which createFreeLinkerPayload turns into s{22,1,0}.
     */
    @Override
    public void userCalibrationInfo(ScSensorInfo tsi, int startchannel, double[][] caldata, boolean isApplySensorValue) {
        InterfaceType mtype = getDeviceType();
        if (mtype == InterfaceType.FREELINKER2 || mtype == InterfaceType.MAX_CUBE_TAB_PLUS) {

            String gaincmd = "S{22," + (startchannel + 1) + ",";
            gaincmd += (isApplySensorValue ? 0 : 1) + "}\r\n";
            MBLSimpleCommand(gaincmd, 100, 100);
        }
    }

    /**
     * Sleeps delayforfirst ms, wraps the 32-byte payload in an SMBLMessage with a fixed code,
     * writes it, then sleeps delayforlast ms. No reply is read and the result is always null.
     * Other device types return null without sending anything.
     */
    @Override
    public String MBLSimpleCommand(String command, int delayforfirst, int delayforlast) {
        String retdata = null;
        InterfaceType mtype = getDeviceType();
        if (mtype == InterfaceType.FREELINKER2 || mtype == InterfaceType.MAX_CUBE_TAB_PLUS) {
            SystemClock.sleep(delayforfirst);
            byte[] freelink_payload = createFreeLinkerPayload(command);
            SMBLMessage mmsg = SMBLMessage.createMessage(369098753, freelink_payload, 0, freelink_payload.length);
            this.writeBytes(mmsg.getByteArray(), mmsg.length(), null);
            SystemClock.sleep(delayforlast);
        }
        return retdata;
    }

    /**
     * Lowercases and trims the command, which also strips a trailing CR LF, then copies its bytes
     * in the platform default charset to the start of a zero-filled 32-byte buffer. A command
     * longer than 32 bytes makes arraycopy throw ArrayIndexOutOfBoundsException.
     */
    private byte[] createFreeLinkerPayload(String commandmessage) {
        byte[] freelinkerpayload = new byte[32];
        byte[] command_str_arr = commandmessage.toLowerCase().trim().getBytes();
        System.arraycopy(command_str_arr, 0, freelinkerpayload, 0, command_str_arr.length);
        return freelinkerpayload;
    }

}
