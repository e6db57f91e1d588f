package com.welsano;
import android.util.Log;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.PHOTOGATE_MODE;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SMBLInterface {
    public SMBLDevice InterfaceDevice = null;
    private long[] mSMBLPhotogateLastData;
    private Boolean writecalibration_for_command_skip;
    private int[] mSensorRange;

    /**
     * 측정된 ADC 데이터를 데이터 타입에 따라 변환한 뒤 센서 보정식으로 보정한다.
     * 센서에 따라 1개의 데이터에서 여러 개의 데이터가 만들어지거나 데이터 개수가 변할 수 있다.
     *
     * @param Sensorinfo : 현재 세팅된 Sensorinfo
     * @param _Slot_Index : 센서가 장착된 슬롯 order
     * @param _iADCBufferArray : 현재 측정된 ADC값이 저장된 배열
     * @param multiNum : 측정값의 수
     * @param _Measurement_Array : 보정된 값을 저장할 배열
     * @param unitNum : 센서별 UNIT의 개수
     * @param calDivide : 코드 정의 보정에 전달되는 값
     * @return 보정된 측정값의 수, 보정 결과가 없으면 0
     */
    private int SensorCalibrations(
            final ScSensorInfo Sensorinfo,
            final int _Slot_Index,
            final int[] _iADCBufferArray,
            int multiNum,
            final double[] _Measurement_Array,
            final int unitNum,
            float calDivide) {
        // No sensor info means no measurements.
        if (Sensorinfo == null) return 0;

        // 데이터 타입에 따라 1개의 데이터가 여러 개로 늘어날 수 있으므로 4배로 할당
        double[] double_adc = new double[multiNum * 4];
        int adcCount; // double_adc에 변환된 데이터의 수

        switch (Sensorinfo.SCCAccess.nsccDataType) {
            case SC_DTYPE_LIGHT_INNER: // 12 bit type
                for(int i=0; i<multiNum; i++){
                    // Packed light reading: bits 0-3 and 8-11 form an 8-bit mantissa, bits 12-15
                    // an exponent of two, and bits 4-7 are dropped. Example: 0x1205 gives mantissa
                    // 0x25 = 37, exponent 1, so 37 * 2 * 0.045 = 3.33.
                    double_adc[i] = (double) ((_iADCBufferArray[i] & 0x000F) |
                            ((_iADCBufferArray[i] >> 4) & 0x00F0)) *
                            (Math.pow(2, ((_iADCBufferArray[i] >> 12) & 0x000F))) *
                            0.045;
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_HUMIDITY_INNER: // 12 bit type
                for (int i = 0; i < multiNum; i++) {
                    // The low 14 bits map 0..16383 onto 0..100. 8192 gives 50.
                    double_adc[i] = (double) (_iADCBufferArray[i] & 0x3FFF) / 16384 * 100;
                    if (double_adc[i] > 100) double_adc[i] = 100;
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_AIRTEMP_INNER: // 12 bit type
                for (int i = 0; i < multiNum; i++) {
                    // High byte bit 4 is a sign flag. The value is the high byte's low nibble * 16
                    // plus the low byte / 16, so H=0x01, L=0x90 gives 25.0.
                    int _temp_H = (_iADCBufferArray[i] >> 8) & 0x00FF;
                    int _temp_L = _iADCBufferArray[i] & 0x00FF;
                    if (((_temp_H) & 0x10) == 0x10) { // negative temperature
                        double_adc[i] = 256 - (((_temp_H) & 0xF) * 16.0 + (double) (_temp_L) / 16);
                    } else
                        double_adc[i] = ((_temp_H) & 0xF) * 16 + (double) (_temp_L) / 16;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT8:
                for(int i=0;i<multiNum;i++){
                    double_adc[i]= _iADCBufferArray[i]&0xFF;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT16:
                for(int i=0;i<multiNum;i++){
                    double_adc[i]=(double) (_iADCBufferArray[i]&0xFFFF);
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT32:
                for(int i = 0 ; i<multiNum; i++){
                    double_adc[i] = _iADCBufferArray[i];
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT32_WEATHER:
                int tmpIdx = 0, tmpValue = 0;
                long tmpValue_long = 0;

                if ((multiNum % 5) != 0) {
                    Log.e("Critical", "SC_DTYPE_INT32_WEATHER multiNum=" + multiNum);
                }

                // 5개의 데이터 묶음마다 4개의 값으로 변환
                multiNum /=5;

                for (int ii = 0; ii < multiNum ; ii++) {
                    for (int jj = 0; jj < 5; jj++) {
                        // The long mask keeps the word unsigned before shifting. The high 16 bits
                        // select the output slot (0, 256, 512, 768) and the low 16 bits hold the
                        // value. Example: 0x010000FA gives idx 256 and value 250, stored as 25.0
                        // in slot ii*4+1.
                        tmpValue_long = _iADCBufferArray[ii * 5 + jj] & 0xFFFFFFFFL;
                        tmpIdx = (int) ((tmpValue_long >> 16) & 0xFFFF);
                        tmpValue = (int) (tmpValue_long & 0xFFFF);
                        switch (tmpIdx) {
                            case 0:
                                double_adc[ii * 4] = (double)tmpValue / 10;
                                break;
                            case 256:
                                double_adc[ii * 4 + 1] = (double) tmpValue / 10;
                                break;
                            case 512:
                                double_adc[ii * 4 + 2] = (double) tmpValue;
                                break;
                            case 768:
                                double_adc[ii * 4 + 3] = (double) tmpValue / 100;
                                break;
                            default:
                                Log.e("sk", "SC_DTYPE_UINT32_WEATHER ii=" + ii + ", jj=" + jj + ", idx=" + tmpIdx + ", value=" + tmpValue
                                        + ", tmpValue=" + Integer.toHexString(_iADCBufferArray[ii * 5 + jj]));
                                break;
                        }
                    }
                }
                // Each group of 5 words yields 4 outputs, so 10 words become 8. Slots whose index
                // never appears stay 0.
                multiNum *= 4;
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT32:
                for(int i =0 ; i<multiNum; i++){
                    long templong = _iADCBufferArray[i] & 0xFFFFFFFFL;
                    double_adc[i] = (double)templong;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT8:
                for(int i=0; i<multiNum; i++){
                    // The byte cast sign-extends the low 8 bits, so 0xFF becomes -1.
                    double_adc[i] = (byte) (_iADCBufferArray[i]);
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT16:
                for(int i=0 ; i<multiNum; i++){
                    // The short cast sign-extends the low 16 bits, so 0x8000 becomes -32768.
                    double_adc[i] = (short) (_iADCBufferArray[i]);
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT16_BYTESWAP:
                for(int i=0; i<multiNum; i++){
                    // Swaps the two low bytes, then sign-extends. 0x34FF gives 0xFF34 = -204.
                    double_adc[i] =((short) ((_iADCBufferArray[i] << 8 & 0xFF00L) |
                            (_iADCBufferArray[i] >> 8 & 0x00FFL)));
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT16_BYTESWAP:
                for(int i=0; i<multiNum; i++){
                    double_adc[i] = ((_iADCBufferArray[i] << 8 & 0xFF00L) | (_iADCBufferArray[i] >> 8 & 0x00FFL));
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_UINT10_BYTESWAP:
                for(int i = 0; i<multiNum; i++){
                    // Keeps 10 bits: bits 0-1 of the low byte become bits 8-9, and the high byte
                    // becomes bits 0-7. Example: 0x03FF gives 0x303 = 771.
                    double_adc[i] = ((_iADCBufferArray[i] << 8 & 0x0300L) | (_iADCBufferArray[i] >> 8 & 0x00FFL));
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_INT32_DIGITAL_PHOTOGATE:
                // 디지털 포토게이트
                if(Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex!=0){
                    // 입력 상태가 바뀐 데이터 중 20 이상인 값만 사용
                    int tempadcdata;
                    int adcpos=0;
                    for(int i=0;i<multiNum;i++){
                        // The top bit is the input state and is remembered per slot across calls.
                        // A sample is kept only when that state changed and its 31-bit count is at
                        // least 20. A rejected edge leaves the stored state unchanged, so the next
                        // sample is compared against the old state.
                        long lastBit = mSMBLPhotogateLastData[_Slot_Index]&0x80000000L;
                        int lastinputdevicestate = ((lastBit==0)?0x00:0x01);
                        int inputdevicestate =((_iADCBufferArray[i]&0x80000000)==0?0x00:0x01);
                        if(lastinputdevicestate != inputdevicestate) {
                            tempadcdata = _iADCBufferArray[i]&0x7FFFFFFF;
                            if (20 <= tempadcdata) {
                                mSMBLPhotogateLastData[_Slot_Index] = _iADCBufferArray[i];
                                double_adc[adcpos++]= tempadcdata;
                            }
                        }
                    }
                    // The count can drop to 0 when no sample passes.
                    multiNum= adcpos;
                }else{
                    for(int i=0;i<multiNum;i++){
                        double_adc[i]=_iADCBufferArray[i];
                    }
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_SMBL_ZMD_UINT14:
                for(int i=0; i<multiNum; i++){
                    double_adc[i] = (_iADCBufferArray[i] & 0x3fffL);
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_FLOAT:
                ByteBuffer buffer = ByteBuffer.allocate(4);
                for(int i=0; i<multiNum; i++){
                    // The int is written little-endian and read back big-endian, so its byte order
                    // is reversed before it is read as an IEEE float. The order is set again on
                    // every pass because the buffer is reused.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putInt(0, _iADCBufferArray[i]);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    double_adc[i] = buffer.getFloat(0);
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_U32_DIV_INT16:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*3;
                    k=_iADCBufferArray[i];
                    // Each word gives three outputs: signed high half, signed low half and 0. For
                    // 0xFFFF0002 that is -1, 2, 0.
                    double_adc[j] = (short) (k>>16);
                    double_adc[j+1] = (short)(k);
                    double_adc[j+2] = 0;
                }
                adcCount = 3 * multiNum;
                break;

            case SC_DTYPE_UINT32_HUMIDITY_HDC1000:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*2;
                    k=_iADCBufferArray[i];
                    // Low half first, then high half, both unsigned.
                    double_adc[j] = k & 0x0000ffff;
                    double_adc[j+1] = (k>>16) & 0x0000ffff;
                }
                adcCount = 2 * multiNum;
                break;
            case SC_DTYPE_U32_DIV_INT16_DUST:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*2;
                    k=_iADCBufferArray[i];
                    double_adc[j] = (short) (k>>16);
                    double_adc[j+1] = (short)(k);
                }
                adcCount = 2 * multiNum;
                break;
            default:
                Log.e("kbm","SensorCaibrations unknown type="+Sensorinfo.SCCAccess.nsccDataType);
                adcCount = multiNum;
                break;
        }

        double[] ZeroOffset = Sensorinfo.CalibrationInfo.ZeroOffset;

        int totalUnit = Sensorinfo.BasicInfo.UnitList.size();        // 센서가 가지고 있는 UNIT의 개수 표시
        int current_Range = Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex; // 현재 측정이 되고 있는 Range정보
        // The calibration function index comes from unit 0's selected range unless a sensor case
        // below picks another unit.
        int cal_func_index = Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(current_Range).cal_func_index;

        if (totalUnit > 1) {
            // 센서 종류(uid_code 순서값)에 따라 다른 UNIT의 보정식을 쓰거나 데이터 수를 조정
            switch (Sensorinfo.uid_code.ordinal()) {
                case 10:
                case 47:
                case 57:
                    int current_Range_1 = Sensorinfo.BasicInfo.UnitList.get(1).uRangeSelectedIndex;
                    cal_func_index = Sensorinfo.BasicInfo.UnitList.get(1).Ranges.get(current_Range_1).cal_func_index;
                    break;
                case 21:
                    int current_Range_2 = Sensorinfo.BasicInfo.UnitList.get(2).uRangeSelectedIndex;
                    cal_func_index = Sensorinfo.BasicInfo.UnitList.get(2).Ranges.get(current_Range_2).cal_func_index;
                    break;
                case 22:
                    // Integer division comes first, so 8 values give 6 and 10 give 6.
                    multiNum = adcCount / 4 * 3;
                    break;
                case 72:
                    // 6 values give 8.
                    multiNum = adcCount / 3 * 4;
                    break;
                default:
                    break;
            }
        }

        boolean bCalibrated = true;
        switch (Sensorinfo.CalibrationInfo.ncalibrationType)
        {
            case CAL_TYPE_FUNC_DEFINE:
                int rcaldata = CalibrationByFunctions(
                        _Slot_Index,
                        Sensorinfo,
                        Sensorinfo.CalibrationInfo.calFuncList,
                        cal_func_index,
                        _Measurement_Array,
                        double_adc,
                        adcCount,
                        totalUnit,
                        ZeroOffset);
                // A negative result keeps the earlier count. 0 means no calibrated data, and the
                // method returns 0 before post-processing.
                if (-1 < rcaldata) {
                    if(rcaldata ==0)
                        bCalibrated = false;
                    multiNum = rcaldata;
                }
                break;
            case CAL_TYPE_CODE_DEFINE:
                multiNum = CalibrationByCodeDefine(
                        Sensorinfo,
                        _Measurement_Array,
                        double_adc,
                        adcCount,
                        totalUnit,
                        ZeroOffset,
                        calDivide);
                break;
            default:
                // Without a calibration type, only ZeroOffset[0] is added, so ZeroOffset needs at
                // least one entry.
                for (int _Multi_Result = 0; _Multi_Result < adcCount; _Multi_Result++) {
                    _Measurement_Array[_Multi_Result] =
                            double_adc[_Multi_Result] + ZeroOffset[0];
                }
                break;
        }

        if(!bCalibrated)
        {
            return 0;
        }

        switch (Sensorinfo.uid_code) {
            case SMBL_KTYPE_MOTION_B_PENDULUM:
            case SMBL_KTYPE_MOTION:
                // Any nonzero zero offset skips the clamp and returns at once. Otherwise every
                // value is raised to at least the minimum of unit 0, range 0.
                for (double offset : ZeroOffset) {
                    if (offset != 0) {
                        return multiNum;
                    }
                }

                double Motion_Pendulum_Min_Value = Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).min;
                for (int i = 0; i < adcCount; i++) {
                    _Measurement_Array[i] = Math.max(_Measurement_Array[i], Motion_Pendulum_Min_Value);
                }
                break;
            case SMBL_CTYPE_MAGNETIC:
                for (int i = 0; i < adcCount; i++) {
                    _Measurement_Array[i] *= -1;
                }
                break;
            case MBL_ELECTORDE_AMPLIFIER_061:
                if (Sensorinfo.getInternalCalibrationStatus()) {
                    for (int i = 0; i < adcCount; i++) {
                        _Measurement_Array[i] = Sensorinfo.setDoCalibrationForInternal(_Measurement_Array[i]);
                    }
                }
                break;
            default:
                break;
        }
        return multiNum;
    }

    private boolean HBL_ReadWriteStop() {
        boolean rtn = false;

        Log.e("kbm", "HBL_ReadWriteStop ++++.........");
        // Sends the stop message with no payload. Success depends only on an ACK arriving within
        // the device's ACK timeout.
        SMBLMessage stopmessage = SMBLMessage.createMessage(0x1000000E,null,0,0);
        this.InterfaceDevice.writeBytes(stopmessage.getByteArray(),stopmessage.length(),null);

        if (WaitforACK(InterfaceDevice.getAckTimeoutMS())) {
            rtn = true;
            Log.e("kbm","HBL_ReadWrite_Stop ok.........");
        }

        return rtn;
    }

    /**
     * <p><b>측정기 메모리에 현재 센서를 위한 사용자 보정정보를 저장한다.</b></p>
     *
     * @param _Sensorinfo       : 현재 세팅된 Sensorinfo
     * @param _Slot_Index       : 센서가 장착된 슬롯 order
     * @param _CalibrationArray : 보정 정보 배열([i][0] : 보정 값, [i][2] : 보정 수식 번호)
     * @param setrawdatacal     : 0이면 보정 정보를 지운다
     * @return SMBL 센서의 보정 정보 저장 성공시 true
     */
    public boolean SetCalibration(final ScSensorInfo _Sensorinfo, final int _Slot_Index,
                                  final double[][] _CalibrationArray, int setrawdatacal) {
        // setrawdatacal == 0 selects the clearing path: all zeros are written.
        Boolean write_calibration = ((setrawdatacal == 0) ? true : false);
        if (_Sensorinfo.isSMBLSensor()) {
            // Only the first 7 of the 16 entries are filled and the rest stay 0. When not
            // clearing, _CalibrationArray needs 7 rows of at least 3 columns.
            float[] cal0 = new float[8 * 2];
            int[] calfun = new int[8 * 2];
            if (write_calibration == true) {//clear
                for (int i = 0; i < 7; i++) {
                    cal0[i] = 0;
                    calfun[i] = 0;
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    cal0[i] = (float) _CalibrationArray[i][0];
                    calfun[i] = (int) _CalibrationArray[i][2];
                }
            }

            // The flag stays true for the whole write, read and start sequence, and it is reset on
            // every exit from this branch.
            writecalibration_for_command_skip = true;

            if (Write_Ktype_Calibrationinfos_user(_Sensorinfo, _Slot_Index, cal0, calfun, write_calibration)
                    && Read_Ktype_Calibrationinfos(_Sensorinfo, _Slot_Index)) {
                // Command 113 is retried up to 5 times. The method returns true only if it is
                // accepted.
                for (int actualI = 0; actualI < 5; actualI++)          // 설정되지 않을 시 재시도 기능
                {
                    if (Ktype_Command_Start(_Slot_Index, 113)) {
                        writecalibration_for_command_skip = false;
                        return true;
                    }
                }
            }

            writecalibration_for_command_skip = false;
        } else {
            // This branch always ends in false, whatever the device call does.
            InterfaceDevice.userCalibrationInfo(_Sensorinfo, _Slot_Index, _CalibrationArray, write_calibration);
        }

        return false;

    }

    /**
     * <p>센서 종류에 따라 측정 전 센서 제어 설정을 한다.</p>
     *
     * @param _Sensorinfo : 현재 세팅된 Sensorinfo
     * @param _Slot_Index : 센서가 장착된 슬롯 order
     * @return 설정 실패시 false
     */
    public boolean SetSensorControl(final ScSensorInfo _Sensorinfo, final int _Slot_Index) {
        Log.e("kbm", "SetSensorControl channel=" + _Slot_Index);

        // uid_code 순서값으로 센서 구분
        switch (_Sensorinfo.uid_code.ordinal()) {
            case 19:
            case 18:
                return Init_Light0x23(_Slot_Index, _Sensorinfo);

            case 110:
            case 112:
                setSensorRange(_Slot_Index, _Sensorinfo);
                break;
            case 9:                            // 3축 가속도
                return initTriaxialAcceleration(_Slot_Index, _Sensorinfo);
            case 175:
                SetSensorControl_WIRELESS_Photogate(_Sensorinfo, _Slot_Index);
                break;
            case 3:
                return SetSensorControl_MotionPendulum(_Sensorinfo, _Slot_Index);
            case 100:
                SetSensorControl_Photogate(_Sensorinfo, _Slot_Index);
                break;
            case 54:
                Init_photogate_digital0x1e(_Slot_Index, _Sensorinfo);
                break;
            default:
                break;
        }
        return true;
    }

    private void setSensorRange(int _Slot_Index, ScSensorInfo _Sensorinfo) {
        if (_Sensorinfo != null) {
            // Stored as the range index plus 1. All three slots are sent in one command, so
            // mSensorRange needs at least 3 entries. A null sensor skips the update but still
            // resends the current values.
            mSensorRange[_Slot_Index] = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex + 1;
        }

        InterfaceDevice.MBLSimpleCommand("S{21," + String.valueOf(mSensorRange[0]) + "," + String.valueOf(mSensorRange[1]) + "," + String.valueOf(mSensorRange[2]) + "}\r\n", 100, 100);
    }

    private void SetSensorControl_Photogate(ScSensorInfo _Sensorinfo, int _Slot_Index) {
        int range = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        if (range == 0) {
            InterfaceDevice.MBLSimpleCommand("S{11,1}\r\n", 100, 100);
        } else if (range == 1) {
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
            int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;
            int controlnum_16state = 0;
            // The last decimal digit picks the pattern. Digit 3 also derives a count from the
            // hundreds: 503 gives 2 + 5 = 7.
            switch (_16state % 10) {
                case 0:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 1:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
                    break;
                case 2:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,0,1}\r\n", 100, 100);
                    break;
                case 3:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    controlnum_16state = 2 + (_16state / 100);
                    break;
            }
            // With no derived count, the count sent is 1.
            if (controlnum_16state <= 0) {
                InterfaceDevice.MBLSimpleCommand("S{16,2," + 1 + "}\r\n", 100, 100);
            } else {
                String wirte_str = "S{16,2," + controlnum_16state + "}\r\n";
                InterfaceDevice.MBLSimpleCommand(wirte_str, 100, 100);
            }

        } else if (range == 2) {
            InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{16,2,1}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
            // The drop-count mode is set after the three commands.
            InterfaceDevice.MBLSetPhotogateMode(PHOTOGATE_MODE.PHOTOGATE_MODE_DROPCOUNT);

        } else if (range == 3) {
            int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
            switch (_16state) {
                case 0:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 1:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 2:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
                    break;
            }
            InterfaceDevice.MBLSimpleCommand("S{16,2,1}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
        }
    }

    private void SetSensorControl_WIRELESS_Photogate(ScSensorInfo _Sensorinfo, int _Slot_Index) {
        // Only wireless devices are configured. Otherwise nothing is sent.
        if (InterfaceDevice instanceof WirelessDevice) {
            int range = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
            int mode = 0;
            int controlnum = 0;
            WirelessDevice wd = (WirelessDevice) InterfaceDevice;
            if (1 == range) {
                controlnum = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;
                // Values 0-2 pass controloption unchanged as controlnum. Value 3 becomes hundreds
                // + 2 + 100, so 503 gives 107. Any other value leaves mode 0.
                switch (controlnum % 100) {
                    case 0:
                    case 1:
                    case 2:
                        mode = 1;
                        break;
                    case 3:
                        controlnum = (controlnum / 100) + 2 + 100;
                        Log.d("sjh", "slotnum : " + controlnum);
                        mode = 1;
                        break;
                }
            } else if (2 == range) {
                mode = 2;
            } else if (3 == range) {
                int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
                // 0 and 1 send controlnum 0, 2 sends 1, and anything else is passed as is.
                switch (_16state) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        controlnum = 1;
                        break;
                    default:
                        controlnum = _16state;
                        break;
                }
                Log.d("sjh", "MBL_PHOTOGATE_ENUM.PHOTOGATE_CONTROL_TIME controlnum : " + controlnum);
                mode = 1;
            }
            wd.photoGateUserSetup(_Slot_Index, mode, controlnum, range);
            Log.d("sjh", " SetSensorControl_WIRELESS_Photogate mode :" + mode + "  controlnum : " + controlnum);
        }
    }

    private boolean SetSensorControl_MotionPendulum(ScSensorInfo _Sensorinfo, int _Slot_Index) {

        int startCommandValue = (_Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).controloption);
        // controloption packs a command in the ten-thousands and a time below them. 20300 gives
        // command 2 and time 300.
        int startcommand = startCommandValue / 10000;
        int time = startCommandValue % 10000;

        if (1 == startcommand) {
            byte address = (byte) (_Sensorinfo.SCCAccess.nsccAddress);
            byte[] data = {(byte) 0xc0};

            // The ready write is tried up to 5 times.
            for (int i = 0; i < 5; i++) {
                if (writeSimpleI2C_32Byte(_Slot_Index, address, data, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) == true) {
                    Log.e("Motion Pendulum", "CONTROL_READY Write Success");
                    return true;
                }
            }
            Log.e("Motion Pendulum", "CONTROL_READY Write Fail");
            return false;
        } else if (2 == startcommand) {
            // The low three nibbles of time are each tagged with 0xD, 0xE, 0xF in the high nibble,
            // followed by 0xC5. Time 300 (0x12C) gives 0xDC, 0xE2, 0xF1, 0xC5. Bits above 12 are
            // dropped.
            short joint_length_1 = (short) (time >> 0 & 0x00F | 0xD0);
            short joint_length_2 = (short) (time >> 4 & 0x00F | 0xE0);
            short joint_length_3 = (short) (time >> 8 & 0x00F | 0xF0);
            short start_cmd = (short) 0xC5;
            byte[] data = {(byte) joint_length_1, (byte) joint_length_2, (byte) joint_length_3, (byte) start_cmd};
            byte address = (byte) _Sensorinfo.SCCAccess.nsccAddress;

            if (writeSimpleI2C_OneShotNTimes(_Slot_Index, address, data, IIC_READ_BYTE_NUM.IIC_DATA32.mValue) == true) {
                Log.e("Motion Pendulum", "CONTROL_START Write Success");
                return true;
            } else {
                Log.e("Motion Pendulum", "CONTROL_START Write Fail");
                return false;
            }
        } else {
            Log.e("Motion Pendulum", "Control Option is invalid = " + startcommand);
            return false;
        }
    }
}
