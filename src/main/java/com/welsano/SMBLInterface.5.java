package com.welsano;
import android.util.Log;

import com.koreadigital.common.ArrayUtil;
import com.koreadigital.common.ByteUtil;
import com.welsano.data.ScScanInfo;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScSensorInformations;
import com.welsano.data.ScanDetectValue;
import com.welsano.enums.HBL_INTRRUPT_MODE;
import com.welsano.enums.I2C_CLK_SPEED;
import com.welsano.enums.I2C_PROTOCOL_TYPE;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.SMBL_DEVICE_STATE;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Drives 4 sensor channels through InterfaceDevice: simple I2C reads and writes, presence polling,
 * and sensor identification against WELSANO.SMBLSensorInfos. Every per-channel array is indexed
 * 0..3.
 */
public class SMBLInterface {
    /**
     * Acknowledgement state of mWaitAckSyncObj_WriteSimple; writeHBLDataSimple sets WAIT before
     * waiting.
     */
    private enum CommandStatus {
        WAIT, OK, FAIL
    }

    public SMBLDevice InterfaceDevice = null;
    public SMBLDevice InterfaceDevice_usb = null;

    private boolean isInterfaceConnected;

    private ByteBuffer SensorSnapshotData;
    private int SensorConnectFlg;
    private int SensorConnectFlg_old;
    private int SensorConnectFlg_error_cnt;
    /**
     * Set to 1 once ScanSensor matches a sensor on the channel; compared with m_SensorIOFlg_lo to
     * spot changes.
     */
    private int[] mSensorDetectFlg;
    private int[] mNewSensorDetectFlg;
    /**
     * Per-channel presence bits from the low half of getSensorConnectStatus.
     */
    private int[] m_SensorIOFlg_lo;
    /**
     * Per-channel power bits, from bit 16 upward of getSensorConnectStatus.
     */
    private int[] m_SensorIOFlg_hi;
    private byte[] m_Sensor_Detect_Address;
    private SyncObject mWaitAckSyncObj_WriteSimple;
    private Boolean writecalibration_for_command_skip;
    public Boolean sensordetect_for_command_skip;

    private byte[] oneshotmsgbuff;

    private int[] mSensorRange;
    private SMBLInterfaceListener mListener;

    /**
     * Sends one simple descriptor and blocks for up to the device's ack timeout; returns the
     * WaitforACK result.
     */
    private boolean writeHBLDataSimple(I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple)
    {
        boolean ret_val = false;
        byte[] m_snapshot_data_out = m_snapshot_I2CDescSimple.serializeData();
        SMBLMessage m_Msg;
        m_Msg = SMBLMessage.createMessage(362807298, m_snapshot_data_out, 0, m_snapshot_data_out.length);
        InterfaceDevice.writeBytes(m_Msg.getByteArray(), m_Msg.length(), null);
        mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.WAIT;
        ret_val = WaitforACK(mWaitAckSyncObj_WriteSimple, InterfaceDevice.getAckTimeoutMS());

        if (!ret_val)
        {
            Log.e("kbm", "HBL_Write_Data fail.........");
        }
        return ret_val;
    }

    /**
     * One-shot read of readnum bytes from word address wrdaddr of device addr on channel ch, with
     * only channel ch enabled. dataout is untouched on failure.
     */
    private boolean readSimpleI2Ceeprom(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        int byteswap = 0;
        int offset;
        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();

        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;
        m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
        m_snapshot_I2CDesc.ChannelEnable[1] = 0;
        m_snapshot_I2CDesc.ChannelEnable[2] = 0;
        m_snapshot_I2CDesc.ChannelEnable[3] = 0;
        m_snapshot_I2CDesc.Reserved4[ch] = 0;
        m_snapshot_I2CDesc.ChannelEnable[ch] = 1;
        m_snapshot_I2CDesc.IIC_Ptype[ch] = I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA;
        m_snapshot_I2CDesc.SlaveAddr[ch] = addr;
        m_snapshot_I2CDesc.MultiCount[ch] = 1;
        m_snapshot_I2CDesc.IIC_clk[ch] = I2C_CLK_SPEED.IIC_CLK_100KHZ;
        // Per-word arrays hold 8 slots per channel at index ch*8+c; with MultiCount 1 only the
        // first slot is used.
        for(int c=0; c < m_snapshot_I2CDesc.MultiCount[ch]; c++)
        {
            m_snapshot_I2CDesc.WordAddr[ch*8+c] = wrdaddr;
            m_snapshot_I2CDesc.IIC_Bnum[ch] = readnum;
            m_snapshot_I2CDesc.DataBitMask[ch*8+c] = 0xffffffff;
            m_snapshot_I2CDesc.Setup_Write_Ptype[ch*8+c] = 0xffffffff;
        }
        ret_val = readHBLData(m_snapshot_I2CDesc);

        if(true == ret_val)
        {
            // The snapshot holds 8 four-byte words per channel, so channel data starts at ch*32;
            // channel 2 reads from byte 64. byteswap stays 0, so reading starts at the channel's
            // first word. readnum must fit in dataout.
            offset = ch*8*4;
            for(int i=0; i<readnum; i++)
            {
                dataout[i] = SensorSnapshotData.get(offset + byteswap*4 + i);
            }
        }
        return ret_val;
    }

