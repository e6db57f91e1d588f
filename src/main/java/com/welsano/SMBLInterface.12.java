package com.welsano;
import android.util.Log;
import com.koreadigital.common.CircularBuffer;
import com.koreadigital.common.DoubleCircularBuffer;
import com.welsano.data.ScSensorInfo;

public class SMBLInterface {
	SpeedAcceleration motionmeterTospeed;
	
	/**
	 * Converts an event count over an interval into a calibrated volume. It uses up to seven
	 * (rate, volume) pairs from the first calibration function, expected in descending rate order.
	 * A rate between two pairs is linearly interpolated.
	 */
	private double SensorCalibrationccPerTime(ScSensorInfo m_CurrentScSensorInfo, double calcTime, int eventcount) {
	    double mlppermin = 0.0;
	    double arrayfenlv[] = new double[8];
	    double arrayml[] = new double[8];
	    int m_nfenlvcount = 0;
	
	    for (int key = 0; key < 7; key++) {
	        arrayfenlv[key] = m_CurrentScSensorInfo.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[key][0];
	        arrayml[key] = m_CurrentScSensorInfo.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[key][1];
	    }
	    // Ends as the highest index where both columns are non-zero, or 0 if none are.
	    for (int key = 0; key < 7; key++) {
	        if (arrayfenlv[key] != 0 && arrayml[key] != 0)
	            m_nfenlvcount = key;
	    }
	
	    // Seconds per event. With eventcount 0 the result below is still 0, because it is scaled
	    // by eventcount.
	    double dCCPerSecond = calcTime / eventcount;
	
	    if (dCCPerSecond >= arrayfenlv[0]) {
	        mlppermin = arrayml[0] / (3600 / arrayfenlv[0]);
	    } else if (dCCPerSecond <= arrayfenlv[m_nfenlvcount]) {
	        mlppermin = arrayml[5] / (3600 / arrayfenlv[5]);
	    } else {
	        for (int key = 0; key < m_nfenlvcount; key++) {
	            if (dCCPerSecond <= arrayfenlv[key] && dCCPerSecond >= arrayfenlv[key + 1]) {
	                double m_mlppermin1 = arrayml[key] / (3600 / arrayfenlv[key]);
	                double m_mlppermin2 = arrayml[key + 1] / (3600 / arrayfenlv[key + 1]);
	                // Example: bounds 10 and 6 and a value of 9 give offset 0.25, so the volume is
	                // weighted 75% to the upper pair.
	                double offset = (Math.abs(arrayfenlv[key] - dCCPerSecond) / (arrayfenlv[key] - arrayfenlv[key + 1]));
	                mlppermin = m_mlppermin1 * (1 - offset) + m_mlppermin2 * offset;
	
	                break;
	            }
	        }
	    }
	
	    double result = eventcount * (mlppermin * 3.14159265358979 / 10);
	    return result;
	}
		
