package com.welsano;
import android.util.Log;
import com.koreadigital.common.ByteUtil;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * SMBL SDK 内使用接口。
 */
public class SMBLInterface {

    private void _KType_CalibrationValueAdjust(int i_threadId, ScSensorInfo sensorInfo) {
        double[] refValues;
        double[] defaultValues;
        boolean isValid = false;
        boolean isReversed = false;
        // cases are ordinals of sensorInfo.uid_code
        switch (sensorInfo.uid_code.ordinal()) {
            case 11:
                refValues = new double[]{10.0d, 7.0d, 4.0d};
                defaultValues = new double[]{12000.0d, 0.0d, -12000.0d};
                break;
            case 35:
                refValues = new double[]{20.899999618530273d, 0.0d};
                defaultValues = new double[]{6144.0d, 0.0d};
                break;
            case 43:
                refValues = new double[]{12890.0d, 1413.0d, 0.0d};
                defaultValues = new double[]{19350.0d, 2100.0d, 0.0d};
                break;
            case 44:
                refValues = new double[]{35.0d, 0.0d};
                defaultValues = new double[]{19000.0d, 0.0d};
                break;
            case 45:
                refValues = new double[]{30.0d, 15.0d, 0.0d};
                defaultValues = new double[]{16286.0d, 8143.0d, 0.0d};
                break;
            case 46:
                refValues = new double[]{1000.0d, 0.0d, -1000.0d};
                defaultValues = new double[]{-24000.0d, 0.0d, 24000.0d};
                isReversed = true;
                break;
            default:
                return;
        }
        CalibrationFunction calibrationFunction = sensorInfo.CalibrationInfo.calFuncList.get(0);

        for (int i2 = 0; i2 < refValues.length; i2++) {
            calibrationFunction.ktype_coefficients_factory[i2][0] = refValues[i2];
        }
        // reversed sensors are checked in descending order, then swapped back
        if (isReversed) {
            if (2 == defaultValues.length) {
                swap(defaultValues, 0, 1);
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 1);
            } else {
                swap(defaultValues, 0, 2);
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 2);
            }
        }
        // factory values must lie within 30% of the gap to the neighbouring default value
        if (2 == defaultValues.length) {
            int i5 = (int) Math.round((defaultValues[0] - defaultValues[1]) * 0.3d);
            if (checkBound(defaultValues[0], i5, i5, calibrationFunction.ktype_coefficients_factory[0][1]) && checkBound(defaultValues[1], i5, i5, calibrationFunction.ktype_coefficients_factory[1][1])) {
                isValid = true;
            }
            if (!isValid) {
                calibrationFunction.ktype_coefficients_factory[0][1] = defaultValues[0];
                calibrationFunction.ktype_coefficients_factory[1][1] = defaultValues[1];
            }
        } else {
            int i7 = (int) Math.round((defaultValues[0] - defaultValues[1]) * 0.3d);
            int i8 = (int) Math.round((defaultValues[1] - defaultValues[2]) * 0.3d);
            if (checkBound(defaultValues[0], i7, i7, calibrationFunction.ktype_coefficients_factory[0][1])
                    && checkBound(defaultValues[1], i7, i8, calibrationFunction.ktype_coefficients_factory[1][1])
                    && checkBound(defaultValues[2], i8, i8, calibrationFunction.ktype_coefficients_factory[2][1])) {
                isValid = true;
            }
            if (!isValid) {
                calibrationFunction.ktype_coefficients_factory[0][1] = defaultValues[0];
                calibrationFunction.ktype_coefficients_factory[1][1] = defaultValues[1];
                calibrationFunction.ktype_coefficients_factory[2][1] = defaultValues[2];

            }
        }
        if (isReversed) {
            if (2 == defaultValues.length) {
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 1);
            } else {
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 2);
            }
        }
        if (isValid) {
            Log.e("CalibAdjust", "Factory params value is VALID!!");
        } else {
            Log.e("CalibAdjust", "Factory params value is INVALID!! overWrite Default Values");
        }
    }

    private int Read_Ktype_SensorID(int i_threadId) {
        byte[] bArr = new byte[16];
        if (!readSimpleI2CKTypeAddress_32Byte(i_threadId, (byte) 113, (byte) 120, bArr, 4)) {
            return -1;
        }
        return ByteUtil.castByteArray_To_Int32(bArr, 0, ByteOrder.LITTLE_ENDIAN);
    }

    private int Read_Ktype_SensorIDZero(int i_threadId) {
        byte[] bArr = new byte[16];
        if (!readSimpleI2CKTypeAddress_32Byte(i_threadId, (byte) 113, (byte) 0, bArr, 2)) {
            return -1;
        }
        return ByteUtil.castByteArray_To_Int16(bArr, 0, ByteOrder.LITTLE_ENDIAN);
    }

    private int Read_KType_Atmel_SensorID(int i_threadId, int reg) {
        byte[] bArr = new byte[16];
        int i_quantity = 0;
        for (int i = 0; i < 4; i++) {
            if (!readSimpleI2CKTypeAddress_32Byte(i_threadId, (byte) reg, (byte) (i + 120), bArr, 1)) {
                return -1;
            }
            i_quantity = (i_quantity << 8) | (bArr[0] & 255);
        }
        return i_quantity;
    }

    private boolean Ktype_Command_Start(int i_threadId, int devAddr) {
        byte[] bArr = new byte[16];
        byte reg18Value;
        byte reg112Low;
        byte reg112High;
        byte retry = 0;
        for (int i = 0; i < 5; i++) {
            if (readSimpleI2CKTypeAddress_32Byte(i_threadId, (byte) devAddr, (byte) 18, bArr, 1)) {
                break;
            }
        }
        reg18Value = bArr[0];

        for (int i2 = 0; i2 < 5; i2++) {
            if (readSimpleI2CKTypeAddress_32Byte(i_threadId, (byte) devAddr, (byte) 112, bArr, 2)) {
                break;
            }
        }
        reg112Low = bArr[0];
        reg112High = bArr[1];
        bArr[0] = 83;
        bArr[1] = reg18Value;
        bArr[2] = reg112Low;
        bArr[3] = reg112High;
        while (true) {
            if (retry >= 5) {
                return false;
            }
            if (writeSimpleI2C_32Byte(i_threadId, (byte) devAddr, bArr, IIC_READ_BYTE_NUM.IIC_DATA32.mValue)) {
                return true;
            }
            retry++;
        }
    }

    private boolean Ktype_Command_Stop(int i_threadId, int devAddr) {
        byte[] bArr = new byte[16];
        bArr[0] = 115;
        for (int i = 0; i < 5; i++) {
            if (writeSimpleI2C_32Byte(i_threadId, (byte) devAddr, bArr, IIC_READ_BYTE_NUM.IIC_DATA8.mValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean Init_Light0x23(int i_threadId, ScSensorInfo sensorInfo) {
        boolean success = false;
        byte[] bArr = new byte[5];
        bArr[0] = 1;
        bArr[1] = 7;
        int uRangeSelectedIndex = sensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        int i = 122;
        int i2 = 71;
        if (1 == uRangeSelectedIndex) {
            i2 = 86;
            i = 107;
        } else if (2 == uRangeSelectedIndex) {
            i2 = 69;
            i = 99;
        }
        bArr[2] = (byte) i2;
        bArr[3] = (byte) i;
        bArr[4] = 16;
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_OneShotNTimes(i_threadId, address, bArr, bArr.length)) {
            success = true;
            Log.i("", "Init_Light0x23 slaveaddr= " + ((int) address));
        } else {
            Log.e("Critical", "Init_Light0x23 Error = " + ((int) address));
        }
        return success;
    }

    private void Init_smarttemperature0x18(int i_threadId, ScSensorInfo sensorInfo) {
        byte[] bArr = {};
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (!writeSimpleI2C_OneShotNTimes(i_threadId, address, bArr, 5)) {
            Log.e("Critical", "" + ((int) address));
        } else {
            Log.i("", "" + ((int) address));
        }
    }

    //----- AIR TEMPERATURE -----------------------------
    private boolean Init_airtemperature0x4D(int i_threadId, ScSensorInfo sensorInfo) {
        boolean success = true;
        byte[] bArr = new byte[2];
        bArr[0] = 1;
        bArr[1] = 96;

        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        int i_quantity = 0;
        while (true) {
            if (i_quantity >= 5) {
                success = false;
                break;
            } else if (writeSimpleI2C_32Byte(i_threadId, devAddr, bArr, 2)) {
                break;
            } else {
                i_quantity++;
            }
        }

        if (!success) {
            Log.e("Critical", "" + ((int) devAddr));
            return false;
        }

        Log.i("", "" + ((int) devAddr));
        return true;
    }
    //----- AIR TEMPERATURE -----------------------------

    private void Init_color0x39(int i_threadId, ScSensorInfo sensorInfo) {
        byte[] bArr = {};
        byte devAddress = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_OneShotNTimes(i_threadId, devAddress, bArr, 5)) {
            Log.i("", "Init_color0x39 slaveaddr= " + ((int) devAddress));
        } else {
            Log.e("Critical", "Init_color0x39 Error = " + ((int) devAddress));
        }
    }

    //----- WEATHER SENSORS --------------------------------
    private void Init_weather(int i_threadId, ScSensorInfo sensorInfo) {
        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] paramIndexBuff = new byte[4];
        int i_quantity = 0;
        int paramIndex = -1;
        double[] paramValues = new double[16];
        while (paramIndex < 12 && i_quantity < 100) {
            readSimpleI2CKTypeAddress_32Byte(i_threadId, devAddr, (byte) 140, paramIndexBuff, 4);
            int index = paramIndexBuff[3] & 255;
            paramIndex = Math.max(index, paramIndex);
            if (index >= 0 && index < 12) {
                if (3 > index || index > 5) {
                    paramValues[index] = (double) ByteUtil.castByteArray_To_Int16(paramIndexBuff, 0, ByteOrder.LITTLE_ENDIAN);
                } else {
                    paramValues[index] = (double) ByteUtil.castByteArray_To_Uint16(paramIndexBuff, 0, ByteOrder.LITTLE_ENDIAN);
                }
            }
            i_quantity++;
        }
        if (paramValues[3] == 0.0d) {
            paramValues[0] = 9251.0d;
            paramValues[1] = -1304.0d;
            paramValues[2] = -14339.0d;
            paramValues[3] = 33685.0d;
            paramValues[4] = 25075.0d;
            paramValues[5] = 27554.0d;
            paramValues[6] = 5498.0d;
            paramValues[7] = 72.0d;
            paramValues[8] = -32768.0d;
            paramValues[9] = -11075.0d;
            paramValues[10] = 2432.0d;
            paramValues[11] = 0.0d;
        }
        Iterator<CalibrationFunction> it = sensorInfo.CalibrationInfo.calFuncList.iterator();
        while (it.hasNext()) {
            it.next().FunctionParams = paramValues;
        }
    }
    //----- WEATHER SENSORS --------------------------------

    private void Init_barometer0x77(int i_threadId, ScSensorInfo sensorInfo) {
        byte[] paramIndexBuf = new byte[4];
        byte[] paramValueWeatherBarometer = new byte[32];

        boolean success = true;
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        paramIndexBuf[0] = -86;
        int i_quantity = 0;
        while (true) {
            if (i_quantity >= 5) {
                success = false;
                break;
            } else if (writeSimpleI2C_32Byte(i_threadId, address, paramIndexBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) &&
                    readSimpleI2C(i_threadId, address, paramValueWeatherBarometer, 32)) {
                break;
            } else {
                i_quantity++;
            }
        }
        if (!success) {
            Log.e("Critical", "" + ((int) address));
            return;
        }
        int byteOffset = 0;
        int coeffIndex = 0;
        double[] dArr = new double[16];
        for (int i3 = 0; i3 < 3; i3++) {
            dArr[coeffIndex] = (double) ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + dArr[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i4 = 0; i4 < 3; i4++) {
            dArr[coeffIndex] = (double) ByteUtil.castByteArray_To_Uint16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + dArr[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i5 = 0; i5 < 2; i5++) {
            dArr[coeffIndex] = (double) ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + dArr[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i6 = 0; i6 < 3; i6++) {
            dArr[coeffIndex] = (double) ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + dArr[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        dArr[15] = 1013.25d;
        Iterator<CalibrationFunction> it = sensorInfo.CalibrationInfo.calFuncList.iterator();
        while (it.hasNext()) {
            it.next().FunctionParams = dArr;
        }
        Log.i("", "" + ((int) address));
    }

    private boolean Si114xWriteToRegister(int i_threadId, byte devAddr, byte paramAddr, byte paramValue) {
        if (writeSimpleI2C_32Byte(i_threadId, devAddr, new byte[]{paramAddr, paramValue}, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean Si114xSendcmd(int i_threadId, byte devAddress, byte typeParam) {
        if (writeSimpleI2C_32Byte(i_threadId, devAddress, new byte[]{24, typeParam}, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean Si114xParamSet(int i_threadId, byte devAddr, byte paramType, byte param) {
        byte cal = (byte) ((paramType & 31) + 160);
        byte[] dataBuf = new byte[2];
        dataBuf[0] = 23;
        dataBuf[1] = param;
        if (!writeSimpleI2C_32Byte(i_threadId, devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 24;
        dataBuf[1] = cal;
        if (writeSimpleI2C_32Byte(i_threadId, devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean initRateInner(int i_threadId, ScSensorInfo sensorInfo) {
        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 15, (byte) 8);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 16, (byte) 0);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 19, (byte) 41);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 20, (byte) -119);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 21, (byte) 2);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 22, (byte) 0);
        Si114xParamSet(i_threadId, devAddr, (byte) 1, (byte) -125);
        Si114xParamSet(i_threadId, devAddr, (byte) 7, (byte) 3);
        Si114xParamSet(i_threadId, devAddr, (byte) 8, (byte) 3);
        Si114xParamSet(i_threadId, devAddr, (byte) 9, (byte) 3);
        Si114xParamSet(i_threadId, devAddr, (byte) 14, (byte) 3);
        Si114xParamSet(i_threadId, devAddr, (byte) 11, (byte) 0);
        Si114xParamSet(i_threadId, devAddr, (byte) 30, (byte) 0);
        Si114xParamSet(i_threadId, devAddr, (byte) 17, (byte) 0);
        Si114xParamSet(i_threadId, devAddr, (byte) 2, (byte) 33);
        Si114xParamSet(i_threadId, devAddr, (byte) 10, (byte) 112);
        Si114xParamSet(i_threadId, devAddr, (byte) 29, (byte) 112);
        Si114xParamSet(i_threadId, devAddr, (byte) 16, (byte) 112);
        Si114xParamSet(i_threadId, devAddr, (byte) 12, (byte) 36);
        Si114xParamSet(i_threadId, devAddr, (byte) 31, (byte) 32);
        Si114xParamSet(i_threadId, devAddr, (byte) 18, (byte) 32);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 9, (byte) 0);
        Si114xWriteToRegister(i_threadId, devAddr, (byte) 8, (byte) 3);
        Si114xSendcmd(i_threadId, devAddr, (byte) 15);
        return true;
    }

    private boolean initLightInner(int i_threadId, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_32Byte(i_threadId, address, new byte[0], IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            Log.e("", "initLightInner slaveaddr = " + ((int) address));
            return true;
        }
        return false;
    }

    private boolean initGeomagnecticInner(int i_threadId, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] dataBuf = new byte[2];
        dataBuf[0] = 32;
        dataBuf[1] = 19;
        if (!writeSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 34;
        dataBuf[1] = 0;
        if (!writeSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 35;
        dataBuf[1] = 3;
        if (!writeSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        Log.e("", "initGeomagnecticInner slaveaddr = " + ((int) address));
        return true;
    }

    private boolean initGeomagnecticMag3110Inner(int i_threadId, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_32Byte(i_threadId, address, new byte[0], IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            Log.e("", "initGeomagnecticMag3110Inner slaveaddr = " + ((int) address));
            return true;
        }
        return false;
    }

    /**
     * Reads register 0x14, keeps its upper three bits and writes back the
     * range bits chosen by the selected range index.
     */
    private boolean initTriaxialAcceleration(int i_threadId, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] dataBuf = new byte[2];

        dataBuf[0] = (byte) 0x14;
        boolean writePreReg = false;

        for (int i_quantity = 0; i_quantity < 5; i_quantity++) {
            if (writeSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) &&
                    readSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue)) {
                writePreReg = true;
                break;
            }
        }
        if (writePreReg == false) {
            Log.e("Critical", "initTriaxialAcceleration Error = " + (int) address);
            return false;
        }

        byte regvalue = dataBuf[0];

        byte newRegV = 0x00;
        switch (sensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex) {
            case 1:
                newRegV = 0x0A;
                break;
            case 2:
                newRegV = 0x12;
                break;
            case 3:
                newRegV = 0x03;
                break;
            case 4:
                newRegV = 0x0B;
                break;
            case 5:
                newRegV = 0x13;
                break;
            case 6:
                newRegV = 0x04;
                break;
            case 7:
                newRegV = 0x0C;
                break;
            case 8:
                newRegV = 0x14;
                break;
            case 9:
                newRegV = 0x05;
                break;
            case 10:
                newRegV = 0x0D;
                break;
            case 11:
                newRegV = 0x15;
                break;
            case 12:
                newRegV = 0x06;
                break;
            case 13:
                newRegV = 0x0E;
                break;
            case 14:
                newRegV = 0x16;
                break;
            default:
                newRegV = 0x02;
                break;
        }

        boolean writeRangeReg = false;
        byte writeData = 0x00;
        for (int i = 0; i < 5; i++) {
            writeData = (byte) ((regvalue & 0xE0) | newRegV);
            dataBuf[0] = (byte) 0x14;
            dataBuf[1] = writeData;

            if (writeSimpleI2C_32Byte(i_threadId, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
                writeRangeReg = true;
                break;
            }
        }

        if (!writeRangeReg) {
            Log.e("Critical", "initTriaxialAcceleration Error = " + (int) address);
            return false;
        }
        Log.i("", "initTriaxialAcceleration slaveaddr = " + (int) address);
        return true;
    }
}
