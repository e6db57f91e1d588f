package com.welsano;

import android.util.Log;
import com.koreadigital.common.ByteUtil;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import java.nio.ByteOrder;

public class SMBLInterface {

    /**
     * Reads the K-type calibration over I2C from the sensor's address: type at 0x13, factory
     * values at 0x14 and counts at 0x30, user values at 0x44 and counts at 0x60, and the user flag
     * at 0x43. It then turns the chosen point set into the FunctionParams of calFuncList entry 0.
     * Column 0 of each coefficients row holds the value, column 1 the 16-bit count.
     */
    private boolean Read_Ktype_Calibrationinfos(ScSensorInfo sensor, int deviceIndex)
    {
        boolean bsuccess = false;

        int retrycount = 0;
        byte[] resv_buf = new byte[64];

        // Only the low 8 bits of nsccAddress are used as the device address.
        byte saddr = ((byte)sensor.SCCAccess.nsccAddress);

        // The post-increment allows exactly five attempts; a failure is only logged, and parsing
        // goes on with whatever the buffer holds.
        while (!bsuccess&&(retrycount++)<5)
        {
            bsuccess = readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x13),resv_buf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue);
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error-2");

        // Masked so the byte reads as 0 to 255 rather than as a negative Java byte.
        int type = resv_buf[0] & 0x00ff;


        // some sensors (by uid_code ordinal) have a fixed calibration function type
        switch (sensor.uid_code.ordinal())
        {
            default:
            break;
            // Forcing the type before the switch below means these sensors never reach the type-0
            // failure, even when the type byte could not be read.
            case 35:
            case 44:
            case 51:
                if(2 != type)
                {
                    Log.e("SK", "Calibration Function Type Invalid. ADJUST!!!");
                    type = 2;
                }
            break;
            case 11:
            case 43:
            case 45:
            case 46:
                if(0x3!= type)
                {
                    Log.e("SK","Calibration Function Type Invalid. ADJUST!!!");
                    type=0x3;
                }
                break;
        }


        byte addrmax =((byte) 0);


        Log.i( "kbm","Read_Ktype_Calibrationinfos  type  = 0x" + Integer.toHexString(type));

        // Type 0 fails with no parameters touched, and unlisted types return true without reading
        // any points. Types 0x8, 0x36, 0x37 and 0x83 read 7 entries but leave ncalFunction as it
        // already was, so the branch taken below depends on the value set before this call.
        switch (type)
        {
            default:
                return true;
            case 0:
                return false;
            case 0x8:
                addrmax = 7;
                break;
            case 0x36:
            case 0x37:
            case 0x83:
                addrmax = 7;
                break;
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7:
            {
                addrmax = ((byte) resv_buf[0]);
                // select k type

                sensor.CalibrationInfo.calFuncList.get(0).ncalFunction = SENSOR_CAL_FUNCS.values()[(SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT.ordinal() + type - 1)];
                break;
            }
        }

        sensor.CalibrationInfo.calFuncList.get(0).FunctionParams = null;
        // Each call starts from a zeroed 16-slot array, so slots a branch does not write stay
        // zero.
        sensor. CalibrationInfo.calFuncList.get(0).FunctionParams = new double[16];

        Log.i("kbm", "Read_Ktype_Calibrationinfos ncalFunction  = " + sensor.CalibrationInfo.calFuncList.get(0).ncalFunction);

        // number of bytes to read: 4 bytes per float value, at least 8
        byte readlen = (byte)(addrmax * 4);

        // Kept separate so readlen still holds addrmax * 4 for the user read at 0x44, which
        // applies the same 8-byte minimum again.
        byte readlen_0x14 = readlen;
        if(readlen_0x14<=4)
            readlen_0x14=8;

