package com.welsano.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One selectable range of a unit: its label, the number of decimals shown, its lower limit, the
 * index into calFuncList of the function that calibrates it, and a sensor-specific control option.
 */
@Root
public class UnitRange {

	/**
	 * The text shown after a value of this range.
	 */
	@Root
	public static class UnitInfo {
		@Attribute
		public String display_text;
	}

	@Attribute
	public String description;

	@Attribute
	public int digit;

	@Attribute
	public double min;

	@Attribute
	public int cal_func_index;

	@Attribute(required = false)
	public int controloption;

	@Element
	public UnitInfo unitInfo;

	public UnitRange() {}

	/**
	 * unitInfo is shared with the source.
	 */
	public UnitRange(UnitRange range)
	{
		this();

		description = range.description;
		digit = range.digit;
		min = range.min;
		cal_func_index = range.cal_func_index;
		controloption = range.controloption;
		unitInfo = range.unitInfo;
	}
}
