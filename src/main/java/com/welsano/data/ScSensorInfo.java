/*
 * Describes one sensor as read by the Simple XML framework: a uid attribute plus access,
 * calibration and basic-info elements. XmlStringToNumber must run after loading because it fills
 * uid_code, which the classification and calibration-parameter methods read. Sensors are grouped
 * by numeric ranges of that code, and each group supplies default reference points for user
 * calibration. Readings are formatted with each unit's selected range. For the electrode
 * amplifier, a two-point internal calibration maps raw readings linearly onto reference values.
 */
package com.welsano.data;

import com.koreadigital.common.Misc;
import com.welsano.enums.SENSOR_ID_CODE;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ScSensorInfo {

	//////////////////////////////////////////////////////////
	// 센서 교정
	private static final double[] CalibrationParam_pH = new double[]{4.0, 7.0, 10.0};
	private static final double[] CalibrationParam_Conductivity = new double[]{0.0, 12890.0};
	private static final double[] CalibrationParam_Oxygen = new double[]{20.9};
	private static final double[] CalibrationParam_DO = new double[]{0.0, 8.4};
	private static final double[] CalibrationParam_Turbidity = new double[]{0.0, 100.0};
	private static final double[] CalibrationParam_Colorimeter = new double[]{100.0};
	private static final double[] CalibrationParam_Salinity = new double[]{0.0, 35.0};
	private static final double[] CalibrationParam_AbsolutePressure = new double[]{1013.0};
	private static final double[] CalibrationParam_Ion = new double[]{100.0, 1000.0};
	private static final double[] CalibrationParam_ORP = new double[]{0.0, 500.0};
	//////////////////////////////////////////////////////////

	public enum EEPROM_TYPE
	{
		NONE, NORMAL, ZMDB, FORMULA
	}

	public EEPROM_TYPE eeprom_type = EEPROM_TYPE.NONE;


	public boolean KTypeIdZero = false;

	@Attribute(name="uid")
	public String uid;
	public SENSOR_ID_CODE uid_code;
	
	@Element
	public SensorSCCAccess SCCAccess;
	
	@Element
	public SensorCalibration CalibrationInfo;
	
	@Element
	public SensorBasicinfo BasicInfo;

	public boolean mPhotogateOpt_Velocity_User_IsValidThisData;
	
	public ScSensorInfo(){}
	/**
	 * SCCAccess is shared by reference, while the calibration and basic-info objects are rebuilt
	 * through their own constructors.
	 */
	public ScSensorInfo( ScSensorInfo sensor,boolean KTypeIdZero )
	{
		this();

		uid = sensor.uid;
		uid_code = sensor.uid_code;
		SCCAccess = sensor.SCCAccess;
		CalibrationInfo = new SensorCalibration(sensor.CalibrationInfo);
		BasicInfo = new SensorBasicinfo(sensor.BasicInfo);
		this.eeprom_type = sensor.eeprom_type;
		this.KTypeIdZero = KTypeIdZero;

		this.mPhotogateOpt_Velocity_User_IsValidThisData = sensor.mPhotogateOpt_Velocity_User_IsValidThisData;

		// Only this sensor gets the two-slot internal arrays; for any other code they stay null
		// and setInternalCalibration and setDoCalibrationForInternal throw NullPointerException.
		if( this.uid_code == SENSOR_ID_CODE.MBL_ELECTORDE_AMPLIFIER_061 )
		{
			mInternalCalibrationValue = new double[2];
			mInternalLastSnapshotCacheValue = new double[2];
		}
	}
	
	public void XmlStringToNumber()
	{
		uid_code = SENSOR_ID_CODE.parse(uid);
		SCCAccess.XmlStringToNumber();
		CalibrationInfo.XmlStringToNumber();
	}

	/**
	 * Codes below MBL_VOLTAGE_000 are SMBL, the MBL range runs up to but excluding
	 * WIRELESS_TEMPERATURE_100, and wireless codes run from there through WIRELESS_CHECK_ID_MAX
	 * inclusive.
	 */
	public boolean isSMBLSensor()
	{
		return (uid_code.mValue < SENSOR_ID_CODE.MBL_VOLTAGE_000.mValue ? true : false);
	}

	public boolean isPhotoGateSensor()
	{
		if (uid_code.mValue == SENSOR_ID_CODE.MBL_PG_023.mValue
			|| uid_code.mValue == SENSOR_ID_CODE.SMBL_PHOTOGATE_DIGITAL.mValue
			|| uid_code.mValue == SENSOR_ID_CODE.WIRELESS_PHOTOGATE_120.mValue)
		{
			return true;
		}
		else
		{
			return false;
		}
	}



	public boolean isDropcounterSensor()
	{
		if( uid_code.mValue == SENSOR_ID_CODE.WIRELESS_DROPCOUNT_130.mValue )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isWirelessSensor()
	{
		if (SENSOR_ID_CODE.WIRELESS_TEMPERATURE_100.mValue <= uid_code.mValue &&
			uid_code.mValue <= SENSOR_ID_CODE.WIRELESS_CHECK_ID_MAX.mValue)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isMBLSensor()
	{
		return (SENSOR_ID_CODE.MBL_VOLTAGE_000.mValue <= uid_code.mValue && 
				uid_code.mValue < SENSOR_ID_CODE.WIRELESS_TEMPERATURE_100.mValue
					? true : false);
	}
	
	public boolean isUserCalibrableMBLSensor()
	{
		// Any non-SMBL code qualifies, wireless ones included, as long as isUserCalibration is
		// positive.
		boolean bCalibrableMBLSensor = (isSMBLSensor() == false);
		
		bCalibrableMBLSensor = bCalibrableMBLSensor && 
				(CalibrationInfo.isUserCalibration > 0);

		return bCalibrableMBLSensor;
	}
	
	/**
	 * Returns the shared static array, so writing into it changes the defaults for every instance;
	 * unlisted codes return null, and a null uid_code throws NullPointerException at the switch.
	 */
	public double[] getUserCalibrableMBLSensorParams()
	{
		double[] params = null;
		
		/////////////////////////////////////////
		// 유선이던 무선이던 동일
		switch (uid_code)
		{
			case MBL_PH_005:
			case WIRELESS_PH_104:
				params = CalibrationParam_pH;
				break;
			
			case MBL_TURBIDITY_017:
			case MBL_TURBIDITY_066:
				params = CalibrationParam_Turbidity;
				break;

			case MBL_CONDUCTOMETRIC_019:
			case MBL_CONDUCTOMETRIC_105:
			case MBL_CONDUCTOMETRIC_069:
				params = CalibrationParam_Conductivity;
				break;
				
			case MBL_OXYGEN_021:
			case MBL_OXYGEN_047:
				params = CalibrationParam_Oxygen;
				break;
			
			case MBL_DO_022:
			case MBL_DO_059:
				params = CalibrationParam_DO;
				break;

			case MBL_COLORIMETER_072:
				params = CalibrationParam_Colorimeter;
				break;
				
			case MBL_SAL_077:
				params = CalibrationParam_Salinity;
				break;

			case MBL_PRESSURE_088:
				params = CalibrationParam_AbsolutePressure;
				break;
				
			case MBL_CA2_P__092:
			case MBL_NH4_P__093:
			case MBL_NO3_M__094:
			case MBL_CL_M__095:
				params = CalibrationParam_Ion;
				break;

			case MBL_ELECTORDE_AMPLIFIER_061:
				params =CalibrationParam_ORP;
				break;
		}
		// 유선이던 무선이던 동일
		/////////////////////////////////////////		
		
		return params;
	}

	// 무한대 값은 defaultText 로 표시한다. 단위가 여럿이면 inline 에 따라 공백 또는 줄바꿈으로 구분한다.
	public String dataFormat(double[] values, boolean inline, String defaultText)
	{
		int size = BasicInfo.UnitList.size();
		String result = defaultText;

		// An empty UnitList also takes this branch and fails at get(0).
		if (size <= 1)
		{
			SensorUnit unit = BasicInfo.UnitList.get(0);
			UnitRange range = unit.Ranges.get(unit.uRangeSelectedIndex);

			// NaN is not infinite, so it is formatted like any other number.
			if (!Double.isInfinite(values[0]))
			{
				result = Misc.toFixedFloatPointString(values[0], range.digit) + range.unitInfo.display_text;
			}
		}
		else
		{
			result = "";

			// values needs at least one entry per unit, and every entry keeps its trailing
			// separator; for example, two units with 1.5 and positive infinity, inline, give the
			// formatted 1.5 and its display text, a space, then defaultText and a space.
			for (int i = 0; i < size; i++)
			{
				SensorUnit unit = BasicInfo.UnitList.get(i);
				UnitRange range = unit.Ranges.get(unit.uRangeSelectedIndex);

				if (Double.isInfinite(values[i]))
				{
					if (inline)
					{
						result = result + defaultText + " ";
					}
					else
					{
						result = result + defaultText + "\n";
					}
				}
				else if (inline)
				{
					result = result + Misc.toFixedFloatPointString(values[i], range.digit) + range.unitInfo.display_text + " ";
				}
				else
				{
					result = result + Misc.toFixedFloatPointString(values[i], range.digit) + range.unitInfo.display_text
							+ "(" + unit.unit_abbreviation + ")\n";
				}
			}
		}

		return result;
	}

	public boolean getInternalCalibrationStatus(){

		// True only when both reference points have been set since the last reset.
		return ( mInternal_1Check && mInternal_2Check );
		}

	private boolean mInternal_1Check;
	private boolean mInternal_2Check;
	private double[] mInternalCalibrationValue;


	private double[] mInternalLastSnapshotCacheValue;

	public void resetInternalCalibration(){

		mInternal_1Check = false;
		mInternal_2Check = false;

		double[] defaultCalParam =  getUserCalibrableMBLSensorParams();
		// Only the reference array is resized, to the default point count (2 for the ORP points),
		// while the snapshot cache keeps its old values; a code with no defaults throws
		// NullPointerException here.
		mInternalCalibrationValue =       new double[defaultCalParam.length];
	}

	public void setInternalCalibration(int nIndex,double calibrationValue,double currentSnapshotValue){

		// nIndex 0 and 1 set the two completion flags; with the two-slot arrays any other index
		// throws ArrayIndexOutOfBoundsException.
		mInternalCalibrationValue[nIndex] 	   = calibrationValue;
		mInternalLastSnapshotCacheValue[nIndex] = currentSnapshotValue;

		if( nIndex == 0 ){
			mInternal_1Check = true;
		}else if( 1 == nIndex ) {
			mInternal_2Check = true;
		}
	}

	// 두 교정점 사이의 선형 보간으로 교정값을 구한다.
	public double setDoCalibrationForInternal(double currentValue)
	{
		double SinglePoint_y_min = mInternalLastSnapshotCacheValue[0];
		double SinglePoint_y_max = mInternalLastSnapshotCacheValue[1];
		double SinglePoint_x_min = mInternalCalibrationValue[0];
		double SinglePoint_x_max = mInternalCalibrationValue[1];

		// Example: snapshots 100 and 600 recorded against references 0 and 500 map a current 350
		// to (250 × 500 / 500) + 0 = 250; equal snapshots divide by zero and give infinity or NaN.
		return ( ( currentValue - SinglePoint_y_min ) * ( SinglePoint_x_max - SinglePoint_x_min ) / ( SinglePoint_y_max - SinglePoint_y_min ) ) + SinglePoint_x_min;
	}
}