    /**
     * Same one-shot read as readSimpleI2Ceeprom, but with word address 0 and no address phase.
     */
    private boolean readSimpleI2C(int ch, byte addr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;
        int byteswap = 0;
        int offset;
        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();

        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;
        m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
        m_snapshot_I2CDesc.ChannelEnable[1] = 0;
        m_snapshot_I2CDesc.ChannelEnable[2] = 0;
        m_snapshot_I2CDesc.ChannelEnable[3] = 0;
        m_snapshot_I2CDesc.Reserved4[ch] = 0;
        m_snapshot_I2CDesc.ChannelEnable[ch] = 1;
        m_snapshot_I2CDesc.IIC_Ptype[ch] = I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA;
        m_snapshot_I2CDesc.SlaveAddr[ch] = addr;
        m_snapshot_I2CDesc.MultiCount[ch] = 1;
        m_snapshot_I2CDesc.IIC_clk[ch] = I2C_CLK_SPEED.IIC_CLK_100KHZ;
        m_snapshot_I2CDesc.IIC_Bnum[ch] = readnum;

        for(int c=0; c < m_snapshot_I2CDesc.MultiCount[ch]; c++)
        {
            m_snapshot_I2CDesc.WordAddr[ch*8+c] = 0;
            m_snapshot_I2CDesc.DataBitMask[ch*8+c] = 0xffffffff;
            m_snapshot_I2CDesc.Setup_Write_Ptype[ch*8+c] = 0xffffffff;
        }
        ret_val = readHBLData(m_snapshot_I2CDesc);

        if(true == ret_val)
        {
            offset = ch*8*4;
            for(int i=0; i<readnum; i++)
            {
                dataout[i] = SensorSnapshotData.get(offset + byteswap*4 + i);
            }
        }
        return ret_val;
    }

    /**
     * readnum is cast to a byte for RWCount. On failure dataout keeps its old contents.
     */
    private boolean readSimpleI2C_32Byte(int ch, byte addr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;
        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);

