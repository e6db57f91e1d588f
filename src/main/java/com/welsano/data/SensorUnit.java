package com.welsano.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * One measured quantity of a sensor with its selectable ranges. Units with the same
 * rangeListIndex share one range selection; uRangeSelectedIndex is the selected entry of Ranges.
 */
@Root
public class SensorUnit {

	@Attribute
	public String unit_subname;

	@Attribute
	public String unit_abbreviation;

	@Attribute
	public int rangeListIndex;

	@Attribute
	public int uRangeSelectedIndex;

	@ElementList
	public List<UnitRange> Ranges;

	public SensorUnit() {}

	public SensorUnit(SensorUnit unit)
	{
		this();

		unit_subname = unit.unit_subname;
		unit_abbreviation = unit.unit_abbreviation;
		rangeListIndex = unit.rangeListIndex;
		uRangeSelectedIndex = unit.uRangeSelectedIndex;

		Ranges = new ArrayList<UnitRange>();
		for (UnitRange range : unit.Ranges)
		{
			Ranges.add(new UnitRange(range));
		}
	}
}
