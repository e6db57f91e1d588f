/*
 * Holds one calibration function as read by the Simple XML framework, which maps only funcIndex,
 * calFunction and FunctionParams, alongside factory and user coefficient tables of 8 rows by 2
 * columns. XmlStringToNumber derives the enum and point count after loading.
 */
package com.welsano.data;

import com.welsano.enums.SENSOR_CAL_FUNCS;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root
public class CalibrationFunction
{
	public boolean issetuser = false;
	public int ncalpoint = 0;
	
	// 공장출하시 교정점
	public double[][] ktype_coefficients_factory;
	
	// 사용자 교정점
	public double[][] ktype_coefficients_user;

	@Element
	public int funcIndex;

	@Element
	public String calFunction;
	public SENSOR_CAL_FUNCS ncalFunction;

	public CalibrationFunction( CalibrationFunction calFunctionClone )
	{
		// The no-argument constructor runs first so both 8 by 2 tables exist before copy writes
		// into them.
		this();

		copy(calFunctionClone,this);
	}
	/**
	 * Both instances need tables of at least 8 by 2; FunctionParams goes into a new array so the
	 * two never share it.
	 */
	public static void copy(CalibrationFunction from, CalibrationFunction to)
	{
		to.funcIndex = from.funcIndex;
		to.calFunction = from.calFunction;
		to.ncalFunction = from.ncalFunction;
		to.issetuser = from.issetuser;
		to.ncalpoint = from.ncalpoint;
		for (int i=0; i<8; i++) {
			for (int j=0; j<2; j++) {
				to.ktype_coefficients_factory[i][j] = from.ktype_coefficients_factory[i][j];
				to.ktype_coefficients_user[i][j] = from.ktype_coefficients_user[i][j];
			}
		}

		if( from.FunctionParams != null )
		{
			to.FunctionParams = new double[from.FunctionParams.length];
			for(int i=0;i<from.FunctionParams.length;i++)
			{
				to.FunctionParams[i] = from.FunctionParams[i];
			}
		}
		else
		{
			to.FunctionParams = null;
		}
	}

	public CalibrationFunction()
	{
		ktype_coefficients_factory = new double[8][2];
		ktype_coefficients_user = new double[8][2];
	}

	@ElementArray
	public double[] FunctionParams;

	public void XmlStringToNumber(){
		ncalFunction = SENSOR_CAL_FUNCS.parse( calFunction );
		if( SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT.mValue <= ncalFunction.mValue &&
			SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_7POINT.mValue >= ncalFunction.mValue )
		{
			// Point count is the offset from the one-point function plus one, so a function two
			// steps above CAL_FUNC_KTYPE_1POINT gives 3; outside that range ncalpoint keeps its
			// value.
			ncalpoint = ncalFunction.mValue - SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT.mValue + 1;
		}
	}
}