        if(true == ret_val)
        {
            System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
        }
        return ret_val;
    }


    /**
     * dataout is zeroed first, so a failed read leaves zeros, unlike readSimpleI2C_32Byte.
     */
    private boolean readSimpleI2CAddress_32Byte(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        ArrayUtil.fill(dataout, (byte)0);

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;

        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);
        // RWData carries a fixed leading byte and then the word address into the request.
        m_snapshot_I2CDescSimple.RWData[0] = (byte)0x89;
        m_snapshot_I2CDescSimple.RWData[1] = wrdaddr;

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);
        if(true == ret_val)
        {
            System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
        }
        return ret_val;
    }

    private boolean readSimpleI2CKTypeAddress_32Byte(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;
        ArrayUtil.fill(dataout, (byte)0);

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;
        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);
        m_snapshot_I2CDescSimple.RWData[0] = (byte)0x4B;
        m_snapshot_I2CDescSimple.RWData[1] = wrdaddr;

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);

        if(true == ret_val)
        {
            // reverse the byte order for 1..4 byte reads
            switch(readnum)
            {
                // Example: RWData 11 22 33 44 with readnum 4 gives dataout 44 33 22 11. Lengths
                // above 4 are copied unreversed.
                case 4:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[3];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[2];
                    dataout[2] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[3] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 3:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[2];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[2] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 2:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 1:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                default:
                    System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
                    break;
            }
        }
        return ret_val;
    }

    /**
     * Sends dataout one byte per write, each as out[0] with the other bytes zero. Any failed byte
     * restarts the whole sequence from the first byte, for up to MaxInput passes. MaxInput 0
     * returns false with nothing sent; an empty dataout returns true on the first pass.
     */
    private boolean writeSimpleI2C_OneShotNTimes(int ch, byte addr, byte[] dataout, int MaxInput)
    {
        int writenum = IIC_READ_BYTE_NUM.IIC_DATA8.mValue;
        boolean ret_val = false;
        for (int Repeat_Cnt = 0; Repeat_Cnt < MaxInput; Repeat_Cnt++)
        {
            byte[] out = new byte[4];

            ret_val = true;
            for (int cnt = 0; cnt < dataout.length; cnt++)
            {
                out[0] = dataout[cnt];
                if (!(writeSimpleI2C_32Byte(ch, addr, out, writenum)))
                {
                    //Command Repeat
                    ret_val = false;
                    break;
                }
            }
            if (ret_val == true)
            {
                break;
            }
        }
        return ret_val;
    }

    /**
     * writenum bytes are copied from dataout, so writenum must not exceed dataout's length or
     * RWData's size.
     */
    private boolean writeSimpleI2C_32Byte(int ch, byte addr, byte[] dataout, int writenum)
    {
        boolean ret_val = false;
        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)writenum;
        System.arraycopy(dataout, 0, m_snapshot_I2CDescSimple.RWData, 0, writenum);
        ret_val = writeHBLDataSimple(m_snapshot_I2CDescSimple);
        return ret_val;
    }


    /**
     * Closes the current device and falls back to InterfaceDevice_usb. Detection state is kept,
     * unlike setInterfaceDisconnect.
     */
    public void setInterfaceExit()
    {
        if (InterfaceDevice != null) {
            InterfaceDevice.closeDevice();
        }

        isInterfaceConnected = false;
        InterfaceDevice = InterfaceDevice_usb;
    }

    /**
     * Clears all per-channel detection state, so the next SensorDetect and ScanSensor treat every
     * channel as new. mListener is called even when there is no device, so it must be set.
     */
    public void setInterfaceDisconnect()
    {
        if (InterfaceDevice != null) {
            InterfaceDevice.setDisconnect();
            oneshotmsgbuff[0] = (byte) 0x98;
            oneshotmsgbuff[1] = (byte) 0x27;
        }

        isInterfaceConnected = false;
        InterfaceDevice = InterfaceDevice_usb;
        SensorConnectFlg = 0;
        SensorConnectFlg_old = 0;
        SensorConnectFlg_error_cnt = 0;
        for ( int ii = 0; ii < 4; ii++) {
            mSensorDetectFlg[ii] = 0;
            m_SensorIOFlg_hi[ii] = 0;
            m_SensorIOFlg_lo[ii] = 0;
        }

        mListener.onDisconnectInterface();
    }

    public int SensorDetect()
    {
        int ii;
        int isChanged = 0;

        // Return codes when the link is down: -1 if the device reports connected, -3 while
        // connecting, -2 if not connected. Any other state falls through to the detection below.
        if(isInterfaceConnected == false) {
            int val = CheckInterfaceConnect();

            if( val == SMBL_DEVICE_STATE.DEVICE_CONNECTED._state) {
                return -1;
            }
            else if ( val == SMBL_DEVICE_STATE.DEVICE_CONNECTING._state) {
                return -3;
            }
            else if ( val == SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state) {
                return -2;
            }
        }

        // Both skip flags are Boolean objects unboxed here, so neither may be null. While either
        // is true, no status is read and 0 is returned.
        if((writecalibration_for_command_skip == false) && (sensordetect_for_command_skip == false))
        {
            long detect_status = getSensorConnectStatus();
            for ( int i = 0; i < 4; i++) {
                long temp_val = detect_status;
                // Bit i of the status is the presence bit of channel i and bit i+16 is its power
                // bit. For example, 0x00010003 means sensors on channels 0 and 1, with power only
                // on channel 0.
                boolean has_sensor = (( temp_val >> i ) & 0x01) == 0x1;
                boolean power_on = (( temp_val >> (i+16) ) & 0x01) == 0x1;

                if ( has_sensor ) {
                    m_SensorIOFlg_lo[i] = 1;
                }
                else {
                    m_SensorIOFlg_lo[i] = 0;
                }

                if ( power_on ) {
                    m_SensorIOFlg_hi[i] = 1;
                }
                else {
                    m_SensorIOFlg_hi[i] = 0;
                }
            }

            // The flags above are already updated when this returns, so an all-ones status (-1)
            // leaves every lo and hi flag at 1.
            if (detect_status == -1L) {
                return 0;
            }

            for (ii = 0; ii < 4; ii++)
            {
                // Only the first differing channel is reported per call; later channels wait for
                // the next call. mSensorDetectFlg is not updated here, so the same change keeps
                // being reported until ScanSensor or setInterfaceDisconnect changes it.
                if (mSensorDetectFlg[ii] != (m_SensorIOFlg_lo[ii]))
                {
                    Log.d("SK", "Cable Plug Status Changed!!!");
                    Log.d("kbm", "Flg : " + Arrays.toString(mSensorDetectFlg) + " Flg_lo : " + Arrays.toString(m_SensorIOFlg_lo));
                    isChanged = 1;
                    mSensorRange[ii] = isChanged;
                    return isChanged;
                }
                else
                {
                    if(m_SensorIOFlg_lo[ii] == 1)
                    {
                        // A sensor that is present but unpowered counts as a change on every call
                        // while that state lasts.
                        if(m_SensorIOFlg_hi[ii]==0)
                        {
                            Log.d("SK", "Sensor Plug Status Changed!!!");
                            Log.d("kbm", "Flg_lo : " + Arrays.toString(m_SensorIOFlg_lo) + " Flg_hi : " + Arrays.toString(m_SensorIOFlg_hi));
                            isChanged = 1;
                            mSensorRange[ii] = isChanged;
                            return isChanged;
                        }
                    }
                }
            }
        }
        return 0;
    }

    public boolean ScanSensor(ScSensorInfo[] ScanSensor)
    {
        boolean ret_val = false;
        boolean loop_out;
        boolean val_ischanged;
        boolean zero_id;
        long callback_val =0L;

        int readflg;
        ScanDetectValue detectValue;

        int ix, ic;

        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        ScSensorInformations sensorInfos = WELSANO.SMBLSensorInfos;

        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();
        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;

        // Per channel: no sensor present clears the slot; powered and already detected keeps the
        // previous ScanSensor entry; anything else is rescanned.
        for (ix = 0; ix < 4; ix++)
        {
            mNewSensorDetectFlg[ix] = 0;
            if (m_SensorIOFlg_lo[ix] == 0)
            {
                ScanSensor[ix] = null;
                mSensorDetectFlg[ix] = 0;
                continue;
            }
            else if (m_SensorIOFlg_hi[ix] != 0)
            {
                if (mSensorDetectFlg[ix] == m_SensorIOFlg_lo[ix])
                {
                    continue;
                }
            }
            loop_out = true;
            ic = 0;
            // start scanning from the last detected address, if any
            if (m_Sensor_Detect_Address[ix] != (byte)0x00 && m_Sensor_Detect_Address[ix] != (byte)0xff)
            {
                for (ic = 0; ic < sensorInfos.ScanList.size(); ic++)
                {
                    ScScanInfo info = sensorInfos.ScanList.get(ic);
                    if (info.nsccAddress == (int)m_Sensor_Detect_Address[ix])
                    {
                        break;
                    }
                }
                if (ic >= sensorInfos.ScanList.size())
                {
                    ic = 0;
                }
            }
            byte[] temp_arr = new byte[32];

            for (; ic < sensorInfos.ScanList.size() && loop_out; ic++)
            {
                readflg = 0;
                zero_id = false;
                ScScanInfo info = sensorInfos.ScanList.get(ic);

                // On these interface types only the one matching scan-list address is probed;
                // every other entry is skipped.
                if (IsFreelinkerInterface() == true)
                {
                    if (info.nsccAddress != (byte)0x22)
                    {
                        continue;
                    }
                }
                if(IsWirelessSensorInterface() == true)
                {
                    if (info.nsccAddress != (byte)0x44)
                    {
                        continue;
                    }
                }
                if(IsWirelessSmartCartInterface() == true)
                {
                    if (info.nsccAddress != (byte)0x75)
                    {
                        continue;
                    }
                }
                if(IsInnerSensors() == true)
                {
                    if (info.nsccAddress != (byte)0x10)
                    {
                        continue;
                    }
                }
                // Cleared before each probe, so the channel ends with null and flag 0 when no scan
                // entry matches.
                ScanSensor[ix] = null;
                mSensorDetectFlg[ix] = 0;

                m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
                m_snapshot_I2CDesc.ChannelEnable[1] = 0;
                m_snapshot_I2CDesc.ChannelEnable[2] = 0;
                m_snapshot_I2CDesc.ChannelEnable[3] = 0;
                m_snapshot_I2CDesc.Reserved4[ix] = 0;
                m_snapshot_I2CDesc.ChannelEnable[ix] = 1;
                m_snapshot_I2CDesc.IIC_Ptype[ix] = info.nsccAccessType;
                m_snapshot_I2CDesc.SlaveAddr[ix] = info.nsccAddress;
                m_snapshot_I2CDesc.MultiCount[ix] = 1;
                m_snapshot_I2CDesc.IIC_clk[ix] = info.nsccSpeed;
                m_snapshot_I2CDesc.IIC_Bnum[ix] = info.nsccReadbyteNum.mValue;
                for (int c = 0; c < m_snapshot_I2CDesc.MultiCount[ix]; c++)
                {
                    m_snapshot_I2CDesc.WordAddr[ix * 8 + c] = (byte)info.nsccWordAddress;
                    m_snapshot_I2CDesc.DataBitMask[ix * 8 + c] = info.nsccReadBitmask;
                    m_snapshot_I2CDesc.Setup_Write_Ptype[ix * 8 + c] = 0xffffffff;
                }

                callback_val = 0L;
                // Address 0 is tried up to 3 times and always decoded as a little-endian 32-bit
                // value. A reply here does not identify a sensor: after
                // Change_Ktype_Sensor_address the loop moves on to the next scan entry.
                if (info.nsccAddress == 0) {
                    Log.d("kbm", "ScanSensor > readHBLData");
                    for (int i=0; i<3; i++) {
                        if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA) {
                            int tempfor = info.nsccReadbyteNum.mValue;
                            // A width value of 0 is read as 4 bytes.
                            if (tempfor == 0) tempfor = 4;
                            readflg = readSimpleI2CAddress_32Byte(ix, (byte) 0, (byte) info.nsccWordAddress, temp_arr, tempfor) ? 1 : 0;
                            callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                        } else if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA) {
                            readflg = readSimpleI2C_32Byte(ix, (byte) 0, temp_arr, info.nsccReadbyteNum.mValue) ? 1 : 0;
                            callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                        } else {
                            Log.e("Critical", "이럴 경우는 절대 발생하면 안되는데!!!!!");
                        }

                        Log.e("SK", "readHBLData :: ScanSensor KD_I2C_SENSOR_KTYPE_BASE_ADDRESS" );

                        if (readflg == 1) {
                            Log.d("kbm ", "ktype detect readdata=" + Integer.toHexString((int)callback_val));
                            break;
                        }
                    }

                    if (readflg == 1) {
                        Change_Ktype_Sensor_address(ix);
                        continue;
                    }
                } else if (info.nsccAddress == 0x71) {
                    Log.d("kbm", "ScanSensor > Read_Ktype_SensorID");
                    for (int retry_cnt = 0; retry_cnt < 5; retry_cnt++) {
                        // Word address 0 selects a 16-bit ID, where 0xFFFF counts as no reply;
                        // otherwise a 32-bit ID is read, where 0xFFFFFFFF counts as no reply.
                        // There are up to 5 tries; zero_id records the 16-bit form and is passed
                        // into ScSensorInfo.
                        if (info.nsccWordAddress == 0) {
                            int ret = Read_Ktype_SensorIDZero(ix);
                            callback_val = getUnsignedShort(ret);
                            if(callback_val != 0xFFFFL) {
                                Log.i("SK", "ScanSensor > Read_Ktype_SensorID > readdata = " + Integer.toHexString((int)callback_val) );
                                readflg =1;
                                zero_id = true;
                                break;
                            }
                        } else {
                            int ret = Read_Ktype_SensorID(ix);
                            callback_val = getUnsignedInt(ret);
                            if(callback_val != 0xFFFFFFFFL) {
                                readflg =1;
                                break;
                            }
                        }
                    }

                } else if (info.nsccAddress == 0xf1) {
                    Log.d("kbm", "ScanSensor > Read_KType_Atmel_SensorID");
                    for (int retry_cnt = 0; retry_cnt < 5; retry_cnt++) {
                        int ret = Read_KType_Atmel_SensorID(ix, 0x71);
                        callback_val = getUnsignedInt(ret);
                        if(callback_val != 0xFFFFFFFFL) {
                            readflg =1;
                            break;
                        }
                    }
                } else {
                    Log.d("kbm", "readHBLData :: ScanSensor > else :: " + info.sccAddress + "(" + info.nsccAddress + ")");

                    if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA) {
                        int tempfor = info.nsccReadbyteNum.mValue;
                        if (tempfor == 0) tempfor = 4;
                        readflg = readSimpleI2CAddress_32Byte((byte) ix, (byte) info.nsccAddress, (byte) info.nsccWordAddress, temp_arr, tempfor) ? 1 : 0;
                    } else if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA) {
                        readflg = readSimpleI2C_32Byte((byte) ix, (byte) info.nsccAddress, temp_arr, info.nsccReadbyteNum.mValue) ? 1 : 0;
                    } else {
                        Log.e("kbm", "이럴 경우는 절대 발생하면 안되는데!!!!!");
                    }

                    if (readflg == 1) {
                        // For bytes 12 34 56 78, IIC_DATA32 gives 0x12345678, DATA32_NOBYTESWAP
                        // gives 0x78563412 and IIC_DATA16 gives 0x1234. Any other width leaves
                        // callback_val at 0.
                        switch (info.nsccReadbyteNum) {
                            case IIC_DATA24:
                                callback_val = ByteUtil.castByteArray_To_Uint24(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case IIC_DATA8:
                                callback_val = (long) temp_arr[0] & 0xFF;
                                break;
                            case IIC_DATA16:
                                callback_val = ByteUtil.castByteArray_To_Uint16(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case IIC_DATA32:
                                callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case DATA32_NOBYTESWAP:
                                callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                                break;
                            default:
                                break;
                        }
                        Log.d("kbm ", "sensor detect readHBLData addr=" + Integer.toHexString(m_snapshot_I2CDesc.SlaveAddr[ix]) + ",readflg=" + (readflg == 1) + ", readData=" + Long.toHexString(callback_val) + " DeviceType : " + InterfaceDevice.getDeviceType().Name);
                    }
                }


                // A failed read skips matching. Ranges are inclusive at both ends: nminV 100 and
                // nmaxV 200 accept both 100 and 200. The first matching entry wins and ends the
                // scan for this channel.
                if (readflg == 1) {
                    for (int dc = 0; dc < info.DetectList.size(); dc++) {
                        detectValue = info.DetectList.get(dc);

                        val_ischanged = false;
                        if (callback_val >= detectValue.nminV)
                        {
                            if (callback_val <= detectValue.nmaxV)
                            {
                                val_ischanged = true;
                            }
                        }

                        if (val_ischanged)
                        {
                            mSensorDetectFlg[ix] = 1;
                            mNewSensorDetectFlg[ix] = 1;
                            ScanSensor[ix] = new ScSensorInfo(detectValue.sensorInfo, zero_id);
                            loop_out = false;
                            ret_val = true;
                            Log.d("kbm ", "sensor info ready uid="+detectValue.sensorID);
                            Log.d("kbm ", "sensor detect ch="+ix+" uid="+detectValue.sensorID+",readdata="+callback_val);
                            break;
                        }
                    }
                }
            }
        }

        // True only if at least one channel got a new match in this call; channels skipped above
        // do not count.
        Log.d("kbm ", "ScanSensor ret =" + ret_val);
        return ret_val;
    }

}