	/**
	 * Expands count raw samples into dataout per sensor type. Motion types write 3 values per
	 * sample (distance, speed, acceleration), heart and pressure types write 2, and the rest write
	 * 1, so dataout must be sized for that.
	 */
	private int CalibrationByCodeDefine(	ScSensorInfo m_CurrentScSensorInfo,
											double[] dataout,
											double[] datain,
											int count,
											int dataoutbufferlegnth,
											double[] zerOffset,
											float slot_time) {
		double tempzerOffset = 0;
		int bufferAllLegnth =0;
		switch (m_CurrentScSensorInfo.uid_code) {
	
		case SMBL_KTYPE_MOTION_B:
			{
				for (int key = 0; key < count; key++) {
					// Raw value scaled by 1/10000 plus zerOffset[0]; for example, raw 12345 gives
					// 1.2345 plus the offset.
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];

					dataout[3 * key] = meterValue;
					// Speed and acceleration are read only after this sample's distance is added
					// to the same tracker field.
					motionmeterTospeed.add_distance_meter(meterValue, slot_time);
					dataout[3 * key + 1] = motionmeterTospeed.getspeed();
					dataout[3 * key + 2] = motionmeterTospeed.getacceleration();
				}
				
				bufferAllLegnth= 3*count;
			}
			break;
		case WIRELESS_MOTION_106:
		case MBL_DISTANCE_025:
			{
				for (int key = 0; key < count; key++) {
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];

					dataout[3 * key] = meterValue;
					motionmeterTospeed.add_distance_meter(meterValue, slot_time);
					dataout[3 * key + 1] = motionmeterTospeed.getspeed();
					dataout[3 * key + 2] = motionmeterTospeed.getacceleration();
				}
				
				bufferAllLegnth= 3*count;
			}
			break;
		case MBL_HGH_076: {
			{
				for (int key = 0; key < count; key++) {
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];
					// Values of at least 0.5 count as a high pulse level.
					mHeartRateSensorCache.push_back(0.5f <= meterValue);
					mLastHeartRateValue=meterValue;
					dataout[2 * key] = meterValue;
					// Stays 0 until more than 10 pulses are found in the cache.
					dataout[2 * key + 1] = CalibrationByCodeDefine_MBL_HeartBeatSensor(mHeartRateSensorCache,10,slot_time);
				}
				bufferAllLegnth= 2*count;
			}
		}
			break;
		case MBL_PRESSURE_099: {
			{
				for (int key = 0; key < count; key++) {
					// Pressure does not add zerOffset.
					double presureValue = (0.0001f * datain[key]) + tempzerOffset;

					mHeartRateSensorCache_inner_avg.push_back(presureValue);
					double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(mHeartRateSensorCache_inner_avg,
																					slot_time);

					mHeartRateSensorCache_inner.push_back(avg);
					mHeartRateSensorCache_run_time+=slot_time;

					dataout[2 * key + 1] = avg;

					// The beat rate is recomputed only after more than 0.25 s of samples. In
					// between, the last rate is repeated, and that rate is shared with
					// MBL_HGH_076.
					if(mHeartRateSensorCache_run_time>0.25f){
						mLastHeartRateValue = CalibrationByCodeDefine_Inner_HeartBeatSensor(mHeartRateSensorCache_inner,
																							slot_time);

						mHeartRateSensorCache_run_time=0.0;
					}
                    dataout[2 * key] = mLastHeartRateValue;
                }
            bufferAllLegnth= 2*count;
			}
		}
		break;
		case SMBL_HERTRATE_INNER: {
			{
				for (int key = 0; key < count; key++) {
					double value = datain[key];

					mHeartRateSensorCache_inner_avg.push_back(value);
					double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(mHeartRateSensorCache_inner_avg,
																					slot_time);

					mHeartRateSensorCache_inner.push_back(avg);
					mHeartRateSensorCache_run_time+=slot_time;

					dataout[2 * key + 1] = avg;

					if(mHeartRateSensorCache_run_time>0.25f){
						mLastHeartRateValue = CalibrationByCodeDefine_Inner_HeartBeatSensor(mHeartRateSensorCache_inner,
																							slot_time);

						mHeartRateSensorCache_run_time=0.0;
					}
                    dataout[2 * key] = mLastHeartRateValue;
                }
            bufferAllLegnth= 2*count;
			}
		}
		break;
		case SMBL_KTYPE_SOUNDLEVEL: {
			for (int key = 0; key < count; key++) {
				// Raw value is in tenths, so 523 becomes 52.3.
				dataout[key] = (datain[key]) / (10.0f);
			}
			bufferAllLegnth= count;
		}
		break;
		//강수량 센서
		case SMBL_KTYPE_WHEATHER_RAINGAUGE: {
			for (int key = 0; key < count; key++) {
				double time_tick = System.currentTimeMillis();

				// Uses wall-clock time since the last tick, not slot_time.
				double calcTime = (time_tick- raingauge_starttime_tick)/1000;

				// True whenever any time has passed, so gaps with zero events are still recorded
				// and dilute the rates.
				if(datain[key]>0 || calcTime >0) {
					raingauge_starttime_tick = System.currentTimeMillis();

					// 1번 이벤트 감지시  강수량 계산
					double eventgapTimeSecond = calcTime;
					// 한번 전송하는   이벤트의 강수량을 측정한다. (하나의 값만 측정)
					double mlper_event = SensorCalibrationccPerTime(
																		m_CurrentScSensorInfo,
					                                                    eventgapTimeSecond,
																		(int) datain[key]);

					//이벤트 갭을 시간 기록
					raingauge_time_sec.push_back(eventgapTimeSecond);
					//이벤트 갭을 유량(CC)로 환산한후  기록
					raingauge_cc.push_back(mlper_event);
					// 누적 강수량 계산
					raingauge_cc_sum += mlper_event;


					//维度1hour
					double hour_all_cc = 0;
					double hour_sec 	= 0;
					//维度1min
					double min_all_cc 	= 0;
					double min_sec 		= 0;

					int i_size = raingauge_time_sec.size()-1;
					// Walks from newest to oldest. The entry that pushes hour_sec past 3600 is
					// still included, and the minute window can likewise overshoot 60 s.
					for(int i=i_size;i>=0;i--){

						double inner_sec 	= raingauge_time_sec.get(i);
						double inner_cc 	= raingauge_cc.get(i);

						hour_all_cc += inner_cc;
						hour_sec 	+= inner_sec;

						if(hour_sec>=3600){
							break;
						}
						if(min_sec<60){
							min_sec 	+= inner_sec;
							min_all_cc 	+= inner_cc;
						}
					}
					{
						//1시간 강수량 구해서 저장
						double tempcmcc = hour_all_cc * 3600 / hour_sec;
						mlperhour = tempcmcc / 3.141592 / 10;
					}
					{
						//1분 강수량 구해서 저장
						double tempcmcc = min_all_cc * 60 / min_sec;
						mlpermin = tempcmcc / 3.141592 / 10;
					}

				}




				// Three values per sample: hourly rate, running total, minute rate.
				dataout[3*key+0]=mlperhour;
				dataout[3*key+1]=raingauge_cc_sum;
				dataout[3*key+2]=mlpermin;
			}

			bufferAllLegnth= count;

		}
		break;
		case SMBL_TRIAXIALACCELERATION: {
			// Falls through to default, so the length returned is count.
			int temp_rangeidx = m_CurrentScSensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
		}
		default:
			bufferAllLegnth= count;
			break;

		}
		return bufferAllLegnth;
	}

	//hert rate
	private double mHeartRateSensorCache_run_time;
	private CircularBuffer<Boolean> mHeartRateSensorCache;
	private DoubleCircularBuffer mHeartRateSensorCache_inner;
	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg;
	
	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg_bpm;
    //강수량 센서
    private DoubleCircularBuffer raingauge_time_sec;
    private DoubleCircularBuffer raingauge_cc;
    private double raingauge_cc_sum;
    private double raingauge_starttime_tick;


    private double mlperhour;
    private double mlpermin;

    /**
     * First loop finds the newest high sample that has a low sample after it; returns 0 if there
     * is none. Second loop counts pulses backward from there. Example: the 11th pulse found after
     * 200 samples at 0.05 s gives 10/10 s*60 = 60 bpm.
     */
    private double CalibrationByCodeDefine_MBL_HeartBeatSensor(CircularBuffer<Boolean> list,int FilterPPM,float slot_time)
    {
        boolean Init_LastIOBit = true;
        int Start = -1;

        for(int key = list.size()-1 ; key >=0 ; key--){
            Boolean IOBit = list.get(key);
            if( IOBit !=Init_LastIOBit ){
                //走到这里代表高低电平变化了。
                Init_LastIOBit = IOBit;
                if( true == Init_LastIOBit ){
                    //走到这里代表变为高电平了。
                    Start = key;
                    break;
                }
            }
        }

        if(Start<0)return 0;

        boolean Fix_Init_LastIOBit=false;
        int Fix_End = 0;
        int HearRate_Pluse=0;
        //开始查找边沿

        for(int key = Start ; key >=0 ; key--){
            Boolean IOBit = list.get(key);

            if( IOBit !=Fix_Init_LastIOBit && true == IOBit ){
                //走到这里代表变为高电平了。
                HearRate_Pluse++;
                if(HearRate_Pluse>FilterPPM){
                    return (HearRate_Pluse-1)/(Fix_End*slot_time)*60.0;
                }
            }
            Fix_End++;
            Fix_Init_LastIOBit = IOBit;
        }

        return 0;

    }

	private double mLastHeartRateValue;
	
	/**
	 * Counts rising stretches of more than two increases over at most the last 20 s. A direction
	 * is forced to switch after 1/slot_time samples, but forced switches add no pulse. Example: 20
	 * pulses in 20 s gives 60, which is then averaged with earlier rates.
	 */
	private double CalibrationByCodeDefine_Inner_HeartBeatSensor(DoubleCircularBuffer list,float slot_time){

		final int START_UP = 1;
		final int START_DOWN = 0;

        // 单个沿的最大点数,超过则强制切换方向
        int nPeakLength = (int) (1.0/slot_time);

        double nMinLength = 0;

        int nMaxLength=0;

        double nPeakRow = 0;

        int nStartBit = START_UP;

        double nTotlenum = 0;
        int nPulseLength = 0;
        double time_sec=0;

        for(int key = list.size()-1 ; key >= 0 ; key--){
        	double value = list.get(key);
            
            time_sec+=slot_time;

            // The sample that crosses 20 s is already added to time_sec, so the divisor can
            // slightly exceed 20.
            if(time_sec>20)//最大检测20S。
                break;

            //上升沿开始查找
            if(nStartBit == START_UP){
                nMaxLength++;
                if(value > nPeakRow){
                    nPeakRow = value;
                    nTotlenum++;
                }else if(value<nPeakRow){
                    if(nTotlenum > 2){
                        nMinLength = nPeakRow;
                        nStartBit = START_DOWN;
                        nTotlenum = 0;
                        nMaxLength=0;

                        nPulseLength++;
                    }
                }

                if(nMaxLength>nPeakLength){
                    nMinLength = nPeakRow;
                    nStartBit = START_DOWN;
                    nTotlenum =0;
                    nMaxLength=0;
                }
            }

            //下降沿开始查找
            if(nStartBit == START_DOWN){
                nMaxLength++;
                if(value < nMinLength){
                    nMinLength = value;
                }else if(value>nMinLength){
                    nPeakRow = nMinLength;
                    nTotlenum = 0;
                    nMaxLength=0;
                    nStartBit = START_UP;
                }

                if(nMaxLength>nPeakLength){
                    nPeakRow = nMinLength;
                    nTotlenum =0;
                    nMaxLength=0;
                    nStartBit = START_UP;
                }
            }
        }

        double m_hartrate = 0;

        if(time_sec>0)
        m_hartrate =(60)*(nPulseLength)/(time_sec);

        mHeartRateSensorCache_inner_avg_bpm.push_back(m_hartrate);
        //求平均
        double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_bpm_avg(mHeartRateSensorCache_inner_avg_bpm);

        Log.e("KBM", "time_sec = " + time_sec + ", fulsecnt=" + nPulseLength + ",list.size()=" + list.size() + ",time_sec= " + time_sec);

        return avg;
    }	

	private double CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(DoubleCircularBuffer list,float slot_time){
		// Covers about 0.25 s; a slot of 0.05 s gives 6 samples. An empty list gives 0/0, which is
		// NaN.
		int range= (int)(0.25f/slot_time)+1;
	    int Start = list.size()-1;
	    double avg=0.0;
	    
	    int count =0;
	    
	    for(int key = Start ; key >=0 && count < range ; key--){
	    	double value = list.get(key);
	    	avg +=value;
	    	count++;
	    }
	    
	    avg = avg/count;
	    return avg;
	}


	/*
		原始值按 1/10000 换算后加上零点偏移
	*/
	private int SensorCalibrationsOnlywireless(ScSensorInfo ScSensorInfo, int sensor_index, int datain[], int count, double[] dataout, int dataoutbufferlegnth, float slottime) {
		// UnitList must hold a unit with a valid selected range index, or the lookups throw before
		// any output is written.
		if (ScSensorInfo == null)return 0;
		double[] zerOffset = ScSensorInfo.CalibrationInfo.ZeroOffset;
		int temp_uSelectedIndex = ScSensorInfo.BasicInfo.UnitList.size();
		int temp_unitidx = ScSensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
		int calindex = ScSensorInfo.BasicInfo.UnitList.get(0).Ranges.get(temp_unitidx).cal_func_index;
		int funcbit = ScSensorInfo.CalibrationInfo.ncalibrationType.ordinal();
		for (int key = 0; key < count; key++) {
			double value = datain[key];
			double meterValue = (value / 10000) + zerOffset[0];
			dataout[key] = meterValue;
		}
		return count;
	}
}
