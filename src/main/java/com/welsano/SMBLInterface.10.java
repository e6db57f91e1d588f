package com.welsano;
import android.util.Log;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.UnitAccess;
import com.welsano.enums.I2C_PROTOCOL_TYPE;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import com.welsano.enums.SMBL_PHOTOGATE_MTREQUEST_COMMAND;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SMBLInterface {
    private void Init_photogate_digital0x1e(int sm_handle, ScSensorInfo phinfo)
    {
        // This default is what gets sent for range 0, for range 2, and for any range or control
        // value no case handles.
        SMBL_PHOTOGATE_MTREQUEST_COMMAND command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
        // Only the first unit's selected range decides the command and the read mode below.
        int range_selected = phinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        switch (range_selected)
        {
            case 1:
            {
                //get digital0x1e control_bits
                int control_bits = phinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;

                // The ones digit picks the timing mode: 0 selects T3, 1 selects T1, 2 selects T2,
                // and 3 selects a fence time. Any other digit keeps the default. A negative
                // control_bits gives a negative remainder, which matches no case.
                int first_bits = control_bits % 10;
                switch (first_bits)
                {
                    case 0:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T3_LOW_AND_HIGH;
                    }
                    break;
                    case 1:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
                    }
                    break;
                    case 2:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T2_HIGH;
                    }
                    break;
                    case 3:
                    {
                        // fence index taken from the hundreds digit
                        int second_bits = (control_bits / 100) + 2;
                        // The divisor takes everything above the tens digit, so control_bits 213
                        // gives 2 + 2 = 4 and selects FENCE_T4. A result outside 1..10 matches no
                        // case and leaves the default command.
                        switch (second_bits)
                        {
                            case 1:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T1;
                            }
                            break;
                            case 2:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T2;
                            }
                            break;
                            case 3:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T3;
                            }
                            break;
                            case 4:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T4;
                            }
                            break;
                            case 5:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T5;
                            }
                            break;
                            case 6:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T6;
                            }
                            break;
                            case 7:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T7;
                            }
                            break;
                            case 8:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T8;
                            }
                            break;
                            case 9:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T9;
                            }
                            break;
                            case 10:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T10;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            break;
            case 2:
            {
                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
            }
            break;
            case 3:
            {
                // Unlike range 1, range 3 compares the whole control option, not a single digit.
                int control_bits = phinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
                switch (control_bits)
                {
                    case 0:
                    case 1:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T3_LOW_AND_HIGH;
                    }
                    break;
                    case 2:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
                    }
                    break;
                }
            }
            break;
        }

        //rangeIndex==0 ADC
        if (range_selected == 0)
        {
            // The ADC path reads a 2-byte sample.
            phinfo.SCCAccess.nsccAccessType = I2C_PROTOCOL_TYPE.READ_ADC_DATA;
            phinfo.SCCAccess.nsccReadbyteNum = 2;
        }
        else
        {
            // Timing ranges read a 4-byte value, with no register address sent first.
            phinfo.SCCAccess.nsccAccessType = I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA;
            phinfo.SCCAccess.nsccReadbyteNum = 4;
        }


        //Send digital0x1e command
        UnitAccess unitaccess = phinfo.SCCAccess.unitAccessList.get(0);

        Log.e("Photogate", "" + phinfo.SCCAccess.nsccAccessType + "" + " // " + Integer.toHexString(unitaccess.nsccSetupType.mValue));
        // The frame is the measurement command followed by the start/reset control code, one byte
        // each.
        byte[] writeData = new byte[2];
        writeData[0] = (byte) command.controlType;
        writeData[1] = (byte) SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_START_CMD_RESET.controlType;

        byte slaveaddr = (byte) phinfo.SCCAccess.nsccAddress;

        // The result is only logged, so a failed write does not stop initialisation.
        boolean b = writeSimpleI2C_OneShotNTimes(sm_handle, slaveaddr, writeData, 5);
        Log.e("Photogate", "SimpleI2CWrite slaveaddr = " + Integer.toHexString(slaveaddr) + ", return = " + b);
    }


    private void Init_soilMoisture(int sm_handle, ScSensorInfo soilinfo)
    {
        boolean b;
        byte slaveAddr = (byte) soilinfo.SCCAccess.nsccAddress;

        byte[] calData = new byte[16];
        byte startReg = (byte) 0x14;
        byte[] readdata = new byte[4];
        int readsize = 4;

        // Reads registers 0x14 through 0x17, four bytes each, into calData at offsets 0, 4, 8 and
        // 12.
        for (int i = 0; i < 4; i++)
        {
            byte readreg = (byte) (startReg+ i);
            b = readSimpleI2CAddress_32Byte(sm_handle, slaveAddr, readreg, readdata, readsize);
            if(!b)
            {
                Log.e("InitSensor", "_SoilMoisture readFail reg=0x" + Integer.toString(readreg & 0xFF, 16));
                // Returns on the first failed read, so the calibration parameters keep their
                // previous values.
                return;
            }

            System.arraycopy(readdata, 0, calData, i * 4, 4);
        }

        CalibrationFunction calfunc = soilinfo.CalibrationInfo.calFuncList.get(0);
        ByteBuffer buffer = ByteBuffer.wrap(calData);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 바이트 순서 설정 (LittleEndian)

        // Float 값 읽기 (16바이트 -> 4개의 Float 값)
        for (int i = 0; i < 4; i++)
        {
            // Each getFloat advances four bytes, so the four reads consume all 16 bytes in
            // register order.
            float value = buffer.getFloat();
            // FunctionParams must hold at least four entries.
            calfunc.FunctionParams[i] = value;
            Log.d("InitSensor", "_SoilMoisture : " + i + " // " + value);
        }

        CalibrationFunction calfunc2 = soilinfo.CalibrationInfo.calFuncList.get(1);
        // Both functions now share one array, so a change to one's parameters shows in the other.
        calfunc2.FunctionParams = calfunc.FunctionParams;
    }


    /**
     * Fills pdOutResult[0..nWriteSize-1] from the matching input samples. Both arrays must hold
     * nWriteSize entries. pdOffsetData[0] is added in every supported mode.
     */
    private void CalibrationByPoint(CalibrationFunction pCF, double[] pdOutResult, double[] pdInResult, int nWriteSize, double[] pdOffsetData)
    {
        if(pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT)
        {
            double fparam1 = pCF.FunctionParams[0];
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = (double)(fparam1 * pdInResult[i] + pdOffsetData[0]);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0];
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_INVERSE)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                // The negation covers the offset too, so the whole corrected value flips sign.
                pdOutResult[i] = -1.0 * (fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0]);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                // Divides by standard gravity to turn newtons into kilogram-force. For example,
                // 98.0665 N becomes 10 kgf.
                pdOutResult[i] = (double)((fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0])/9.80665);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = -1.0 * (double)((fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0])/9.80665);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_3POINT)
        {
            double dparam1 = pCF.FunctionParams[0];      //a
            double dparam2 = pCF.FunctionParams[1];      //b
            double dparam3 = pCF.FunctionParams[2];      //c
            double dparam4 = pCF.FunctionParams[3];      //d
            double dparam5 = pCF.FunctionParams[4];      //e
            double dparam6 = pCF.FunctionParams[5];      //f
            for (int i = 0; i < nWriteSize; i++)
            {
                // Piecewise line with breakpoint e. Inputs at or below e use a*(x - f) + b, and
                // inputs above e use c*(x - e) + d.
                if (pdInResult[i] <= dparam5)
                    pdOutResult[i] = (double)(dparam1 * (pdInResult[i] - dparam6) + dparam2 + pdOffsetData[0]);
                else
                    pdOutResult[i] = (double)(dparam3 * (pdInResult[i] - dparam5) + dparam4 + pdOffsetData[0]);
            }
        }
        else
        {
            // With an unsupported function the output array is left untouched.
            Log.e("devB", "CalibrationByPoint not support=" + pCF.ncalFunction);
        }

    }

}
