package com.welsano;

import android.util.Log;
import com.koreadigital.common.ByteUtil;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SMBLInterface {
	public SMBLDevice InterfaceDevice = null ;
    private SyncObject mWaitAckSyncObj;

    private I2C_IoTimeEventDesc m_measure_I2CDesc;
    private double[] m_measure_sampling_sec;
    private int[][] m_MeasureBuff_data;
    private double[][] m_MeasureBuff_time;
    private int[] m_MeasureWrite_index_ch;

    private SyncObject mWaitAckSyncObj_Write;
    private SyncObject mWaitAckSyncObj_Read;
    private SyncObject mWaitAckSyncObj_CheckConnect;
    private SyncObject mWaitAckSyncObj_SensorCheck;
    private SyncObject mWaitAckSyncObj_FirmwareUpdate;
    private SyncObject mWaitAckSyncObj_SensorBoxSensorSelect;

    private enum CommandStatus
    {
        WAIT,
        OK,
        FAIL
    };




    private void MeasureDataReceivesimple(SMBLMessageSimple msgsimple ) {
        int i;
        int j;


        int m_channelnum = msgsimple.mchannel;

        int unitcount = msgsimple.unitcount;
        if (m_channelnum < 0 || m_channelnum >= m_measure_I2CDesc.ChannelEnable.length ||
                m_channelnum >= m_MeasureWrite_index_ch.length ||
                m_channelnum >= m_MeasureBuff_time.length ||
                m_channelnum >= m_MeasureBuff_data.length ||
                0 >= unitcount) {
            Log.e("SK", "ReadData channel=" + m_channelnum + ", unitcount=" + unitcount);
            return;
        }
        if (1==m_measure_I2CDesc.ChannelEnable[m_channelnum] &&
                1024 * 1024 - 100 > m_MeasureWrite_index_ch[m_channelnum]&&
                0 < msgsimple.sensordatacount) {
            long totalcount = (long) msgsimple.sensordatacount * unitcount;
            long writeend = (long) m_MeasureWrite_index_ch[m_channelnum] + totalcount;
            if (totalcount > msgsimple.sensrotimes.length ||
                    totalcount > msgsimple.sensrodatas.length ||
                    m_MeasureWrite_index_ch[m_channelnum] < 0 ||
                    writeend > m_MeasureBuff_time[m_channelnum].length ||
                    writeend > m_MeasureBuff_data[m_channelnum].length) {
                Log.e("SK", "ReadData channel=" + m_channelnum + ", datacount=" + msgsimple.sensordatacount + ", unitcount=" + unitcount);
                return;
            }
            int di_start = m_MeasureWrite_index_ch[m_channelnum]/unitcount;

            int j_data=0;
            for (i = 0; i < msgsimple.sensordatacount; i++) {

                for(j=0;j<unitcount;j++){
                    int pos = m_MeasureWrite_index_ch[m_channelnum] + j_data;
                    m_MeasureBuff_time[m_channelnum][pos] = msgsimple.sensrotimes[j_data];
                    m_MeasureBuff_data[m_channelnum][pos] = (int) msgsimple.sensrodatas[j_data];

                    j_data++;//메세지 속 데이터 순차적으로 접근
                }
            }
            m_MeasureWrite_index_ch[m_channelnum] = m_MeasureWrite_index_ch[m_channelnum]+j_data;
        }
        else {
            Log.e("SK", "채널은 enable 인데, 데이터가 없는 경우!!!. 이런 경우가 많은가???");
        }
    }

    private void MeasureDataReceiveByteWriteBuff(ByteBuffer data) {

        int i,j,k,di,byte_idx=0;
        int[] ch_binarysize = new int[4];
        int[] ch_byteidx = new int[4];

        int cha_E=data.getInt(28);//char_e 값
        for(i=0;i<4;i++) {
            ch_binarysize[i] = data.getInt(12+i*4);

            ch_byteidx[i] = 32;

            for(j=0;j<i;j++) {
                ch_byteidx[i] = ch_byteidx[i] + ch_binarysize[j];
            }
        }

        /*채널별 채널데이터 순차 읽기*/
        for(i=0;i<4;i++) {
            if(1==m_measure_I2CDesc.ChannelEnable[i]){
                byte multi_count = m_measure_I2CDesc.MultiCount[i];
                byte_idx = ch_byteidx[i];
                int ch_bnum = ch_binarysize[i];
                if(0 >= ch_bnum) {
                    Log.e("SK", "채널은 enable 인데, 데이터가 없는 경우!!!. 이런 경우가 많은가???");
                }
                else {
                    int readByteNum = this.m_measure_I2CDesc.IIC_Bnum[i];
                    if(IIC_READ_BYTE_NUM.DATA32_NOBYTESWAP.mValue == readByteNum)
                        readByteNum = 4;

                    int ch_datacount =ch_bnum / readByteNum;
                    ch_datacount = ch_datacount/multi_count;
                    di = m_MeasureWrite_index_ch[i];
                    if (1024 * 1024 <= ch_bnum / readByteNum + di) {
                        Log.e("SK", "수집된 데이터가, 최대 버퍼 크기보다 많다.  이런일이 어떤 경우에 발생하는거지?!!!");
                    }
                    else {
                        int orgdi = di/multi_count;
                        for(k=0;k <ch_datacount;k++) {

                            for (j=0;j<multi_count; j++) {
                                if (byte_idx >= 1024*4 || byte_idx <=0) {
                                    Log.e("kbm", "byte_read_idx==============================================================");
                                    Log.e("kbm", "byte_read_idx=" + byte_idx + ",ch_data_count=" + ch_datacount + ",di=" + di);
                                    Log.e("kbm", "byte_read_idx==============================================================");
                                    return;
                                }
                                m_MeasureBuff_time[i][di] = (orgdi+k) * m_measure_sampling_sec[i];

                                int cur_read = m_measure_I2CDesc.IIC_Bnum[i];
                                switch (cur_read) {
                                    case 0:
                                        m_MeasureBuff_data[i][di] = data.getInt(byte_idx);
                                        byte_idx += 4;
                                        break;
                                    case 1:
                                        m_MeasureBuff_data[i][di] = ((int) data.get(byte_idx + 0) & 0xFF); //INTEGER to UNSIGNED INTEGER
                                        byte_idx += 1;
                                        break;
                                    case 2:
                                        m_MeasureBuff_data[i][di] = (ByteUtil.castByteArray_To_Int16(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN) & 0xFFFF);
                                        byte_idx += 2;
                                        break;
                                    case 3:
                                        m_MeasureBuff_data[i][di] = ByteUtil.castByteArray_To_Int24(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN);
                                        byte_idx += 3;
                                        break;
                                    case 4:
                                        m_MeasureBuff_data[i][di] = ByteUtil.castByteArray_To_Int32(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN);
                                        byte_idx += 4;
                                        break;
                                    default:
                                        Log.e("Critical", "ReadData channel=" + i + ", readByteNum=" + m_measure_I2CDesc.IIC_Bnum[i]);
                                        break;
                                }
                                di++;
                            }
                        }
                        m_MeasureWrite_index_ch[i] = di;
                    }
                }
            }
        }

    }

    private void Objectnotifyall(){

        synchronized (mWaitAckSyncObj) {
            mWaitAckSyncObj.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj.notifyAll();
        }
        synchronized (mWaitAckSyncObj_Write) {
            mWaitAckSyncObj_Write.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_Write.notifyAll();
        }
        synchronized (mWaitAckSyncObj_Read) {
            mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_Read.notifyAll();
        }
        synchronized (mWaitAckSyncObj_CheckConnect) {
            mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_CheckConnect.notifyAll();
        }
        synchronized (mWaitAckSyncObj_SensorCheck) {
            mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_SensorCheck.notifyAll();
        }
        synchronized (mWaitAckSyncObj_FirmwareUpdate) {
            mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_FirmwareUpdate.notifyAll();
        }
        synchronized (mWaitAckSyncObj_SensorBoxSensorSelect) {
            mWaitAckSyncObj_SensorBoxSensorSelect.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_SensorBoxSensorSelect.notifyAll();
        }
        Log.d("kbm", "Objectnotifyall .." + "=" + System.currentTimeMillis());
    }
    public void waitAcksync_Ok(){
        synchronized (mWaitAckSyncObj) {
            mWaitAckSyncObj.mFlag = CommandStatus.OK;
            mWaitAckSyncObj.notifyAll();
            Log.d("sjh", "FirmWare_V : mWaitAckSyncObj ok");
        }
    }


    private boolean ProcessPacketsimple(SMBLMessageSimple packet) {
        // only the read-data command is handled here
        if (packet.msgcommand != -1728040958) {
            Log.e("sjh", "sdk ProcessPackt Non handled ACK = " + packet.msgcommand);
        } else {
            MeasureDataReceivesimple(packet);

            if (!InterfaceDevice.isMeasuring()) {
                HBL_ReadWriteStop();
                return false;
            }
        }
        return true;
    }

}
