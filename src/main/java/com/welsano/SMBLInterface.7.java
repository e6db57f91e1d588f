package com.welsano;
import android.util.Log;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.Calibration_EEPROM;
import com.welsano.data.Calibration_EEPROM_FORMULA;
import com.welsano.data.Calibration_EEPROM_ZMDB;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.CALIBRATION_FORMULA;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import com.welsano.enums.SENSOR_ID_CODE;
import com.welsano.enums.SENSOR_TYPE;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sensor setup across four channels, plus the running totals used by the rain gauge.
 */
public class SMBLInterface {
	private int[] mNewSensorDetectFlg;

	private double raingauge_starttime_tick;
	private double raingauge_cc_sum;
	private double raingauge_short_time_tick;
	private double raingauge_time_sec_sum;

	/*
	 * 함수이름 : InitSensor 함수설멍 : 센서 초기화 및 설정 시작
	 * 
	 * mNewSensorDetectFlg 포트별 연결 유무 플래그 정보가 1 인 채널만 초기화한다
	 * 
	 * return true 성공 false 실패
	 */
	public boolean InitSensor(ScSensorInfo[] mSensorInfo) {
		// One 128-byte buffer is shared by every channel. Each successful EEPROM read overwrites
		// all of it, so nothing carries over from the previous channel.
		byte[] resp_EEPROM_FORMULA = new byte[128];

		// 4 개 채널
		for (int i = 0; i < 4; i++) {
			if (null == mSensorInfo[i]) {
				continue;
			}
			if (mNewSensorDetectFlg[i] != 1) {
				continue;
			}
			// The ID rewrite runs before the per-sensor init so that initKtypeSensor reads back
			// the rewritten ID.
			if (rewriteKTypeIDFailSensor(i, mSensorInfo[i]) == false) {
				return false;// ID 재기록 실패
			}
			Log.d("kbm", "InitSensor channel= " + i + ",uid="
					+ mSensorInfo[i].uid_code);
			Log.d("sjh", "InitSensor channel= " + i + ",uid="
					+ mSensorInfo[i].uid_code);
			// 각각의 센서별로 처리할것들을 한다.
			switch (mSensorInfo[i].uid_code) {
			case SMBL_KTYPE_WHEATHER_RAINGAUGE:
			case SMBL_KTYPE_HUMIDITY:
			case SMBL_KTYPE_DUST:
			case SMBL_KTYPE_PHELECTRODE:
			case SMBL_KTYPE_MOTION:
			case SMBL_KTYPE_MAGNETICFIELD:
			case SMBL_KTYPE_KTEMPERATURE:
			case SMBL_KTYPE_PRESSURE_TYPEA:
			case SMBL_KTYPE_PRESSURE_TYPEB:
			case SMBL_KTYPE_VOLTAGE:
			case SMBL_KTYPE_O2:
			case SMBL_KTYPE_CO2:
			case SMBL_KTYPE_SOUNDLEVEL:
			case SMBL_KTYPE_RADIATION:
			case SMBL_KTYPE_GALVANOMETER:
			case SMBL_KTYPE_CONDUCTIVITY:
			case SMBL_KTYPE_SALINITY:
			case SMBL_KTYPE_SALINITY_TYPE_B:
			case SMBL_KTYPE_ORP:
			case SMBL_KTYPE_DO:
			case SMBL_KTYPE_HGH:
			case SMBL_KTYPE_SOUND:
			case SMBL_KTYPE_STETHOSCOPE:
			case SMBL_KTYPE_GAS_VOLUMN:
			case SMBL_KTYPE_WIND_VANE:
			case SMBL_KTYPE_WIND_SPEED:
			case SMBL_KTYPE_FLOW:
				if (initKtypeSensor(mSensorInfo[i], i) == false) {
					return false;
				}
				// The rain gauge totals restart from zero at every init. The start tick is
				// wall-clock milliseconds held in a double.
				if (mSensorInfo[i].uid_code == SENSOR_ID_CODE.SMBL_KTYPE_WHEATHER_RAINGAUGE) {
					raingauge_starttime_tick = System.currentTimeMillis();
					raingauge_cc_sum = 0;
					raingauge_short_time_tick = 0;
					raingauge_time_sec_sum = 0;
				}
				break;

			case SMBL_HERTRATE_INNER:
			case MBL_PRESSURE_099:
			case SMBL_UVINDEX_INNER:
				if (initRateInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_GEOMEGNETIC_3110_INNER:
				if (initGeomagnecticMag3110Inner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_COLOR:
				Init_color0x39(i, mSensorInfo[i]);
				break;

			case SMBL_KTYPE_WEATHER:
				Init_weather(i, mSensorInfo[i]);
				initKtypeSensor(mSensorInfo[i], i);
				break;

			case SMBL_TRIAXIALACCELERATION:
				if (initTriaxialAcceleration(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_PHOTOGATE_DIGITAL:
				Init_photogate_digital0x1e(i, mSensorInfo[i]);
				break;

			case SMBL_LIGHT_INNER:
				if (initLightInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_GEOMEGNETIC_INNER:
				if (initGeomagnecticInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_KTYPE_CURRENT:
				if (initKtypeSensor(mSensorInfo[i], i) == false) {
					return false;
				}
				CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
						.get(0);
				CalibrationFunction cal1 = mSensorInfo[i].CalibrationInfo.calFuncList
						.get(1);

				// cal1 의 원래 계수 A, B 를 보관하고 cal0 를 cal1 으로 복사한 뒤
				// cal0 의 계수 A0, B0 에 대해 최종결과 A0*A, B0*A+B 으로 변경한다
				double A = cal1.FunctionParams[0];
				double B = cal1.FunctionParams[1];

				// A and B are saved first because copy overwrites cal1's parameters with cal0's.
				CalibrationFunction.copy(cal0, cal1);
				cal1.FunctionParams[0] *= A;
				// cal1 becomes cal1(cal0(x)). For example, A0=2, B0=1, A=3, B=4 gives 6x + 7.
				cal1.FunctionParams[1] = (cal1.FunctionParams[1] * A + B);

				break;

			case SMBL_LIGHT_EEPROM:
			case SMBL_LIGHT:
				Init_Light0x23(i, mSensorInfo[i]);
				break;
			case SMBL_BAROMETER:
				Init_barometer0x77(i, mSensorInfo[i]);
				break;
			case SMBL_SMARTTEMPERATURE:
				Init_smarttemperature0x18(i, mSensorInfo[i]);
				break;
			case SMBL_AIRTEMPERATURE:
				Init_airtemperature0x4D(i, mSensorInfo[i]);
				break;
			case SMBL_CTYPE_SOIL_MOISTURE:
				Init_soilMoisture(i, mSensorInfo[i]);
				break;
			}
			// EEPROM 에 따른 칼리브레이션 정보 읽음
			Log.d("kbm", "InitSensor nsensorType= "
					+ mSensorInfo[i].SCCAccess.nsensorType);
			if (mSensorInfo[i].SCCAccess.nsensorType == SENSOR_TYPE.C_EEPROM_TYPE) {
				Log.d("SmblInterface", "SENSOR_TYPE.C_EEPROM_TYPE");
				// A failed read returns before any calibration field is touched.
				if (true != iic_eeprom_readdata(i, 128, resp_EEPROM_FORMULA)) {
					Log.e("Critical", "C EEPROM type read error!!!!");
					return false;// 통신 문제
				} else {
					CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
							.get(0);
					Calibration_EEPROM_FORMULA eeprom;
					// 캘리브레이션 정보를 읽는다
					eeprom = new Calibration_EEPROM_FORMULA();
					ByteBuffer buffer = ByteBuffer.wrap(resp_EEPROM_FORMULA);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.position(0);
					eeprom.DeserializeData(buffer);
					// Any factory type not listed falls back to a first-order polynomial.
					switch (eeprom.m_calctype_factory) {
					case CAL_ZMD_3_PN_A_D:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL;
						break;
					case CAL_FORMULA_QUAD:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_2;
						break;

					case CAL_FORMULA_POWER:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POWER;
						break;
					case CAL_FORMULA_LINEAR:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
						break;
					default:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
						break;
					}
					cal0.FunctionParams = new double[16];
					float cal_formula[] = null;
					if (eeprom.hasUserCalibration()) {
						cal_formula = eeprom.m_cal_formula_user;
					} else {
						cal_formula = eeprom.m_cal_formula_factory;
					}

					// Only the first 8 coefficients are copied, so cal_formula needs at least 8
					// entries. Slots 8 to 15 of the new array stay zero.
					for (int k = 0; k < 8; k++) {
						cal0.FunctionParams[k] = cal_formula[k];
					}
				}
			} else
			if (mSensorInfo[i].SCCAccess.nsensorType == SENSOR_TYPE.Z_EEPROM_TYPE) {
				Log.d("SmblInterface", "SENSOR_TYPE.Z_EEPROM_TYPE");
				if (true != iic_eeprom_readdata(i, 128, resp_EEPROM_FORMULA))
				{
					Log.e("Critical", "ZMD type read error!!!!");
					return false;// 통신 문제
				} else {
					CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
							.get(0);
					ByteBuffer buffer = ByteBuffer.wrap(resp_EEPROM_FORMULA);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.position(0);
					Calibration_EEPROM_ZMDB eeprom_zmdb = new Calibration_EEPROM_ZMDB();
					eeprom_zmdb.DeserializeData(buffer);
					// A ZMDB layout fills parameters 0 to 9. User values replace factory values as
					// a complete set, never one at a time.
					if (eeprom_zmdb.m_calctype_factory == CALIBRATION_FORMULA.CAL_ZMD_3_PN_A_D) {
						Log.d("SmblInterface", "EEPROM_TYPE.ZMDB");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.ZMDB;
						cal0.FunctionParams = new double[16];
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL;
						if (eeprom_zmdb.hasUserCalibration()) {
							cal0.FunctionParams[0] = eeprom_zmdb.m_Zmdzerolevel_user;
							cal0.FunctionParams[1] = eeprom_zmdb.m_Zmdpositivegain_user;
							cal0.FunctionParams[2] = eeprom_zmdb.m_Zmdpositiveoffset_user;
							cal0.FunctionParams[3] = eeprom_zmdb.m_Zmdnegativegain_user;
							cal0.FunctionParams[4] = eeprom_zmdb.m_Zmdnegativeoffset_user;
							cal0.FunctionParams[5] = eeprom_zmdb.m_Aizerolevel_user;
							cal0.FunctionParams[6] = eeprom_zmdb.m_Aipositivegain_user;
							cal0.FunctionParams[7] = eeprom_zmdb.m_Aipositiveoffset_user;
							cal0.FunctionParams[8] = eeprom_zmdb.m_Ainegativegain_user;
							cal0.FunctionParams[9] = eeprom_zmdb.m_Ainegativeoffset_user;
						} else {
							cal0.FunctionParams[0] = eeprom_zmdb.m_Zmdzerolevel;
							cal0.FunctionParams[1] = eeprom_zmdb.m_Zmdpositivegain;
							cal0.FunctionParams[2] = eeprom_zmdb.m_Zmdpositiveoffset;
							cal0.FunctionParams[3] = eeprom_zmdb.m_Zmdnegativegain;
							cal0.FunctionParams[4] = eeprom_zmdb.m_Zmdnegativeoffset;
							cal0.FunctionParams[5] = eeprom_zmdb.m_Aizerolevel;
							cal0.FunctionParams[6] = eeprom_zmdb.m_Aipositivegain;
							cal0.FunctionParams[7] = eeprom_zmdb.m_Aipositiveoffset;
							cal0.FunctionParams[8] = eeprom_zmdb.m_Ainegativegain;
							cal0.FunctionParams[9] = eeprom_zmdb.m_Ainegativeoffset;
						}
						Log.d("kbm", "m_calctype_factory = "
								+ eeprom_zmdb.m_calctype_factory);
						Log.d("kbm", "m_Zmdzerolevel = "
								+ (int) eeprom_zmdb.m_Zmdzerolevel);
						Log.d("kbm", "m_Zmdpositiveoffset = "
								+ eeprom_zmdb.m_Zmdpositiveoffset);
						Log.d("kbm", "m_Ainegativegain = "
								+ eeprom_zmdb.m_Ainegativegain);
					} else if (eeprom_zmdb.m_calctype_factory.mValue > CALIBRATION_FORMULA.CAL_FORMULA_INDEX.mValue) {
						Log.d("SmblInterface", "EEPROM_TYPE.FORMULA");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.FORMULA;
						// Rewinding is required because the ZMDB pass has already consumed bytes
						// from the buffer.
						buffer.position(0);
						Calibration_EEPROM_FORMULA eeprom_formula = new Calibration_EEPROM_FORMULA();
						eeprom_formula.DeserializeData(buffer);
						switch (eeprom_formula.m_calctype_factory) {
						case CAL_FORMULA_QUAD:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_2;
							break;
						case CAL_FORMULA_POWER:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POWER;
							break;
						case CAL_FORMULA_LINEAR:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
							break;
						default:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
							break;
						}
						cal0.FunctionParams = new double[16];
						float cal_formula[] = null;
						if (eeprom_formula.hasUserCalibration()) {
							cal_formula = eeprom_formula.m_cal_formula_user;
						} else {
							cal_formula = eeprom_formula.m_cal_formula_factory;
						}

						for (int k = 0; k < 8; k++) {
							cal0.FunctionParams[k] = cal_formula[k];
						}
					} else {
						Log.d("SmblInterface", "EEPROM_TYPE.NORMAL");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.NORMAL;
						// Rewound for the same reason before the bytes are parsed as the plain
						// layout.
						buffer.position(0);
						Calibration_EEPROM eeprom = new Calibration_EEPROM();
						eeprom.DeserializeData(buffer);

						// With CAL_NONE, cal0 keeps whatever the sensor's earlier init put there.
						// It is only logged.
						if (eeprom.m_calctype_factory == CALIBRATION_FORMULA.CAL_NONE) {
							Log.d("kbm", "ncalFunction = " + cal0.ncalFunction);
							Log.d("kbm", "gain = " + cal0.FunctionParams[0]);
							Log.d("kbm", "offset = " + cal0.FunctionParams[1]);
						} else {
							cal0.FunctionParams = new double[16];
							if (eeprom.m_calctype_factory == CALIBRATION_FORMULA.CAL_2POINT) {
								cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT;
								double ad_val1, ad_val2, cal_val1, cal_val2, AA, BB;

								if (eeprom.m_calctype_user == CALIBRATION_FORMULA.CAL_2POINT) {
									// user
									ad_val1 = eeprom.m_cal_ad_data_user[0];
									ad_val2 = eeprom.m_cal_ad_data_user[1];
									cal_val1 = eeprom.m_cal_point_user[0];
									cal_val2 = eeprom.m_cal_point_user[1];
								} else {
									// 메이커 쪽 기본 AD 값 읽어옴
									ad_val1 = eeprom.m_cal_ad_data_factory[0];
									ad_val2 = eeprom.m_cal_ad_data_factory[1];
									cal_val1 = eeprom.m_cal_point_factory[0];
									cal_val2 = eeprom.m_cal_point_factory[1];
								}
								// This is the line through two points. For example, ad 1000→50 and
								// ad 200→10 give AA = 40/800 = 0.05 and BB = 10 − 0.05·200 = 0.
								// Equal AD values make the double division infinite or NaN.
								AA = (cal_val1 - cal_val2)
										/ (ad_val1 - ad_val2);
								BB = cal_val2 - (AA * ad_val2);
								cal0.FunctionParams[0] = AA;
								cal0.FunctionParams[1] = BB;

								Log.d("kbm", ",ad1=" + ad_val1 + ",ad2="
										+ ad_val2 + ",val1=" + cal_val1
										+ ",val2=" + cal_val2);
								Log.d("kbm", ",AA=" + AA + ",BB=" + BB);

								// For this sensor, calFuncList must have at least 4 entries, each
								// with FunctionParams of length 2 or more. Entries 1 to 3 reuse
								// the same gain and offset under different function kinds.
								if (mSensorInfo[i].uid_code == SENSOR_ID_CODE.SMBL_ZFORCE) {
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).FunctionParams[1] = cal0.FunctionParams[1];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_INVERSE;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).FunctionParams[1] = cal0.FunctionParams[1];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).FunctionParams[1] = cal0.FunctionParams[1];
								}
							}
						}
					}
				}
			}

		} // for
		return true;
	}

	private boolean rewriteKTypeIDFailSensor(int ch, ScSensorInfo scSensorInfo) {
		int enforceID = -1;

		if (scSensorInfo.KTypeIdZero) {
			enforceID = getSensorId(scSensorInfo);

			if (-1 == enforceID) {
				Log.e("SK",
						"ReWrite Flag 는 설정됬지만, 교정하는 KType 센서가 아니다!!!");
				return false;
			}

		} else {
			return true;
		}

		// Up to 10 write-then-verify rounds. The flag is cleared only when the read-back ID
		// matches.
		for (int trycount = 0; trycount < 10; trycount++) {
			Log.e("SK", "Try K-Type Sensor Id ReWrite = "
					+ scSensorInfo.uid_code.toString());

			if (SetKtype_UniqID(ch, enforceID, -1)) {
				try {
					// The pause lets the written ID settle before it is read back. An interrupted
					// sleep is ignored and the check still runs.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (enforceID == Read_Ktype_SensorID(ch)) {
					scSensorInfo.KTypeIdZero = false;
					Log.i("SK", "Try K-Type Sensor Id ReWrite Success");
					return true;
				}
			}
		}

		Log.e("SK", "Try K-Type Sensor Id ReWrite FAIL");
		return false;
	}

	// K-Type Sensor Id ReWriting 을 위한 강제 할당 ID 값을 반환 함...
	// uid_code 의 순번에 따라 ID 를 정한다
	private int getSensorId(ScSensorInfo scSensorInfo) {
		// The mapping is keyed on enum ordinal, so reordering SENSOR_ID_CODE changes which ID each
		// sensor gets. Any unlisted sensor gets -1.
		switch (scSensorInfo.uid_code.ordinal()) {
		case 11:
			return 0x4B333141;
		case 35:
			return 0x4B334241;
		case 43:
			return 0x4B333341;
		case 44:
			return 0x4B333641;
		case 45:
			return 0x4B333642;
		case 46:
			return 0x4B333441;
		case 51:
			return 0x4B333241;
		default:
			return -1;
		}
	}

	private boolean iic_eeprom_readdata(int ch, int startAddr, byte[] iicback) {
		byte[] resp = new byte[32];// readSimpleI2Ceeprom IIC 32 byte fix
		int addr = 0;
		int txfail_count = 0;
		for (;;) {
			// 128 byte 를 32 byte 씩 나누어 읽는다
			if (true == readSimpleI2Ceeprom(ch, (byte) 0x57,
					((byte) (startAddr + addr)), resp, 32))
			{
                System.arraycopy(resp, 0, iicback, addr, 32);
				addr = addr + 32;
				if ((addr >= 128)) {
					break;
				}
			} else {
				txfail_count++;
			}
			// Failures are counted across all chunks and never reset by a success, so the 11th
			// failed read in total aborts.
			if (10 < txfail_count) {
				return false;
			}
		}
		return true;
	}

	private boolean Change_Ktype_Sensor_address(int ch) {
		byte[] i2csendflg = new byte[16];

		// Up to 5 write attempts. Only the first three bytes are set; the rest of the buffer stays
		// zero.
		for (int i = 0; i < 5; i++) {
			i2csendflg[0] = (byte) 0xAA;
			i2csendflg[1] = (byte) 0x55;
			i2csendflg[2] = (byte) 0x71;

			if (true == writeSimpleI2C_32Byte(ch, (byte) 0x00, i2csendflg,
					IIC_READ_BYTE_NUM.IIC_DATA24.mValue)) {
				return true;
			}
		}

		return false;
	}

	private boolean initKtypeSensor(ScSensorInfo scSensorInfo, int ch) {
		int ntry_count = 0;
		int readUniq = -1;

		// -1 means no ID was read. Up to 5 reads are tried. The value read is only compared with
		// -1, never with uid_code.
		for (; ntry_count < 5; ntry_count += 1) {
			readUniq = Read_Ktype_SensorID(ch);
			if (readUniq != -1) {
				break;
			}
		}

		Log.e("kbm",
				"initKtypeSensor read= " + Integer.toHexString(readUniq));

		if (readUniq != -1) {
			// uid_code 의 순번에 따라 처리가 나뉜다
			switch (scSensorInfo.uid_code.ordinal()) {
			case 73:
			case 11:
			case 12:
			case 13:
			case 27:
			case 29:
			case 30:
			case 31:
			case 35:
			case 36:
			case 61:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 48:
			case 74:
			case 75:
			case 53:
			case 32:
				// 보정 정보를 읽은 후 측정 시작
				if (Read_Ktype_Calibrationinfos(scSensorInfo, ch)) {
					if (Ktype_Command_Start(ch, 0x71)) {
						return true;
					}
					Log.e("kbm", "Ktype_Command_Start retry = ");
					return false;
				}
				Log.e("kbm", "Read_Ktype_Calibrationinfos fail ");
				return false;

			case 10:
			case 52:
			case 47:
			case 37:
			case 55:
				// 보정 정보 없이 측정 시작
				if (Ktype_Command_Start(ch, 0x71)) {
					return true;
				}
				Log.e("kbm", "Ktype_Command_Start retry = ");
				return false;

			// Sensors not listed count as success without a start command being sent.
			default:
				return true;
			}
		}
		return false;
	}

	private Boolean Write_Ktype_Calibrationinfos_user(
			ScSensorInfo scSensorInfo, int ch, float[] pfCalPoints,
			int[] pfCalPointsADData, Boolean bForce) {
		int calpoint = scSensorInfo.CalibrationInfo.calFuncList.get(0).ncalpoint;
		// bForce is unboxed here, so a null Boolean throws. Forcing passes calpoint 0 in both
		// positions.
		if (true == bForce) {
			calpoint = 0;
		}
		return WriteKtype_Calinfo(scSensorInfo, ch, false, calpoint,
				pfCalPointsADData, pfCalPoints, calpoint);
	}

}
