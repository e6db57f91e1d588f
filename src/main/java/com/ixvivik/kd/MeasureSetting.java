/*
 * Holds one experiment's measurement settings as a serializable value: chart type, event mode,
 * sampling rate and total duration, each stored as an integer plus a unit. The static toSec and
 * toHz convert those pairs to seconds and hertz, and the getters build on them. Some setters break
 * a raw seconds or hertz value into the coarsest fitting unit. Others take a number and a unit
 * directly and clamp the number to a per-unit cap. isOverflow multiplies the two converted values
 * to test the sample count against MAX_DATA_COUNT, and setValues copies a subset of fields from
 * another instance.
 */
package com.ixvivik.kd;

import java.io.Serializable;

/********************************************************************************************
 * 실험 설정값을 저장하는 자료구조
 */
public class MeasureSetting implements  Serializable
{
    /**
     * Size of both user parameter arrays; the constructor fills every slot, so no entry starts
     * null.
     */
    public final static int MAX_USER_PARAM = 100;
    public double[] user_param_num = new double[MAX_USER_PARAM];
    public String[] user_param_string = new String[MAX_USER_PARAM];


    // 실험 차트 종류를 나타낸다...
    public enum ChartType
    {
        LINE_TIMEBASED(100),
        LINE_XY(200),
        BAR_XY(300),
        TABLE(400);

        public final int Value;
        private ChartType(int value) { Value = value; }

        /**
         * Linear search over the declared constants by their numeric Value; returns null when no
         * constant carries the given number, e.g. 250.
         */
        public static ChartType findChartType(int value)
        {
            for(ChartType type : ChartType.values())
            {
                if(type.Value == value)
                    return type;
            }

            return null;
        }
    };
    private static final long serialVersionUID = 3473571858892422889L;

    public ChartType ExperimentChartType = ChartType.LINE_TIMEBASED; // 실험 차트 타입을 나타낸다...

    public enum MEASURE_EVENT_TYPE
    {
        TIMEBASED(0),
        TOUCH(1),
        MULTI_SAMPLING(2),
        TRIGGER(3),
        PHOTOGATE(4),
        PHOTOGATE_EVENTDRIVEN(10);

        public final int mValue;

        private MEASURE_EVENT_TYPE(int value)
        {
            mValue = value;
        }

    }
    public MEASURE_EVENT_TYPE event_type = MEASURE_EVENT_TYPE.TIMEBASED;

    public enum MEASURE_PHOTOCATE_TYPE
    {
        ANALOG(0),
        TIME(1),
        DROP_COUNT(2),
        VELOCITY(3);

        public final int mValue;
        private MEASURE_PHOTOCATE_TYPE(int value) { mValue = value; }
    }
    public MEASURE_PHOTOCATE_TYPE photocate_type = MEASURE_PHOTOCATE_TYPE.ANALOG;

    public enum MEASURE_TOUCH_EVENT_OPTION{
        COUNT(0),
        NUMBER(1),
        TEXT(2),
        NONE_EVENT(999);

        public final int mValue;

        private MEASURE_TOUCH_EVENT_OPTION(int value)
        {
            this.mValue = value;
        }

    }
    public MEASURE_TOUCH_EVENT_OPTION touch_event_options = MEASURE_TOUCH_EVENT_OPTION.COUNT;

    public String touch_event_xtitle;

    /**
     * Upper bound on samples per experiment (1,048,576), compared against rate times duration in
     * isOverflow.
     */
    public final static int MAX_DATA_COUNT = 1024 * 1024;
    public enum SAMPLING_RATE_UNIT{Hz, Second, Minute, Hour};
    public SAMPLING_RATE_UNIT sampling_rate_unit = SAMPLING_RATE_UNIT.Hz;
    public int sampling_rate = 5;

    /**
     * Per-unit caps applied by setSamplingRate: one day expressed in seconds, in minutes and in
     * hours.
     */
    final public static int MAX_SAMPLING_RATE_SECOND = 24 * 60 * 60;
    final public static int MAX_SAMPLING_RATE_MINUTE = 24 * 60;
    final public static int MAX_SAMPLING_RATE_HOUR = 24;

    public enum EXPERIMENT_TIME_UNIT{Second, Minute, Hour, Day};
    public EXPERIMENT_TIME_UNIT total_time_unit = EXPERIMENT_TIME_UNIT.Minute;       // EXPERIMENT_TIME_UNIT
    public int total_time = 5;

