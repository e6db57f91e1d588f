package com.welsano.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Names shown for a sensor and its units with their ranges. manual_file names the sensor's manual;
 * absent or containing "null" means none.
 */
@Root
public class SensorBasicinfo {

	@Attribute
	public String fullname;

	@Attribute
	public String name;

	@Attribute(required = false)
	public String manual_file;

	@ElementList
	public List<SensorUnit> UnitList;

	public SensorBasicinfo() {}

	/**
	 * Copies the units, since the selected range and the control options are set per channel.
	 */
	public SensorBasicinfo(SensorBasicinfo info)
	{
		this();

		fullname = info.fullname;
		name = info.name;
		manual_file = info.manual_file;

		UnitList = new ArrayList<SensorUnit>();
		for (SensorUnit unit : info.UnitList)
		{
			UnitList.add(new SensorUnit(unit));
		}
	}
}
