package com.welsano;

import android.util.Log;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import java.util.Arrays;
import java.util.List;

public class SMBLInterface {

    /**
     * Arrays.binarySearch needs this array sorted ascending, so any new entry must keep that
     * order.
     */
    private static int[] GPS_FILTER_VALUE = new int[]{0x2000000 - 1, 0x4000000 - 1};
    /**
     * The last valid GPS coordinates, indexed by sensor index. They are reused when a filter value
     * arrives.
     */
    private int mValid_Last_GPS_latitude[], mValid_Last_GPS_longitude[];

    /**
     * A running drop count for each sensor index, kept between calls.
     */
    private int[] mSMBLPhotogateDropCount;
    private double[] Snapshot_adc_value;

    /**
     * Converts raw samples to calibrated values using the function stored at position nChannels of
     * the list. Cases that return inside the switch report how many values they wrote. Every case
     * that breaks falls through to -1.
     */
    private int CalibrationByFunctions(int nIndex, ScSensorInfo info, List<CalibrationFunction> calibrationFunctions, int nChannels, double dest_datas[], double[] srcDatasDobule, int nPointsLen, int nPointPerSample, double offset[]) {
        double dPower = 0, sx1 = 0, sy = 0;
        double brf = 0;
        CalibrationFunction calibrationFuntion = calibrationFunctions.get(nChannels);
        double params[] = calibrationFuntion.FunctionParams;
        switch (calibrationFuntion.ncalFunction) {
            case CAL_FUNC_KTYPE_1POINT:
            case CAL_FUNC_KTYPE_2POINT:
            case CAL_FUNC_KTYPE_3POINT:
            case CAL_FUNC_KTYPE_2POINT_INVERSE:
            case CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF:
            case CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE: {
                // The first raw sample for this sensor index is recorded before the point
                // calibration overwrites the output.
                Snapshot_adc_value[nIndex] = srcDatasDobule[0];
                CalibrationByPoint(calibrationFuntion,dest_datas, srcDatasDobule, nPointsLen,offset);
                break;
            }
            //범용 - 선형 변환
            case CAL_FUNC_POLYNOMIAL_1:
                dPower = params[0];
                brf = params[1];
                int nCh = 0;
                // The offset cycles with nPointPerSample because points are interleaved by
                // channel. With 3 per sample the offsets go 0,1,2,0,1,2. offset needs at least
                // nPointPerSample entries.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = srcDatasDobule[nPoint] * dPower + brf + offset[nCh];
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
                break;
            //범용 - 2차곡선 변환
            case CAL_FUNC_POLYNOMIAL_2:
                dPower = params[0];
                sx1 = params[1];
                sy = params[2];
                nCh = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = srcDatasDobule[nPoint] * srcDatasDobule[nPoint] * dPower + srcDatasDobule[nPoint] * sx1 + sy + offset[nCh];
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
                break;
            //범용 - 선형 변환 음으로
            case CAL_FUNC_POLYNOMIAL_1_INVERSE: {
                dPower = params[0];
                brf = params[1];
                nCh = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = ((srcDatasDobule[nPoint] * dPower + brf + offset[nCh]) * -1);
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
            }
            break;
            //범용 - zmdb 전용 - 기준값 이상/미만에 따라 다른 계수 적용
            case CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL: {
                double minus_diff_area = params[0];//로직 분기 기준값
                double A1 = params[1];
                double B = params[2];
                double A2 = params[3];
                double C = params[4];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dValue = srcDatasDobule[nPoint];
                    // Values at or above the threshold use A1 and B, and values below it use A2
                    // and C. Only offset[0] is applied.
                    if (dValue >= minus_diff_area) {
                        dest_datas[nPoint] = dValue * A1 + B + offset[0];
                    } else {
                        dest_datas[nPoint] = dValue * A2 + C + offset[0];
                    }
                }
                break;
            }
            //범용 - 지수 변환
            case CAL_FUNC_POWER: {
                dPower = params[0];
                sx1 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // A negative base with a non-integer exponent makes Math.pow return NaN.
                    dest_datas[nPoint] = Math.pow(srcDatasDobule[nPoint], sx1) * dPower + offset[0];
                }
            }
            break;
            //범용 - 압력센서용 변환 2포인트
            case CAL_FUNC_KTYPE_2POINT_FOR_PRESSURE: {
                Snapshot_adc_value[nIndex] = srcDatasDobule[0];
                // This first runs the point calibration of list entry 0, not of this entry. It
                // then applies this entry's slope and intercept to that result in place, so the
                // order of the two steps matters.
                CalibrationByPoint(calibrationFunctions.get(0), dest_datas, srcDatasDobule, nPointsLen, offset);
                dPower = calibrationFuntion.FunctionParams[0];
                sx1 = calibrationFuntion.FunctionParams[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = (dest_datas[nPoint] * dPower + sx1) + offset[0];
                }
                break;
            }
            //빗물 drop count 변환
            case CAL_FUNC_DIGITAL_WL_DROPCOUNT:
                // Example: params[0]=2000 gives 0.2 per count.
                dPower = params[0] * 0.0001;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = (srcDatasDobule[nPoint] * dPower);
                }
                break;
            //지자기 3110
            case CAL_FUNC_GEOMEGNETIC_3110:
                // Source and destination use groups of four. The fourth source value is ignored,
                // and slot 3 becomes a heading.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[nPoint + 0] = srcDatasDobule[nPoint + 0] * 0.1;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1] * 0.1;
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2] * 0.1;
                    // 라디안을 도로 바꿔 0~360 방위각으로 변환
                    dest_datas[nPoint + 3] = (Math.atan2(dest_datas[nPoint + 1], dest_datas[nPoint + 0]) * 57.29577951308232 + 90.0 + 360.0) % 360;
                }
                return nPointsLen;
            //=============================================================================
            // 온도1 - NTC 온도 센서 캘리브레이션
            //=============================================================================
            case CAL_FUNC_K_TEMPERATURE_C:
            case CAL_FUNC_K_TEMPERATURE_F:
            case CAL_FUNC_K_TEMPERATURE_K: {
                double temperature_c = 0.0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // 하위/상위 16비트 각각 바이트 순서를 바꿔 두 ADC 값을 얻음
                    long u16_value = (long) srcDatasDobule[nPoint];
                    long u16_shifted = u16_value >> 8;
                    // The bytes of the low 16 bits are swapped. For a raw value of 0x12345678 this
                    // gives 0x7856, and the high word gives 0x3412. The short casts make words of
                    // 0x8000 or more negative.
                    short nLowWord = (short) (int) (u16_value << 8 & 0xff00L | u16_shifted & 0xffL);
                    double dHighWord = (short) (int) (0xff00L & u16_shifted | u16_value >> 24 & 0xffL);
                    double temp_c;
                    // params[0] is the threshold that selects which polynomial and which pair of
                    // coefficients are used.
                    if (dHighWord > params[0]) {
                        temp_c = dHighWord * params[1] + params[2];
                        temperature_c = Math.pow(temp_c, 3.0) * 1.89834614441734e-11 - Math.pow(temp_c, 2.0) * 5.13363722730916e-07
                                + temp_c * 0.0586168600122345 + 1.54459320274327;
                    } else {
                        temp_c = dHighWord * params[3] + params[4];
                        temperature_c = Math.pow(temp_c, 3.0) * 5.75490826804985e-09 + Math.pow(temp_c, 2.0) * 1.02390664455193e-05
                                + temp_c * 0.065836504505986 + 0.0977660822638313;
                    }
                    double dResis = nLowWord * params[5] + params[6];
                    // A resistance of 0 or less makes Math.log return -Infinity or NaN. The float
                    // cast rounds this correction to single precision.
                    temperature_c = temperature_c + (float) (params[7] * Math.log(dResis) + params[8]);
                    if (calibrationFunctions.get(nChannels).ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_K_TEMPERATURE_F) {
                        dest_datas[nPoint] = (temperature_c * 1.8 + 32.0);
                    } else if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_K_TEMPERATURE_K) {
                        dest_datas[nPoint] = temperature_c + 273.15;
                    } else {
                        dest_datas[nPoint] = temperature_c;
                    }
                    dest_datas[nPoint] += offset[0];
                }
                break;
            }
            case CAL_FUNC_SMARTTEMPERATURE_C:
            case CAL_FUNC_SMARTTEMPERATURE_F:
            case CAL_FUNC_SMARTTEMPERATURE_K: {
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    int nRaw = (int) srcDatasDobule[nPoint];
                    // Example: 0x0190 gives an integer part of 16 and a fraction of 0x90/16 = 9,
                    // so 25.0.
                    int nInteger = nRaw >> 4 & 0xf0;
                    double dFraction = (nRaw & 0xff) / 16.0;
                    double temperature_c;
                    // 0x1000 비트가 서 있으면 영하
                    if ((nRaw & 0x1000) == 4096) {
                        // Example: 0x1FF0 gives 240 + 15 - 256 = -1.0.
                        temperature_c = nInteger + dFraction - 256.0;
                    } else {
                        temperature_c = nInteger + dFraction;
                    }
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_SMARTTEMPERATURE_F) {
                        temperature_c = temperature_c * 1.8 + 32.0;
                    } else if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_SMARTTEMPERATURE_K) {
                        temperature_c += 273.15;
                    }
                    dest_datas[nPoint] = temperature_c + offset[0];
                }
                break;
            }
            case CAL_FUNC_BAROMETER_C:
            case CAL_FUNC_BAROMETER_F: {
                final double AC1 = params[0];
                final double AC2 = params[1];
                final double AC3 = params[2];
                final double ACO = params[3];

                final double ACCS = params[4];
                final double ACD1 = params[5];
                final double ACMC = params[6];
                final double ACMD = params[7];
                final double ACLs = params[8];
                final double ACT2 = params[9];

                final double ACH = params[10];

                final double ACMA = params[15];

                //기압, 고도, 온도 순으로 저장
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    long mu32_Rtemp_Value = (long) srcDatasDobule[nPoint + 0] & 0xffffL;
                    long u16_D2value = (long) srcDatasDobule[nPoint + 1] & 0xffffL;
                    long mu16_Raw_Value = (((long) srcDatasDobule[nPoint + 2] & 0xffL) | ((u16_D2value & 0xffffL) << 8)) >> 8;

                    double mi32_X = (mu32_Rtemp_Value - ACD1) * ACCS / 32768.0;
                    double mi32_B5 = mi32_X + ACT2 * 2048.0 / (mi32_X + ACH);
                    double mu32_T = (8.0 + mi32_B5) / 16.0;
                    double mi32_B6 = mi32_B5 - 4000.0;
                    // The cast to long and the integer division by 4 truncate the fractional part.
                    double mi32_B3 = ((long) (AC1 * 4.0 + (mi32_B6 / 4096.0 * mi32_B6 * ACMD / 2048.0 + AC2 * mi32_B6 / 2048.0)) + 2L) / 4L;
                    double mi32_B4 = ((AC3 * mi32_B6 / 8192.0 + mi32_B6 * mi32_B6 / 4096.0 * ACMC / 65536.0 + 2.0) / 4.0 + 32768.0)
                            * ACO / 32768.0;
                    double mi32_B7 = (mu16_Raw_Value - mi32_B3) * 50000;
                    double mi32_P;
                    if (mi32_B7 > -2.147483648E09) {
                        mi32_P = mi32_B7 * 2.0 / mi32_B4;
                    } else {
                        mi32_P = mi32_B7 / mi32_B4 * 2.0;
                    }
                    double mi32_Z = mi32_P / 256.0;
                    double dPressure = (mi32_P + (mi32_Z * mi32_Z * 3038.0 / 65536.0 + -7357.0 * mi32_P / 65536.0 + 3791.0) / 16.0)
                            * 0.01;
                    double dTemperature = mu32_T * 0.1;
                    // This is the standard barometric altitude formula with ACMA as the reference
                    // pressure. A pressure equal to ACMA gives 0 m. It runs before the Fahrenheit
                    // conversion, which affects temperature only.
                    double dAltitude = (1.0 - Math.pow(dPressure / ACMA, 0.190295)) * 44330.0;

                    if (calibrationFunctions.get(nChannels).ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_BAROMETER_F) {
                        dTemperature = dTemperature * 1.8 + 32.0;
                    }
                    dest_datas[nPoint + 0] = dPressure + offset[0];
                    dest_datas[nPoint + 1] = dAltitude + offset[1];
                    dest_datas[nPoint + 2] = dTemperature + offset[2];
                }
                break;
            }
            //습도, 온도, 이슬점
            case CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_F:
            case CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_C: {
                final double c1 = params[0];
                final double c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    // Humidity and temperature share the same c1 and c2. Each one already includes
                    // its own offset before the dew point is computed.
                    double dHumidity = dest_datas[nPoint + 0] = srcDatasDobule[nPoint + 0] * c1 + c2 + offset[0];
                    double dTemperature = srcDatasDobule[nPoint + 1] * c1 + c2 + offset[1];
                    dest_datas[nPoint + 1] = dTemperature;
                    double dB;
                    double dA;
                    // The Magnus coefficients change at 0 degrees. Example: 20 degrees and 50 %
                    // give a dew point of about 9.3 degrees.
                    if (dTemperature >= 0.0) {
                        dB = 243.12;
                        dA = 17.62;
                    } else {
                        dB = 272.62;
                        dA = 22.46;
                    }
                    // A humidity of 0 or less makes the logarithm -Infinity or NaN.
                    double dRh = dHumidity / 100.0;
                    double dLogRh = Math.log(dRh);
                    double dGamma = dA * dTemperature / (dTemperature + dB);
                    dest_datas[nPoint + 2] = dB * (dLogRh + dGamma) / (dA - Math.log(dRh) - dGamma) + offset[2];
                    // The dew point is computed in Celsius first, so the Fahrenheit conversion
                    // must stay after it.
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_F) {
                        dest_datas[nPoint + 1] = dest_datas[nPoint + 1] * 1.8 + 32.0;
                        dest_datas[nPoint + 2] = dest_datas[nPoint + 2] * 1.8 + 32.0;
                    }
                }
                break;
            }
            case CAL_FUNC_CTYPE_HUMIDITY_HDC1000_C:
            case CAL_FUNC_CTYPE_HUMIDITY_HDC1000_F: {
                final double c1 = params[0];
                final double c2 = params[1];
                final double c3 = params[2];
                final double c4 = params[3];

                // Samples come in pairs, each with its own slope and intercept. No offset is
                // applied.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 2) {
                    dest_datas[nPoint + 0] = (c1 * srcDatasDobule[nPoint + 0] + c2);
                    dest_datas[nPoint + 1] = (c3 * srcDatasDobule[nPoint + 1] + c4);
                }
                return (nPointsLen);
            }
            case CAL_FUNC_KTYPE_WEATHER_C:
            case CAL_FUNC_KTYPE_WEATHER_F: {
                int nC1 = (int) calibrationFuntion.FunctionParams[0];
                int nC2 = (int) calibrationFuntion.FunctionParams[1];
                int nC3 = (int) calibrationFuntion.FunctionParams[2];
                int nC4 = (int) calibrationFuntion.FunctionParams[3];
                double dC5 = calibrationFuntion.FunctionParams[4];
                double dC6 = calibrationFuntion.FunctionParams[5];
                int nC7 = (int) calibrationFuntion.FunctionParams[6];
                int nC8 = (int) calibrationFuntion.FunctionParams[7];
                double dC9 = calibrationFuntion.FunctionParams[8];
                double dC10 = calibrationFuntion.FunctionParams[9];
                double dC11 = calibrationFuntion.FunctionParams[10];
                // Output slot 2 receives source slot 3, and slot 3 receives the computed pressure.
                // Slot 1 is used as a temperature value directly.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    double dValue0 = srcDatasDobule[nPoint + 0];
                    double dTemperature = srcDatasDobule[nPoint + 1];
                    double dRawPressure = srcDatasDobule[nPoint + 2];
                    double dValue3 = srcDatasDobule[nPoint + 3];
                    double dB6 = 160.0 * dTemperature - 8.0 - 4000.0;
                    double dB4 = nC4 * ((nC3 * dB6 / 8192.0 + nC7 * (dB6 * dB6 / 4096.0) / 65536.0 + 2.0) / 4.0 + 32768.0)
                            / 32768.0;
                    double dB7 = (dRawPressure - (nC1 * 4 + (nC8 * (dB6 / 4096.0 * dB6) / 2048.0 + nC2 * dB6 / 2048.0) + 2.0) / 4.0)
                            * 50000.0;
                    double dP;
                    if (dB7 > -2.147483648E09) {
                        dP = dB7 * 2.0 / dB4;
                    } else {
                        dP = dB7 / dB4 * 2.0;
                    }
                    double dX = dP / 256.0;
                    double dPressure = (dP + (dX * dX * 3038.0 / 65536.0 + -7357.0 * dP / 65536.0 + 3791.0) / 16.0)
                            * 0.01;
                    dest_datas[nPoint + 0] = dValue0;
                    dest_datas[nPoint + 1] = dTemperature;
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_WEATHER_F) {
                        dest_datas[nPoint + 1] = dTemperature * 1.8 + 32.0;
                    }
                    dest_datas[nPoint + 2] = dValue3;
                    dest_datas[nPoint + 3] = dPressure;
                }
                break;
            }
            case CAL_FUNC_SOIL_MOISTURE_PVWC: {
                double c1 = params[0], c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    double dtmp = srcDatasDobule[nPoint];
                    double dVWC = Math.pow(dtmp, 3) * c1 + Math.pow(dtmp, 2) * c2 + dtmp * params[2] + params[3];
                    // The result is clamped to the range 0 to 1 and then scaled to 0 to 100 %.
                    // Slots 1 and 2 are copied unchanged.
                    if (dVWC <= 0)
                        dVWC = 0;
                    if (1 <= dVWC)
                        dVWC = 1;
                    dVWC *= 100;
                    dest_datas[nPoint] = (double) dVWC;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1];
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2];
                }
            }
            break;
            //용적함수율 VWC
            case CAL_FUNC_SOIL_MOISTURE_VWC: {
                double c1 = params[0], c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    double dtmp = srcDatasDobule[nPoint];
                    double dVWC = Math.pow(dtmp, 3) * c1 + Math.pow(dtmp, 2) * c2 + dtmp * params[2] + params[3];
                    // Same as the previous case, but the result stays as a fraction from 0 to 1.
                    if (dVWC <= 0)
                        dVWC = 0;
                    if (1 <= dVWC)
                        dVWC = 1;
                    dest_datas[nPoint] = (double) dVWC;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1];
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2];
                }
            }
            break;
            //풍속계 - 구간별 기울기/절편
            case CAL_FUNC_KTYPE_WIND_SPEED:
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dtmp = srcDatasDobule[nPoint];
                    if (dtmp < 0)
                        dtmp = 0;
                    int i;
                    // params holds seven rows of threshold, slope and intercept, which needs 21
                    // entries. The highest row whose threshold is at or below the value wins. If
                    // no row from 6 down to 1 qualifies, row 0 is used whatever its threshold.
                    // Example: thresholds of 10 in row 3 and 20 in row 4 put 15 in row 3.
                    for (i = 6; i > 0; i--) {
                        if ((params[i * ((int) 3)] <= dtmp)) {
                            break;
                        }
                    }
                    dest_datas[nPoint] = dtmp * params[i * ((int) 3) + 1] + params[i * ((int) 3) + 2];
                }
                break;
            //풍향계
            case CAL_FUNC_KTYPE_WIND_VANE:
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dVWC = srcDatasDobule[nPoint];
                    if (dVWC < 0)
                        dVWC = 0;
                    else if (360 <= dVWC)
                        dVWC = ((int) dVWC) % 360;
                    // There are eight 45-degree sectors with a slope and intercept pair each, so
                    // params needs 16 entries. Example: 100 degrees falls in sector 2 and uses
                    // params[4] and params[5].
                    int i = ((int) (dVWC / (double) 45.0)) * 2;
                    dest_datas[nPoint] = dVWC * params[i] + params[i + 1];
                }
                break;

            case CAL_FUNC_COLOR_COUNT: {
                int count = 0;
                // Each source group has four values and each output group has three, so the fourth
                // value is dropped and the output is packed.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[count + 0] = srcDatasDobule[nPoint + 0] + offset[0];//R
                    dest_datas[count + 1] = srcDatasDobule[nPoint + 1] + offset[1];//G
                    dest_datas[count + 2] = srcDatasDobule[nPoint + 2] + offset[2];//B
                    count += 3;
                }
                break;
            }
            case CAL_FUNC_COLOR_NOR_PERCENT: {
                double r = 0.0;
                double g = 0.0;
                double b = 0.0;
                double rgbSum = 0.0;
                int count = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    r = srcDatasDobule[nPoint + 0];
                    g = srcDatasDobule[nPoint + 1];
                    b = srcDatasDobule[nPoint + 2];
                    rgbSum = (r + g + b);
                    // A sum of 0 or less is replaced by 1, so the division never divides by zero.
                    if (rgbSum <= 0.0) {
                        rgbSum = 1.0;
                    }
                    // Example: 50, 30 and 20 give 50 %, 30 % and 20 %.
                    r = (srcDatasDobule[nPoint + 0] / rgbSum) * 100.0;
                    g = (srcDatasDobule[nPoint + 1] / rgbSum) * 100.0;
                    b = (srcDatasDobule[nPoint + 2] / rgbSum) * 100.0;

                    if (r >= 100.0) {
                        r = 100.0;
                    }
                    if (g >= 100.0) {
                        g = 100.0;
                    }
                    if (b >= 100.0) {
                        b = 100.0;
                    }

                    dest_datas[count + 0] = r;
                    dest_datas[count + 1] = g;
                    dest_datas[count + 2] = b;
                    count += 3;
                }
                break;
            }
            case CAL_FUNC_COLOR_NORM: {
                double r = 0.0;
                double g = 0.0;
                double b = 0.0;
                double rgbSum = 0.0;
                int count = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    r = srcDatasDobule[nPoint + 0];
                    g = srcDatasDobule[nPoint + 1];
                    b = srcDatasDobule[nPoint + 2];
                    rgbSum = (r + g + b);
                    if (rgbSum <= 0.0) {
                        rgbSum = 1.0;
                    }
                    r = (srcDatasDobule[nPoint + 0] / rgbSum);
                    g = (srcDatasDobule[nPoint + 1] / rgbSum);
                    b = (srcDatasDobule[nPoint + 2] / rgbSum);

                    dest_datas[count + 0] = r + offset[0];
                    dest_datas[count + 1] = g + offset[1];
                    dest_datas[count + 2] = b + offset[2];
                    count += 3;
                }
                break;
            }
            //광게이트 drop count
            case CAL_FUNC_PHOTOGATE_DROPCOUNT:
            case CAL_FUNC_DIGITAL_PHOTOGATE_DROPCOUNT: {
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // The source value is ignored. A per-index counter that persists between calls
                    // is scaled instead. Example: a counter at 5 with params[0]=0.5 gives 2.5,
                    // then 3.0.
                    dest_datas[nPoint] = mSMBLPhotogateDropCount[nIndex] * params[0];
                    mSMBLPhotogateDropCount[nIndex]++;
                }
                break;
            }
            //광게이트 속도 (디지털)
            case CAL_FUNC_DIGITAL_PHOTOGATE_VELOCITY: {
                // Kept results are packed from index 0, so the returned count can be less than
                // nPointsLen. The offset index advances only for kept samples. A zero source value
                // gives 0 instead of dividing.
                int count = 0;
                int i = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // When option 3 of the first unit has control option 0, a flag kept on the
                    // sensor info is flipped for each sample and every other sample is skipped.
                    // The flag survives between calls, so the alternation carries across batches.
                    if (info.BasicInfo.UnitList.get(0).Ranges.get(3).controloption == 0) {
                        info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                        if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                            continue;
                    }
                    if (0.0 != srcDatasDobule[nPoint]) {
                        dest_datas[count] = (params[0] * 10000000.0) / srcDatasDobule[nPoint];
                    } else {
                        dest_datas[count] = (0.0);
                    }
                    dest_datas[count] += (offset[i]);
                    i++;
                    if (i >= nPointPerSample)
                        i = 0;
                    count++;
                    Log.e("SMBLInterface", "CAL_FUNC_PHOTOGATE_VELOCITY AA =" + params[0] * 10000000.0 + ",srcDatasDobule=" + srcDatasDobule[nPoint]);
                }
                return (count);
            }
            //광게이트 속도
            case CAL_FUNC_PHOTOGATE_VELOCITY: {
                // Same alternating skip and packed output as the digital velocity case, and the
                // returned count is the number of values written.
                int count = 0;
                int i = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    if (info.BasicInfo.UnitList.get(0).Ranges.get(3).controloption == 0) {
                        info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                        if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                            continue;
                    }
                    dest_datas[count] = (params[0] * 10000000.0) / srcDatasDobule[nPoint] + offset[i];
                    i++;
                    if (i >= nPointPerSample)
                        i = 0;
                    count++;
                }
                return (count);
            }

            case CAL_FUNC_GPS_ADUST: {
                int lati_src = (int) srcDatasDobule[0];
                int logi_src = (int) srcDatasDobule[1];
                // 필터 값이면 마지막 유효 위치를 사용
                if (Arrays.binarySearch(GPS_FILTER_VALUE, lati_src) >= 0) {
                    lati_src = mValid_Last_GPS_latitude[nIndex];
                } else {
                    mValid_Last_GPS_latitude[nIndex] = lati_src;
                }
                // The longitude is also replaced when it equals the latitude.
                if (Arrays.binarySearch(GPS_FILTER_VALUE, logi_src) >= 0 || lati_src == logi_src) {
                    logi_src = mValid_Last_GPS_longitude[nIndex];
                } else {
                    mValid_Last_GPS_longitude[nIndex] = logi_src;
                }
                int dest_temp = 0;
                // Only source slots 0 and 1 are read, so every output pair holds the same
                // position. Example: 37123456 becomes 37.123456.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 2) {
                    dest_datas[dest_temp + 0] = lati_src * 0.000001;
                    dest_datas[dest_temp + 1] = logi_src * 0.000001;
                    dest_temp += 2;
                }
                break;
            }
            case CAL_FUNC_POLYNOMIAL_NEWTONS_TO_KGF: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];

                double dtmp = 0;
                int iCH = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dtmp = (srcDatasDobule[nPoint] * P1 + P2) * P3 + P4;
                    dest_datas[nPoint] = dtmp + offset[iCH];
                    iCH++;
                    if (iCH >= nPointPerSample) iCH = 0;
                }
                break;
            }
            case CAL_FUNC_POLYNOMIAL_NEWTONS_TO_KGF_INVERSE: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];

                double dtmp = 0;
                int iCH = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dtmp = (srcDatasDobule[nPoint] * P1 + P2) * P3 + P4;
                    dest_datas[nPoint] = (dtmp + offset[iCH]) * -1.0;
                    iCH++;
                    if (iCH >= nPointPerSample) iCH = 0;
                }
                break;
            }
            // The skip toggle applies only when params[1] is 0, and only to positive samples. Zero
            // or negative samples always write 0 and are counted. Example: params[0]=0.05 and a
            // source of 250 give 500/250 = 2.
            case CAL_FUNC_WIRELESS_PHOTOGATE_VELOCITY: {
                int count = 0;
                double dtmp = params[0] * 10000.0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 1) {
                    if (srcDatasDobule[nPoint] > 0) {
                        if (0.0 == params[1]) {
                            info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                            if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                                continue;
                        }
                        dest_datas[count] = dtmp / srcDatasDobule[nPoint];
                    } else
                        dest_datas[count] = (0.0);
                    count++;
                }
                return (count);
            }
            case CAL_FUNC_POLYNOMIAL_FOR_WIRELESS_FORCE:
            case CAL_FUNC_POLYNOMIAL_FOR_WIRELESS_FORCE_INVERSE: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[nPoint + 0] = (srcDatasDobule[nPoint + 0] * P1 + P2 + offset[0]);
                    dest_datas[nPoint + 1] = (srcDatasDobule[nPoint + 1] * P3 + P4 + offset[1]);
                    dest_datas[nPoint + 2] = (srcDatasDobule[nPoint + 2] * P3 + P4 + offset[2]);
                    dest_datas[nPoint + 3] = (srcDatasDobule[nPoint + 3] * P3 + P4 + offset[3]);
                }
                return (nPointsLen);
            }

            default:
                Log.e("SMBLInterface", "CalibrationByFunctions unknown type=" + calibrationFuntion.ncalFunction.mValue);
                break;
        }
        return (-1);
    }

}