    /**
     * Per-unit caps used by setTotalTime, each equal to 31 days in its unit.
     */
    final public static int MAX_TOTAL_TIME_DAY = 31;
    final public static int MAX_TOTAL_TIME_HOUR = 31 * 24;
    final public static int MAX_TOTAL_TIME_MINUTE = 31 * 24 * 60;
    final public static int MAX_TOTAL_TIME_SECOND = 31 * 24 * 60 * 60;

    /**
     * Hertz cap used by setSamplingRate; it is truncated to int there, so 1000.9 caps at 1000.
     */
    public float max_hz = 1000;

    /**
     * Relies on case fall-through: Day multiplies by 24, then falls into Hour's 60 and Minute's
     * 60, so 2 Day becomes 2*24*60*60 = 172800, while Second hits default and is returned
     * unchanged. The product is computed in int before widening to double.
     */
    public static final double toSec(int time, EXPERIMENT_TIME_UNIT unit){
        switch (unit){
            default: break;
            case Day: time *= 24;
            case Hour: time *= 60;
            case Minute: time *= 60;
        }
        return time;
    }

    /**
     * Hz is returned unchanged by default; period units fall through to build a period in seconds
     * and return its reciprocal, so 2 Minute becomes 120 s and 1/120 ≈ 0.0083 Hz.
     */
    public static final double toHz(int time,SAMPLING_RATE_UNIT unit){
        switch (unit){
            default: return time;
            case Hour: time *= 60;
            case Minute: time *= 60;
            case Second: break;
        }
        return 1.0 / time;
    }

    public MeasureSetting()
    {
        for(int i = 0; i < MAX_USER_PARAM; ++i)
        {
            // Double.MIN_VALUE is the smallest positive double, not a negative number, so unset
            // numeric slots hold a tiny positive value.
            user_param_num[i] = Double.MIN_VALUE;
            user_param_string[i] = "";
        }
    }
    public void setChartType(ChartType type)
    {
        this.ExperimentChartType = type;
    }
    public double getSamplingRateInHz()
    {
        return toHz(sampling_rate,sampling_rate_unit);
    }

    /**
     * Encodes a hertz rate as an integer with the best unit: non-positive input resets to 5 Hz,
     * rates of 1 Hz or more are rounded to whole hertz (2.6 gives 3 Hz), and slower rates are
     * turned into a rounded period.
     */
    public void setSamplingRateInHz(double rate)
    {
        if(rate <= 0.f)
        {
            sampling_rate = 5;
            sampling_rate_unit = SAMPLING_RATE_UNIT.Hz;
        }
        else if(1.f <= rate)
        {
            sampling_rate = (int)Math.round(rate);
            sampling_rate_unit = SAMPLING_RATE_UNIT.Hz;
        }
        else
        {
            // Example: 0.01 Hz gives a 100 s period; 100 is not below 60, so it becomes
            // round(100/60) = 2 Minute, which reads back as 1/120 Hz rather than 0.01. Rates just
            // under 1 Hz, such as 0.9, round to a 1 Second period.
            final double periodInSec = 1.d / rate;
            final int rounded = (int)Math.round(periodInSec);

            if(rounded < 60)     // second
            {
                sampling_rate = rounded;
                sampling_rate_unit = SAMPLING_RATE_UNIT.Second;
            }
            else if(rounded < 60 * 60)      // minute
            {
                sampling_rate = Math.round(rounded / 60.f);
                sampling_rate_unit = SAMPLING_RATE_UNIT.Minute;
            }
            else
            {
                sampling_rate = Math.round(rounded / (60.f * 60.f));
                sampling_rate_unit = SAMPLING_RATE_UNIT.Hour;
            }
        }
    }

    /**
     * Reciprocal of the hertz value, so 5 Hz yields 0.2 s and 2 Minute yields 120 s.
     */
    public double getSamplingRateInSecond()
    {
        return 1.d / toHz(sampling_rate,sampling_rate_unit);
    }

    public double getTotalTimeInSec()
    {
        return toSec(total_time,total_time_unit);
    }