        int count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x14),resv_buf,readlen_0x14))
            {
                bsuccess=true;
                break;
            }
        }

        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error-1");


        CalibrationFunction factory = sensor.CalibrationInfo.calFuncList.get(0);
        for(int i=0;i< addrmax;i++)
        {

            // Value i occupies bytes 4*i to 4*i+3, little-endian.
            float value  = ByteUtil.castByteArray_To_Float(resv_buf,4*i,  ByteOrder.LITTLE_ENDIAN);
            factory.ktype_coefficients_factory[i][0] = value;

            Log.e("kbm", "read factory cal sensor = " + i + ",value=" + value + ", toHex = " + Integer.toHexString(ByteUtil.castByteArray_To_Int32(resv_buf,4*i,ByteOrder.LITTLE_ENDIAN)));
            if(value == Float.NaN)
            {
                Log.e("kbm", "SimpleI2CRead_ktype error 0");
                return false;
            }
        }


        // 2 bytes per adc value, at least 8
        byte cntaddr = (byte)(addrmax *2);
        if(cntaddr<=4)
            cntaddr=8;
        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x30),resv_buf,cntaddr))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error0");

        factory = sensor.CalibrationInfo.calFuncList.get(0);
        for(int i=0;i< addrmax;i++)
        {
            double dtmp = 0;

            if(sensor.SCCAccess.isSigned)
            {
                // isSigned picks how the two little-endian bytes are read, so the same bytes can
                // give -1 or 65535.
                dtmp = (double)ByteUtil.castByteArray_To_Int16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }
            else {
                dtmp = (double)ByteUtil.castByteArray_To_Uint16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }

            factory.ktype_coefficients_factory[i][1] = dtmp;
            Log.e("kbm", "read factory cal adc = " + i + ",value=" + dtmp);
            // Only an unsigned read can reach 65535, since a signed 16-bit count tops out at
            // 32767; such a count ends with false before any user data or parameters are set.
            if(dtmp >= 65535.0)
            {
                Log.e("kbm", "read factory cal adc = =========================================");
                return false;
            }
        }


        // 반드시 위의 데이터는 한꺼번에 읽고
        // 외부의 알고리즘 체크함수에 의해서 값을 보정한다
        _KType_CalibrationValueAdjust(deviceIndex,sensor);

        factory = sensor.CalibrationInfo.calFuncList.get(0);

        if(readlen <= 4)
        {
            readlen=8;
        }

        // from user01 sensor Addr(0x44)
        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x44),resv_buf,readlen))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error1");
        
        for(int i=0;i< addrmax;i++)
        {

            float value = ByteUtil.castByteArray_To_Float(resv_buf,4*i,  ByteOrder.LITTLE_ENDIAN);
            factory.ktype_coefficients_user[i][0] = value;
            Log.e("kbm", "read user cal sensor = " + i + ",value=" + value + ", toHex = " + Integer.toHexString(ByteUtil.castByteArray_To_Int32(resv_buf,4*i,ByteOrder.LITTLE_ENDIAN)));

            if(value == Float.NaN)
            {
                return false;
            }
        }



        // The user count read asks for two bytes more than the factory one, e.g. 16 bytes for 7
        // entries, but only addrmax counts are parsed from it.
        cntaddr = (byte)((addrmax *2) + 2);

        if(cntaddr<=4)
        {
            cntaddr=8;
        }

        // from user02 sensor Addr(0x60)
        factory = sensor.CalibrationInfo.calFuncList.get(0);

        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x60),resv_buf,cntaddr))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error2");

        for(int i=0;i< addrmax;i++)
        {
            double dtmp = 0;

            if(sensor.SCCAccess.isSigned)
            {
                dtmp = (double)ByteUtil.castByteArray_To_Int16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }
            else {
                dtmp = (double)ByteUtil.castByteArray_To_Uint16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }

            factory.ktype_coefficients_user[i][1] = dtmp;

            Log.e("kbm", "read user cal adc = "+i+",value="+dtmp);
        }

        // The user set counts as present unless the first user entry's value and count are both
        // zero; the flag byte read next can still clear it.
        if(factory.ktype_coefficients_user[0][0]==0 && factory.ktype_coefficients_user[0][1]==0)
            factory.issetuser = false;
        else
            factory.issetuser = true;



        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x43),resv_buf,1))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error3");

        factory = sensor.CalibrationInfo.calFuncList.get(0);

        Log.d("kbm","read user  = rdata[0]="+resv_buf[0] +"user="+factory.issetuser);

            // The flag byte is a signed Java byte, so only raw values 1 to 7 keep the user set; 0
            // and anything from 0x80 up select the factory points.
            if(resv_buf[0] >= 1 && resv_buf[0] < 8 && factory.issetuser ==true)
            {

                factory.issetuser = true;

            }
            else
            {

                factory.issetuser = false;
            }

                Log.d("kbm"," issetuser ="+factory.issetuser);
                double AA = 0;
                double BB = 0;
                switch (factory.ncalFunction)
                {
                    case CAL_FUNC_KTYPE_1POINT:
                        double adc1 = 0;
                        double point1 = 0;
                        if (factory.issetuser)
                            {
                                adc1 = factory.ktype_coefficients_user[0][0];
                                point1 = factory.ktype_coefficients_user[0][1];
                            }
                        else
                            {
                                adc1 = factory.ktype_coefficients_factory[0][0];
                                point1 = factory.ktype_coefficients_factory[0][1];
                            }

                                // adc1 holds column 0 (the value) and point1 column 1 (the count),
                                // so AA is value per count: 100.0 at count 2000 gives 0.05. A zero
                                // count gives an infinite or NaN double, not an exception.
                                AA = adc1 / point1;

                        factory.FunctionParams[0] = AA;
                        break;

                 case CAL_FUNC_KTYPE_2POINT:


                        if (factory.issetuser)
                            {

                                // The line value = AA * count + BB passes through both stored
                                // points: count 1000 with value 0 and count 3000 with value 100
                                // give AA = -100 / -2000 = 0.05 and BB = 100 - 3000 * 0.05 = -50.
                                // Equal counts give an infinite or NaN slope.
                                AA = (factory.ktype_coefficients_user[0][0] - factory.ktype_coefficients_user[1][0]) / (factory.ktype_coefficients_user[0][1] - factory.ktype_coefficients_user[1][1]);
                                BB = factory.ktype_coefficients_user[1][0] - factory.ktype_coefficients_user[1][1] * AA;
                            }
                        else
                            {
                                AA = (factory.ktype_coefficients_factory[0][0] - factory.ktype_coefficients_factory[1][0]) / (factory.ktype_coefficients_factory[0][1] - factory.ktype_coefficients_factory[1][1]);
                                BB = factory.ktype_coefficients_factory[1][0] - factory.ktype_coefficients_factory[1][1] * AA;
                            }



                        factory.FunctionParams[0] = AA;
                        factory.FunctionParams[1] = BB;
                        Log.d("kbm","k cal AA = " +AA);
                        Log.d("kbm","k cal BB = " +BB);
                        break;

                 case CAL_FUNC_KTYPE_3POINT:


                        double adcmax = 0;
                        double adcmid = 0;
                        double adcmin = 0;
                        double point_max = 0;
                        double point_mid = 0;
                        double point_min = 0;


                        double[] adc1_ =new double[4];
                        double[] point1_ =new double[4];

                        if (factory.issetuser)
                        {

                            // Here adc1_ takes column 1 (the counts) and point1_ column 0 (the
                            // values), the opposite of the 1-point branch's naming. Only the first
                            // three slots are used.
                            adc1_[0] = factory.ktype_coefficients_user[0][1];
                            adc1_[1] = factory.ktype_coefficients_user[1][1];
                            adc1_[2] = factory.ktype_coefficients_user[2][1];

                            point1_[0] = factory.ktype_coefficients_user[0][0];
                            point1_[1] = factory.ktype_coefficients_user[1][0];
                            point1_[2] = factory.ktype_coefficients_user[2][0];


                        }
                        else
                        {
                            adc1_[0] = factory.ktype_coefficients_factory[0][1];
                            adc1_[1] = factory.ktype_coefficients_factory[1][1];
                            adc1_[2] = factory.ktype_coefficients_factory[2][1];


                            point1_[0] = factory.ktype_coefficients_factory[0][0];
                            point1_[1] = factory.ktype_coefficients_factory[1][0];
                            point1_[2] = factory.ktype_coefficients_factory[2][0];

                        }


                        // sort the points by adc value, ascending
                        for (int i = 0; i < 2; i++)
                        {
                            // The value is swapped together with its count so each pair stays
                            // matched after sorting by count.
                            for (int p = i + 1; p < 3; p++)
                            {
                                if (adc1_[i] > adc1_[p])
                                {
                                    double b = adc1_[p];
                                    adc1_[p] = adc1_[i];
                                    adc1_[i] = b;

                                    double ss = point1_[p];
                                    point1_[p] = point1_[i];
                                    point1_[i] = ss;
                                }
                            }
                        }

                        adcmax = adc1_[2];
                        adcmid = adc1_[1];
                        adcmin = adc1_[0];

                        point_max = point1_[2];
                        point_mid =   point1_[1];
                        point_min = point1_[0];

                        Log.d("kbm","k cal adc max = " +adcmax);
                        Log.d("kbm","k cal adc mid = " +adcmid);
                        Log.d("kbm","k cal adc min = " +adcmin);
                        Log.d("kbm","k cal point max = " +point_max);
                        Log.d("kbm","k cal point mid = " +point_mid);
                        Log.d("kbm","k cal point min = " +point_min);




                        double AA1 = 0;
                        double BB1 = 0;

                        double AA2 = 0;
                        double BB2 = 0;

                        // Each segment is anchored at its lower count: BB1 is the value at the
                        // minimum count and BB2 the value at the middle count, stored with those
                        // counts at [5] and [4], so neither is an intercept at count zero. Counts
                        // 1000, 2000, 4000 with values 0, 50, 150 give AA1 = 0.05, BB1 = 0, AA2 =
                        // 0.05, BB2 = 50.
                        AA1 = (point1_[1] - point1_[0]) / (adc1_[1] - adc1_[0]);
                        BB1 = point1_[0];

                        AA2 = (point1_[2] - point1_[1]) / (adc1_[2] - adc1_[1]);
                        BB2 = point1_[1];

                        factory.FunctionParams[0] = AA1;
                        factory.FunctionParams[1] = BB1;
                        factory.FunctionParams[1] = BB1;
                        factory.FunctionParams[2] = AA2;
                        factory.FunctionParams[3] = BB2;
                        factory.FunctionParams[4] = adc1_[1]; // mid
                        factory.FunctionParams[5] = adc1_[0]; // min

                        Log.d("kbm","k cal AA1 = " +AA1);
                        Log.d("kbm","k cal BB1 = " +BB1);
                        Log.d("kbm","k cal AA2 = " +AA2);
                        Log.d("kbm","k cal BB2 = " +BB2);
                        Log.d("kbm","k cal mid = " +adc1_[1]);
                        Log.d("kbm","k cal min = " +adc1_[0]);


                        break;

                        case CAL_FUNC_K_TEMPERATURE_K:
                        case CAL_FUNC_K_TEMPERATURE_F:
                        case CAL_FUNC_K_TEMPERATURE_C:
                        {
                        // This branch reads factory counts at entries 0 to 6 and user entries 0 to
                        // 5, so it needs at least seven factory and six user entries filled by the
                        // reads above.
                        double a2_1_ =    factory.ktype_coefficients_factory[4][1] -     factory.ktype_coefficients_factory[5][1];
                        double b2_1_ =  factory.ktype_coefficients_factory[0][1] -    factory.ktype_coefficients_factory[1][1];

                        double a3_1_=    factory.ktype_coefficients_factory[5][1] -    factory.ktype_coefficients_factory[6][1];
                        double b3_1_ = factory.ktype_coefficients_factory[1][1] -   factory.ktype_coefficients_factory[2][1];

                        double a_2_ =  factory.ktype_coefficients_user[0][0];
                        double b_2_ = factory.ktype_coefficients_user[1][0];
                        // The user gain divides the count difference of user entries 4 and 5 by
                        // that of entries 0 and 1, with the divisor narrowed to float. With this
                        // gain aa2_2_ and bb2_2_ come out equal up to rounding: counts 1000, 2000,
                        // 500 and 300 give a gain of 200 / -1000 = -0.2, and both come to 700.
                        double gain_2_ =(factory.ktype_coefficients_user[4][1] - factory.ktype_coefficients_user[5][1]) / (float)(factory.ktype_coefficients_user[0][1] - factory.ktype_coefficients_user[1][1]);
                        double aa2_2_= factory.ktype_coefficients_user[4][1] - factory.ktype_coefficients_user[0][1] *gain_2_;
                        double bb2_2_= factory.ktype_coefficients_user[5][1] - factory.ktype_coefficients_user[1][1] *gain_2_;

                        Log.d("kbm","k a2_1 = " + a2_1_);
                        Log.d("kbm","k b2_1 = " + b2_1_);
                        Log.d("kbm","k a3_1 = " + a3_1_);
                        Log.d("kbm","k b3_1 = " + b3_1_);

                        Log.d("kbm","k a_2 = " + a_2_);
                        Log.d("kbm","k b_2 = " + b_2_);
                        Log.d("kbm","k gain_2 = " + gain_2_);
                        Log.d("kbm","k aa2_2 = " + aa2_2_);
                        Log.d("kbm","k bb2_2 = " + bb2_2_);





                        if(a2_1_ !=Double.NaN && b_2_ !=Double.NaN && gain_2_ !=Double.NaN  && aa2_2_!=Double.NaN && bb2_2_ !=Double.NaN)
                        {

                        // A zero user gain, as when user entries 4 and 5 share a count, ends with
                        // false and leaves FunctionParams all zero.
                        if (gain_2_ == 0)
                        return false;

                        // Only the user gain is checked for zero; equal factory counts at entries
                        // 0 and 1, or 1 and 2, give infinite or NaN gains here rather than an
                        // exception.
                        double gain_1_1_ = a2_1_ / b2_1_;
                        double aa2_1_ = factory.ktype_coefficients_factory[4][1] - factory.ktype_coefficients_factory[0][1] * gain_1_1_;
                        double bb2_1_ = factory.ktype_coefficients_factory[5][1] - factory.ktype_coefficients_factory[1][1] * gain_1_1_;
                        // Both branches add the same two terms, so this is the plain mean of
                        // aa2_1_ and bb2_1_ whichever is larger.
                        double offset_1_1_ = (aa2_1_ >= bb2_1_ ?  aa2_1_ + bb2_1_ : bb2_1_ + aa2_1_) / 2;

                        double gain_1_2_ = a3_1_ / b3_1_;
                        double aa3_1_ = factory.ktype_coefficients_factory[5][1] - factory.ktype_coefficients_factory[1][1] * gain_1_2_;
                        double bb3_1_ = factory.ktype_coefficients_factory[6][1] - factory.ktype_coefficients_factory[2][1] * gain_1_2_;
                        double offset_1_2_ = (aa3_1_ >= bb3_1_ ?  aa3_1_ + bb3_1_ : bb3_1_ + aa3_1_) / 2;


                        double offset_2_ = (aa2_2_ >= bb2_2_ ?  aa2_2_ + bb2_2_ : bb2_2_ + aa2_2_) / 2;


                        Log.d("kbm","k gain_1_1 = " + gain_1_1_);
                        Log.d("kbm","k gain_1_2 = " + gain_1_2_);

                        Log.d("kbm","k aa2_1 = " + aa2_1_);
                        Log.d("kbm","k bb2_1 = " + aa2_1_);

                        Log.d("kbm","k aa3_1 = " + aa3_1_);
                        Log.d("kbm","k bb3_1 = " + aa3_1_);


                        Log.d("kbm","k offset_1_1 = " + offset_1_1_);
                        Log.d("kbm","k offset_1_2 = " + offset_1_2_);
                        Log.d("kbm","k offset_2 = " + offset_2_);

                        factory.FunctionParams[0] = factory.ktype_coefficients_factory[1][1]; // adc Zero
                        factory.FunctionParams[1] = gain_1_1_; // a2_1_/b2_1_
                        factory.FunctionParams[2] = offset_1_1_; // (aa2_1_+bb2_1_)/2.0
                        factory.FunctionParams[3] = gain_1_2_; // a3_1_/b3_1_
                        factory.FunctionParams[4] = offset_1_2_; // (aa3_1_+bb3_1_)/2.0
                        factory.FunctionParams[5] = gain_2_; // user gain
                        factory.FunctionParams[6] = offset_2_; // (aa2_2_+bb2_2_)/2.0
                        factory.FunctionParams[7] = b_2_;   // user point1
                        factory.FunctionParams[8] = a_2_;   // user point0

                        // copy the same parameters to calibration functions 1 and 2
                        for(int i=1;i<3;i++)
                        {
                        // calFuncList needs at least three entries for the temperature types;
                        // entries 1 and 2 each get their own 16-slot array holding the same nine
                        // values.
                        CalibrationFunction new_ = sensor.CalibrationInfo.calFuncList.get(i);
                        new_.FunctionParams = null;
                        new_.FunctionParams = new double[16];

                        new_.FunctionParams[0] = factory.ktype_coefficients_factory[1][1]; // adc Zero
                        new_.FunctionParams[1] = gain_1_1_; // a2_1_/b2_1_
                        new_.FunctionParams[2] = offset_1_1_; // (aa2_1_+bb2_1_)/2.0
                        new_.FunctionParams[3] = gain_1_2_; // a3_1_/b3_1_
                        new_.FunctionParams[4] = offset_1_2_; // (aa3_1_+bb3_1_)/2.0
                        new_.FunctionParams[5] = gain_2_; // user gain
                        new_.FunctionParams[6] = offset_2_; // (aa2_2_+bb2_2_)/2.0
                        new_.FunctionParams[7] = b_2_;   // user point1
                        new_.FunctionParams[8] = a_2_;   // user point0
                        }
                        break;
                        }
                        return false;
                        }

                case CAL_FUNC_KTYPE_WIND_VANE:
                    // Replaces the array allocated above; calc_wind_vane is called for entries 0
                    // to 7 with the same array.
                    factory.FunctionParams = new double[16];

                    for(int i=0;i<8;i++)
                    {
                        calc_wind_vane(factory.ktype_coefficients_factory,i,factory.FunctionParams);
                    }
                    break;


                case CAL_FUNC_KTYPE_WIND_SPEED:
                    // 21 slots shared by seven calls to calc_wind_speed, entries 0 to 6.
                    factory.FunctionParams = new double[21];

                    for(int i=0;i<7;i++)
                    {
                        calc_wind_speed(factory.ktype_coefficients_factory,i,factory.FunctionParams);
                    }
                    break;

                default:
                    break;

            }
        // This is the result of the last read, the user flag at 0x43; earlier read failures were
        // only logged and do not change it.
        return bsuccess;
    }
}
