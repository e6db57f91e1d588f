/*
 * Serializable holder for up to 16 measurement series. Each series has fixed-size float arrays of
 * times and values plus a write position; create sizes a series, then add fills it in order.
 */
package com.ixvivik.kd;

import java.io.Serializable;

public class MeasureDatasforNetwork implements Serializable {
    public int series_index[] = new int[16];
    public int data_count[] = new int[16];
    public int data_index[] = new int[16];
    public float measure_times[][] = new float[16][];
    public float measure_datas[][] = new float[16][];

    public MeasureDatasforNetwork(){

    }

    /**
     * Indices of 16 or more are ignored. A count of zero or less leaves the arrays null, so later
     * add calls do nothing. Calling it again resets the position.
     */
    public void create(int s_index,int count){
        if(s_index<16)
        {
            data_count[s_index] = count;
            series_index[s_index] = s_index;
            data_index[s_index] = 0;
            if (count > 0) {
                measure_times[s_index] = new float[count];
                measure_datas[s_index] = new float[count];
            } else {
                measure_times[s_index] = null;
                measure_datas[s_index] = null;
            }
        }
    }

    /**
     * Values are narrowed to float, and samples past count are dropped, e.g. with count 2 the
     * third add is ignored.
     */
    public void add(int s_index, double time, double data) {
        float[] times = measure_times[s_index];
        if (times != null) {
            int index = data_index[s_index];
            if (index < times.length) {
                times[index] = (float) time;
                float[] datas = measure_datas[s_index];
                datas[index] = (float) data;
                index++;
                data_index[s_index] = index;
            }
        }
    }
}