    /**
     * Inputs up to 0.5 s reset to a 3 minute default, not the 5 minute default of setTotalTime.
     * Larger values are rounded to whole seconds and expressed in the largest unit whose threshold
     * they reach, then rounded again: 5000 s becomes round(1.39) = 1 Hour, and 90000 s becomes 1
     * Day.
     */
    public void setTotalTimeInSec(double value)
    {
        if(value <= 0.5){ // default
            total_time_unit = EXPERIMENT_TIME_UNIT.Minute;
            total_time = 3;
        }
        else {
            int time = (int) Math.round(value);

            if (time < 60) {
                total_time_unit = EXPERIMENT_TIME_UNIT.Second;
                total_time = time;
            }
            else if (time < 60 * 60) {
                total_time_unit = EXPERIMENT_TIME_UNIT.Minute;
                total_time = Math.round(time / 60.f);
            }
            else if (time < 24 * 60 * 60) {
                total_time_unit = EXPERIMENT_TIME_UNIT.Hour;
                total_time =  Math.round(time / (60.f * 60.f));
            }
            else{
                total_time_unit = EXPERIMENT_TIME_UNIT.Day;
                total_time = Math.round(time / (60.f * 60.f * 24.f));
            }
        }
    }

    /**
     * Returns true only when the value is stored exactly as given. It returns false if a zero rate
     * was replaced by 5 Hz or if the rate was lowered to the unit's cap; for example, 2000 Hz with
     * max_hz 1000 stores 1000 Hz. A zero rate also switches the unit to Hz before the cap is
     * chosen.
     */
    public boolean setSamplingRate(int rate, SAMPLING_RATE_UNIT rateUnit)
    {
        boolean no_change = true;

        if(rate == 0)
        {
            rate = 5;
            rateUnit = SAMPLING_RATE_UNIT.Hz;
            no_change = false;
        }
        int maxRate = 0;
        switch (rateUnit) {
            case Hz:
                maxRate = (int) max_hz;
                break;

            case Second:
                maxRate = MAX_SAMPLING_RATE_SECOND;
                break;

            case Minute:
                maxRate = MAX_SAMPLING_RATE_MINUTE;
                break;

            case Hour:
                maxRate = MAX_SAMPLING_RATE_HOUR;
                break;
        }

        if(maxRate < rate)
        {
            rate = maxRate;
            no_change = false;
        }

        this.sampling_rate_unit = rateUnit;
        this.sampling_rate = rate;
        return no_change;
    }

    /**
     * Same contract as setSamplingRate, for durations: zero becomes 5 Minute, and anything above
     * 31 days in the chosen unit is clamped, so 50 Day stores 31 Day and returns false.
     */
    public boolean setTotalTime(int time, EXPERIMENT_TIME_UNIT timeUnit)
    {
        boolean no_change = true;

        if(time == 0)
        {
            time = 5;
            timeUnit = EXPERIMENT_TIME_UNIT.Minute;
            no_change = false;
        }

        int maxTime = 0;
        switch (timeUnit) {
            case Second:
                maxTime = MAX_TOTAL_TIME_SECOND;
                break;

            case Minute:
                maxTime = MAX_TOTAL_TIME_MINUTE;
                break;

            case Hour:
                maxTime = MAX_TOTAL_TIME_HOUR;
                break;

            case Day:
                maxTime = MAX_TOTAL_TIME_DAY;
                break;
        }

        if(maxTime < time)
        {
            time = maxTime;
            no_change = false;
        }
        this.total_time = time;
        this.total_time_unit = timeUnit;
        return no_change;
    }

    /**
     * Compares total samples (rate in hertz times seconds) against MAX_DATA_COUNT; the defaults
     * give 5 Hz * 300 s = 1500, while 1000 Hz for one hour gives 3,600,000 and overflows.
     */
    public boolean isOverflow()
    {
        double count = getSamplingRateInHz() * getTotalTimeInSec();
        if(MAX_DATA_COUNT < count)
            return  true;

        return  false;
    }

    /**
     * Copies only the chart, event, sampling, duration and touch fields; photocate_type, max_hz
     * and the user parameter arrays keep this instance's values. The title string is shared by
     * reference.
     */
    public void setValues(MeasureSetting setting)
    {
        ExperimentChartType = setting.ExperimentChartType;

        event_type = setting.event_type;

        sampling_rate_unit = setting.sampling_rate_unit;  // SAMPLING_RATE_UNIT
        sampling_rate = setting.sampling_rate;

        total_time_unit = setting.total_time_unit;       // EXPERIMENT_TIME_UNIT
        total_time = setting.total_time;

        touch_event_options = setting.touch_event_options; // Touch Event
        touch_event_xtitle = setting.touch_event_xtitle;
    }

}
