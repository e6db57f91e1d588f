package com.welsano;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.PHOTOGATE_MODE;

import java.util.ArrayList;
import java.util.List;

/**
 * One interface device that SMBLInterface talks to. SMBLInterface writes whole SMBLMessage frames
 * with writeBytes, and its waiter thread collects the replies through getSimpleMsg, hasReadData,
 * readBytes and waitReadData. The methods with a body are optional features that only some devices
 * have; the rest of the devices keep these defaults.
 */
public abstract class SMBLDevice {

	public abstract InterfaceType getDeviceType();

	public abstract ConnectionType getDeviceConnectType();

	/**
	 * How long SMBLInterface waits for the reply to one command, in ms.
	 */
	public abstract int getAckTimeoutMS();

	public abstract String getDeviceName();

	/**
	 * @return an SMBL_DEVICE_STATE _state value
	 */
	public abstract int connect();

	public abstract void setDisconnect();

	public abstract void closeDevice();

	/**
	 * Sends one frame of the given length. eventDesc is the snapshot or run descriptor the frame
	 * carries, or null for every other command.
	 */
	public abstract int writeBytes(byte[] buffer, int length, I2C_IoTimeEventDesc eventDesc);

	/**
	 * Copies at most count received bytes into buffer and returns how many were copied.
	 */
	public abstract int readBytes(byte[] buffer, int count);

	public abstract boolean hasReadData();

	/**
	 * Blocks until data may have arrived or the timeout in ms has passed.
	 */
	public abstract void waitReadData(int timeOut);

	/**
	 * A ready-made measurement batch, taken before any raw bytes are read.
	 *
	 * @return null when the device has none
	 */
	public SMBLMessageSimple getSimpleMsg() {
		return null;
	}

	/**
	 * Lets a device look at or replace each received frame before SMBLInterface handles it. By
	 * default the frame passes unchanged.
	 */
	public SMBLMessage preprocessMessage(SMBLMessage msg, SMBLInterface smblInterface) {
		return msg;
	}

	/**
	 * A device that does not track its own run state reports true, so the run data it sends is
	 * always taken. A device that does track it makes SMBLInterface send a stop for run data that
	 * arrives after measuring ended.
	 */
	public boolean isMeasuring() {
		return true;
	}

	public void MBLSetPhotogateMode(PHOTOGATE_MODE mode) {
	}

	/**
	 * Sends an MBL text command such as "S{11,1}\r\n". Devices without MBL commands ignore it.
	 *
	 * @return the reply text, or null when none is read
	 */
	public String MBLSimpleCommand(String command, int delayforfirst, int delayforlast) {
		return null;
	}

	/**
	 * Passes a user calibration to devices that apply it themselves. tsi and caldata may be null.
	 */
	public void userCalibrationInfo(ScSensorInfo tsi, int startchannel, double[][] caldata, boolean isApplySensorValue) {
	}

	/**
	 * Devices with one fixed link take no extra sensors.
	 *
	 * @return the channel the sensor was given, or -1
	 */
	public int addSensor(String address) {
		return -1;
	}

	public boolean addSensorEnabled() {
		return false;
	}

	public List<String> getConnectedSensorAddressList() {
		return new ArrayList<String>();
	}

	/**
	 * @return SMBLInterface.SMBL_CONNECT_STATUS_TRUE when the sensor link of that channel is up,
	 *         otherwise SMBLInterface.SMBL_CONNECT_STATUS_FALSE
	 */
	public int checkSensorConnected(int index) {
		return SMBLInterface.SMBL_CONNECT_STATUS_FALSE;
	}

	public void disconnectIndividualSensor(int index) {
	}

	public void updateSensor(int index, boolean enable) {
	}
}
