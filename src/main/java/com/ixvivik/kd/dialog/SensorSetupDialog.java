/*
 * Builds a dialog for changing a sensor's ranges and, for photogate and drop-counter sensors,
 * their timing, velocity and drop-count settings. The host calls init to hand over the SDK object,
 * the sensor info and the channel; onCreateView then builds one radio row per range owner and
 * shows the section that matches the selected range. All edits are written straight into the
 * shared ScSensorInfo object: range indexes, control options and calibration parameters. Some
 * sensors get their new range sent through SMTSensorControl at once. A photogate gets its settings
 * sent in onDestroy, which also reports a result option to the host activity.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.koreadigital.common.ArrayUtil;
import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.SENSOR_ID_CODE;

public class SensorSetupDialog extends DialogFragment {
	private WELSANO mMainsdk;
	/**
	 * The same object the caller holds; every listener in this dialog writes into it rather than
	 * into a copy.
	 */
	private ScSensorInfo mSensorinfo;
	/**
	 * Channel passed to SMTSensorControl with the sensor info whenever settings are sent to the
	 * device.
	 */
	private int mSelectChannel;
	private View myView;
	
	/**
	 * Fence slot spinner position, shared by the spinner, the time radio group and
	 * updateUI_forPhotogate; position p stands for slot size p + 2 and is stored in the control
	 * option as p * 100 + 3.
	 */
	private int spinner_slot_selposition=0;
	
	/**
	 * Must be called before the dialog is shown. These references live only in fields, not in the
	 * arguments Bundle; if the fragment is recreated without init, mSensorinfo is null, the view
	 * shows only the OK button and onDestroy reports SENSORSETUP_OPTION_NONE.
	 */
	public void init(WELSANO mmainsdk, ScSensorInfo msensorinfo, int mselectchannel)
	{
		mMainsdk = mmainsdk;
		mSensorinfo = msensorinfo;
		mSelectChannel = mselectchannel;
	}
	
	/**
	 * The host activity must implement this: onDestroy casts getActivity() to it, and the cast
	 * throws ClassCastException otherwise.
	 */
	public interface SensorSetupDialogListener
	{
		void SensorSetupDialogResult( int option );
	}
	
	/**
	 * Values passed to SensorSetupDialogResult; onDestroy picks one from the photogate's selected
	 * range index.
	 */
	public static final int SENSORSETUP_OPTION_NONE = 0;
	public static final int SENSORSETUP_OPTION_PHOTOGATE_TIME = 1;
	public static final int SENSORSETUP_OPTION_PHOTOGATE_NUMBER = 2;
	
    public static final int	MAX_MULTI_UNIT_COUNT = 4;
    private static final int UNIT_DEPENDENCY_UNDEFINED = -1;
	
   	/**
   	 * Index i in each table is the row for unit i; the four entries limit the dialog to
   	 * MAX_MULTI_UNIT_COUNT visible rows.
   	 */
   	private static final int[] LAYOUT_ID_CHANNEL = { R.id.layout_sensorsetup_unit_a, R.id.layout_sensorsetup_unit_b, R.id.layout_sensorsetup_unit_c, R.id.layout_sensorsetup_unit_d };
   	private static final int[] TEXTVIEW_ID_CHANNEL = { R.id.text_sensorsetup_unitname_a, R.id.text_sensorsetup_unitname_b, R.id.text_sensorsetup_unitname_c, R.id.text_sensorsetup_unitname_d };
    private static final int[] RADIOGROUP_ID_CHANNEL = { R.id.radiobtngruop_sensorsetup_unit_a, R.id.radiobtngruop_sensorsetup_unit_b, R.id.radiobtngruop_sensorsetup_unit_c, R.id.radiobtngruop_sensorsetup_unit_d };
   	/**
   	 * Sensors whose new range is sent to the device as soon as a range button is picked, instead
   	 * of only being stored in the sensor info.
   	 */
   	private static final SENSOR_ID_CODE[] NEED_TO_WRITE_DATA_WHEN_RANGE_CHANGED = 
   	{ 
   		SENSOR_ID_CODE.SMBL_TRIAXIALACCELERATION,
   		SENSOR_ID_CODE.SMBL_LIGHT,
   		SENSOR_ID_CODE.SMBL_LIGHT_EEPROM,
   		SENSOR_ID_CODE.MBL_ILLUMINATION_033,
   		SENSOR_ID_CODE.MBL_GALVANOMETER_035,
   	};

    
	/**
	 * For each unit, the index of the earlier unit whose range list it shares and whose row it
	 * follows, or UNIT_DEPENDENCY_UNDEFINED if it has its own row.
	 */
	private int[] multiUnitDependancy = new int[MAX_MULTI_UNIT_COUNT];
    private int multiUnitCount;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
  
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		myView = inflater.inflate(R.layout.sensorsetupdialog, container, false);
		
		// Keeps the soft keyboard closed when the dialog opens, even though it contains edit
		// fields.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		View okButton = myView.findViewById(R.id.btn_sensorsetup_ok);
		// Only closes the dialog; settings are already in mSensorinfo, and sending them and
		// reporting to the host happen in onDestroy.
		okButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SensorSetupDialog.this.getDialog().dismiss();
			}
		});
		
		// All optional sections start hidden; updateUI_forPhotogate or updateUI_forDropcounter
		// shows the one that applies.
		myView.findViewById(R.id.textview_sensor_control).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_time).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_dropcount).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_velocity).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_analog).setVisibility(View.GONE);
		if (mSensorinfo != null)
		{
			initForAllSensor();

			if ( mSensorinfo.isPhotoGateSensor() )
		    {
				// The refresh runs before initForPhotogate attaches the time and velocity
				// listeners, so checking the saved buttons here writes nothing back. It also
				// restores spinner_slot_selposition from a saved fence option before
				// initForPhotogate applies it to the spinner.
				updateUI_forPhotogate();
				initForPhotogate();
		    }
	        if( mSensorinfo.isDropcounterSensor() )
	        {
	        	updateUI_forDropcounter();
	        }
		}
		
		return myView;
	}
	
    private void initForAllSensor()
    {
        // Sized to at least the unit count so every unit has an entry, even when there are more
        // units than the four displayable rows.
        multiUnitDependancy = new int[Math.max(MAX_MULTI_UNIT_COUNT, mSensorinfo.BasicInfo.UnitList.size())];
        ArrayUtil.fill(multiUnitDependancy, 0, multiUnitDependancy.length, UNIT_DEPENDENCY_UNDEFINED);
        
        multiUnitCount = mSensorinfo.BasicInfo.UnitList.size(); 
        // With a single unit every entry stays undefined and the unit gets its own row.
        if( 1 < multiUnitCount )
        {
        	 // units sharing a range list follow the first unit that uses it
        	 for( int i = 0; i < multiUnitCount; i++ )
             {
                 // A unit already marked as a follower is skipped, so only the first unit using a
                 // range list becomes its owner. Example: range list indexes [0, 1, 0, 1] give
                 // [-1, -1, 0, 1], so units 0 and 1 get rows, and units 2 and 3 follow them.
                 if( UNIT_DEPENDENCY_UNDEFINED == multiUnitDependancy[ i ] )
                 {
                     int n_RangeListIndex_CurrentUnit = mSensorinfo.BasicInfo.UnitList.get( i ).rangeListIndex;
                     int n_Counter;
                     for( n_Counter = i + 1; n_Counter < multiUnitCount; n_Counter++ )
                     {
                         int n_RangeListIndex_OtherUnit = mSensorinfo.BasicInfo.UnitList.get( n_Counter ).rangeListIndex;
                         
                         if( n_RangeListIndex_CurrentUnit == n_RangeListIndex_OtherUnit )
                         {
                             multiUnitDependancy[ n_Counter ] = i;
                         }
                     }
                     
                 }
             }
        }
       
        
        // Owners always come before their followers, so the owner's label is already set when a
        // follower appends its subname to it.
        for (int i=0; (i<multiUnitCount) && (i<MAX_MULTI_UNIT_COUNT); i++)
        {
            int masterIndex = multiUnitDependancy[i];
            if(  UNIT_DEPENDENCY_UNDEFINED != masterIndex )
            {
                // A follower gets no row of its own; its subname is added to the owner's label,
                // for example "X, Y".
                TextView unitText = (TextView)myView.findViewById(TEXTVIEW_ID_CHANNEL[masterIndex]);
                String sub = mSensorinfo.BasicInfo.UnitList.get(i).unit_subname;
                unitText.setText( unitText.getText() + ", " + sub);
            }
            else
            {
            	LinearLayout arrayLayout = (LinearLayout)myView.findViewById(LAYOUT_ID_CHANNEL[i]);   
                arrayLayout.setVisibility(View.VISIBLE);
            
                TextView unitText = (TextView)myView.findViewById(TEXTVIEW_ID_CHANNEL[i]);    
                unitText.setText( mSensorinfo.BasicInfo.UnitList.get(i).unit_subname );
                
                RadioGroup unitList = (RadioGroup)myView.findViewById( RADIOGROUP_ID_CHANNEL[i] );
                // Clears any buttons already in the group before one button per range of this unit
                // is added.
                unitList.removeAllViews();
                
                int size = mSensorinfo.BasicInfo.UnitList.get(i).Ranges.size();
                
                for(int j=0; j < size; j++)
                {
                    RadioButton radioButton = new RadioButton(getActivity());
                    radioButton.setText( mSensorinfo.BasicInfo.UnitList.get(i).Ranges.get(j).description ); 
                    // Each button's ID is its range index, so checkedId in the listener is
                    // directly the selected range index.
                    radioButton.setId( j );
                    unitList.addView( radioButton ); 
                }
                // The saved selection is checked before the listener is attached, so showing it
                // does not write to the sensor info or contact the device.
                unitList.check( mSensorinfo.BasicInfo.UnitList.get(i).uRangeSelectedIndex );
            
                unitList.setOnCheckedChangeListener( new OnCheckedChangeListener() {
	
	                @Override
	                public void onCheckedChanged(RadioGroup group, int checkedId)
	                {
	                    // Maps the group back to its unit position through its place in
	                    // RADIOGROUP_ID_CHANNEL.
	                    int index = ArrayUtil.indexOf( RADIOGROUP_ID_CHANNEL, group.getId() );
	                    
	                    mSensorinfo.BasicInfo.UnitList.get(index).uRangeSelectedIndex = checkedId;
                    
	                    if( 1 < multiUnitCount )
	                    {
	                        // Copies the new range index to every unit that follows this owner,
	                        // keeping units that share a range list on the same range.
	                        for(int i = 0; i < multiUnitCount; i++)
	                        {
	                            if(index == multiUnitDependancy[i])
	                            {
	                                mSensorinfo.BasicInfo.UnitList.get(i).uRangeSelectedIndex = checkedId;
	                            }
	                        }
	                    }
	                    
	         // 1. check required sensor        
                    if( ArrayUtil.contains( NEED_TO_WRITE_DATA_WHEN_RANGE_CHANGED, mSensorinfo.uid_code ) )
                    {
                        // Tries SMTSensorControl up to five times and stops at the first success,
                        // sleeping 200 ms after each failure. The sleeps run on the thread that
                        // delivers the click, so the dialog can wait about a second; after five
                        // failures the new range stays only in the sensor info.
                        int retryCount = 0;
                        
                        while( 5 > retryCount
                                && !mMainsdk.SMTSensorControl( mSensorinfo, mSelectChannel ) )
                        {
                            try 
                            {
                                Thread.sleep( 200 );
                            }
                            catch( Exception e ) {}
                            
                            retryCount++;
                        }
                    }
                    else if( mSensorinfo.isPhotoGateSensor())
                    {
        				// For a photogate the range picks which settings section is visible, so
        				// the dialog switches sections as soon as the range changes.
        				updateUI_forPhotogate();
     
                        
                    }
	                }
                });
            }
        }
    }
    
	/**
	 * Attaches the photogate listeners once. They write into unit 0's ranges: range 1 holds the
	 * time control option, range 2 the drop-count calibration, and range 3 the velocity control
	 * option and calibration.
	 */
	private void initForPhotogate()
	{
		myView.findViewById(R.id.textview_sensor_control).setVisibility(View.VISIBLE);
		  	
		final Spinner spinner_slotSize = (Spinner)myView.findViewById(R.id.spinner_fence_slot);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>( 
				getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner_slotSize.setAdapter(adapter);
		// Nine entries, slot sizes 2 to 10, at positions 0 to 8.
		for( int i = 2; i <= 10; ++i )
			adapter.add(Integer.toString(i));
		spinner_slotSize.setSelection(spinner_slot_selposition);
		spinner_slotSize.setOnItemSelectedListener (
        		new AdapterView.OnItemSelectedListener () {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// updateUI_forPhotogate disables the spinner unless the fence time mode is
						// chosen, so selections made while disabled, including ones set by code,
						// leave the control option unchanged.
						if( !spinner_slotSize.isEnabled()) return;
                    	Log.e("routes", "route selected position="+position);
                    	
                    	spinner_slot_selposition = position;
                    	
						// Example: picking "5" gives position 3 and control option 303;
						// updateUI_forPhotogate reads 303 % 10 = 3 as fence mode and 303 / 100 = 3
						// as the spinner position.
						mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption= spinner_slot_selposition*100+3;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.e("routes", "nothing selected");
					}
   
        		});
		
		final RadioGroup radiogroup_time = (RadioGroup)myView.findViewById( R.id.radiobtngruop_photogate_time );
		radiogroup_time.setOnCheckedChangeListener( new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
            	
            	// An ID not listed in the switch, such as -1 when the group is cleared, leaves
            	// option 0, the same as T1.
            	int tcontroloption=0;
            	switch(checkedId)
            	{
            	case R.id.radioButton_photogate_time_T1:
            		tcontroloption=0;
            		break;
            	case R.id.radioButton_photogate_time_T2:
            		tcontroloption=1;
            		break;
            	case R.id.radioButton_photogate_time_T3:
            		tcontroloption=2;
            		break;
            	case R.id.radioButton_photogate_time_fence:
            		tcontroloption=spinner_slot_selposition*100+3;
            		break;
            	}
            	
            	mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption= tcontroloption;
            
            	// Refreshing here enables or disables the spinner for the new mode. The nested
            	// check of the same button does not fire this listener again, because RadioGroup
            	// ignores a check of the button that is already checked.
            	updateUI_forPhotogate();
            	
            	Log.e("kbm", "photogate time control =" + tcontroloption );
            }

        });
		
		
		final RadioGroup radiogroup_velocity = (RadioGroup)myView.findViewById( R.id.layout_sensorsetup_photogate_velocity );
		radiogroup_velocity.setOnCheckedChangeListener( new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
    			// Both value fields are disabled first, so only the field for the chosen mode
    			// stays editable.
    			myView.findViewById(R.id.editText_photogate_velocity).setEnabled(false);
    			myView.findViewById(R.id.editText_photogate_velocity_length).setEnabled(false);
            	
            	int tfunctiontype=0;
            	int tcontroloption=1;
            	switch(checkedId)
            	{
            	// Each mode writes its function type into FunctionParams[1] of range 3's
            	// calibration function and a matching control option into range 3.
            	case R.id.radioButton_photogate_velocity_user:
            	{
            		tcontroloption=0;
            		tfunctiontype=0;
            		
            		int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
            		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
					
					EditText editinput_velocity = (EditText)myView.findViewById(R.id.editText_photogate_velocity);
					editinput_velocity.setEnabled(true);
					editinput_velocity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					// Setting the text fires the velocity field's watcher, which parses the shown
					// three-decimal value back into FunctionParams[0].
					editinput_velocity.setText( String.format("%.3f", (float)calFunction.FunctionParams[0]) );
					
					calFunction.FunctionParams[1] = tfunctiontype;

            	}
            	break;
            	case R.id.radioButton_photogate_velocity_pulley:
            		tcontroloption=1;
            		tfunctiontype=1;
            		
            		int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
            		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
					// Pulley mode fixes the parameter at 0.02 and leaves both fields disabled.
					calFunction.FunctionParams[0] = 0.02;
					calFunction.FunctionParams[1] = tfunctiontype;
            	
            		break;
            	case R.id.radioButton_photogate_velocity_length:
            		tcontroloption=2;
            		tfunctiontype=2;
            		
            		int calibrationIndex2 = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
            		CalibrationFunction calFunction2 = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex2 );
					
					EditText editinput_len = (EditText)myView.findViewById(R.id.editText_photogate_velocity_length);
					editinput_len.setEnabled(true);
					editinput_len.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					editinput_len.setText( String.format("%.3f", (float)calFunction2.FunctionParams[0]) );
					
					calFunction2.FunctionParams[1] = tfunctiontype;
            		break;
            	default:
            		tcontroloption=0;
            		break;
            	}
            	
            	// Written after the switch, so every checked ID, including unknown ones with
            	// option 0, updates range 3.
            	mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption = tcontroloption;
     
            	Log.e("kbm", "photogate velocity control =" + tcontroloption + ",checkedId=" + checkedId );
            }
            
        } );
	
		
		EditText editinput_velocity = (EditText)myView.findViewById(R.id.editText_photogate_velocity);
		editinput_velocity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// The velocity and length fields both write FunctionParams[0] of the same calibration
		// function, range 3's, so whichever field changes last sets the value.
		editinput_velocity.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		    	int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
        		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
				
		    	// Empty text resets the parameter to 1.0.
		    	if( s.length() > 0 )
		        {
		        	try
		        	{
		        		calFunction.FunctionParams[0] = Double.valueOf( s.toString() );
		        	}
		        	catch( NumberFormatException e )
		        	{
		        		// Text that does not parse, such as "-" or "." while typing, leaves the
		        		// previous value in place.
		        		return;
		        	}
		        	
		        	// Values below 0.0001, including zero and negatives, are raised to 0.0001; for
		        	// example "-2" gives 0.0001.
		        	if( calFunction.FunctionParams[0] < 0.0001 )
		        	{
		        		calFunction.FunctionParams[0] = 0.0001;
		        	}
		        }
		        else
		        {
		        	calFunction.FunctionParams[0] = 1.0;
		        }
		    	
		    	
            }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});
		
		
		EditText editinput_length = (EditText)myView.findViewById(R.id.editText_photogate_velocity_length);
		editinput_length.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		editinput_length.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		    	int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
        		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
				
		    	if( s.length() > 0 )
		        {
		        	try
		        	{
		        		calFunction.FunctionParams[0] = Double.valueOf( s.toString() );
		        	}
		        	catch( NumberFormatException e )
		        	{
		        		return;
		        	}
		        	
		        	if( calFunction.FunctionParams[0] < 0.0001 )
		        	{
		        		calFunction.FunctionParams[0] = 0.0001;
		        	}
		        }
		        else
		        {
		        	calFunction.FunctionParams[0] = 1.0;
		        }
		    	
            }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});
		
		EditText editinput_dropcount = (EditText)myView.findViewById(R.id.editText_photogate_dropcount);
		editinput_dropcount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// This watcher writes range 2's calibration function, the one shown by
		// updateUI_forPhotogate for range index 2, and its lower bound is 0.001 rather than
		// 0.0001.
		editinput_dropcount.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		    	int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(2).cal_func_index;
        		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
				
		    	if( s.length() > 0 )
		        {
		        	try
		        	{
		        		calFunction.FunctionParams[0] = Double.valueOf( s.toString() );
		        	}
		        	catch( NumberFormatException e )
		        	{
		        		return;
		        	}
		        	
		        	if( calFunction.FunctionParams[0] < 0.001 )
		        	{
		        		calFunction.FunctionParams[0] = 0.001;
		        	}
		        }
		        else
		        {
		        	calFunction.FunctionParams[0] = 1.0;
		        }
		    	
            }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	Log.e("kbm", "photogate onTextChanged =" +  s );
		    }

		});
	}
	
	/**
	 * Drop counters use range 0's calibration function and show only the drop-count section,
	 * reusing the same field as the photogate drop-count mode.
	 */
	private void updateUI_forDropcounter()
	{
		myView.findViewById(R.id.layout_sensorsetup_photogate_time).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_dropcount).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_velocity).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_analog).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_dropcount).setVisibility(View.VISIBLE);
		
		int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).cal_func_index;
		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
		
		EditText editinput_dropcount = (EditText)myView.findViewById(R.id.editText_photogate_dropcount);
		// The text is set before the watcher below is added, so showing the stored value does not
		// write it back.
		editinput_dropcount.setText( String.format("%.3f", (float)calFunction.FunctionParams[0]) );

		editinput_dropcount = (EditText)myView.findViewById(R.id.editText_photogate_dropcount);
		editinput_dropcount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Adds another watcher to the field; here edits go to range 0's function, with an empty
		// entry giving 1.0, text that does not parse keeping the old value, and values below 0.001
		// raised to 0.001.
		editinput_dropcount.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		    	int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).cal_func_index;
        		CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
				
		    	if( s.length() > 0 )
		        {
		        	try
		        	{
		        		calFunction.FunctionParams[0] = Double.valueOf( s.toString() );
		        	}
		        	catch( NumberFormatException e )
		        	{
		        		return;
		        	}
		        	
		        	if( calFunction.FunctionParams[0] < 0.001 )
		        	{
		        		calFunction.FunctionParams[0] = 0.001;
		        	}
		        }
		        else
		        {
		        	calFunction.FunctionParams[0] = 1.0;
		        }
		    	
            }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
 		    }

		});
	}
	
	/**
	 * Hides all photogate sections and then shows the one for unit 0's selected range: 0 analog, 1
	 * time, 2 drop count, 3 velocity. Any other index leaves every section hidden.
	 */
	private void updateUI_forPhotogate()
	{
		myView.findViewById(R.id.layout_sensorsetup_photogate_time).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_dropcount).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_velocity).setVisibility(View.GONE);
		myView.findViewById(R.id.layout_sensorsetup_photogate_analog).setVisibility(View.GONE);
		
		int rangeindex = mSensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
		if( 0 == rangeindex)
		{
			myView.findViewById(R.id.layout_sensorsetup_photogate_analog).setVisibility(View.VISIBLE);
		}
		else if( 1 == rangeindex)
		{
			myView.findViewById(R.id.layout_sensorsetup_photogate_time).setVisibility(View.VISIBLE);
			final Spinner spinner_slotSize = (Spinner)myView.findViewById(R.id.spinner_fence_slot);
			// Disabled before the saved option is shown, so restoring the selection cannot
			// overwrite the control option; it is enabled again only in fence mode.
			spinner_slotSize.setEnabled(false);
			
			int tcontroloption = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;
			
			final RadioGroup radiogroup_time = (RadioGroup)myView.findViewById( R.id.radiobtngruop_photogate_time );
			// The last decimal digit gives the time mode, and for fence mode (3) the hundreds give
			// the spinner position; 0, 1 and 2 select T1, T2 and T3.
			switch( tcontroloption%10 )
			{
			case 0:
				radiogroup_time.check(R.id.radioButton_photogate_time_T1);
				break;
			case 1:
				radiogroup_time.check(R.id.radioButton_photogate_time_T2);
				break;
			case 2:
				radiogroup_time.check(R.id.radioButton_photogate_time_T3);
				break;
			case 3:
				spinner_slot_selposition = tcontroloption/100;
	    		spinner_slotSize.setSelection(spinner_slot_selposition);
	            
				radiogroup_time.check(R.id.radioButton_photogate_time_fence);
				spinner_slotSize.setEnabled(true);
				break;
			}
			
		}
		else if( 2 == rangeindex)
		{
			myView.findViewById(R.id.layout_sensorsetup_photogate_dropcount).setVisibility(View.VISIBLE);
			
			int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(2).cal_func_index;
			CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
			
			EditText editinput_dropcount = (EditText)myView.findViewById(R.id.editText_photogate_dropcount);
			// Shown with "%f", six decimals, unlike the three-decimal format used for the other
			// fields.
			editinput_dropcount.setText( String.format("%f", (float)calFunction.FunctionParams[0]) );
			
		}
		else if( 3 == rangeindex)
		{
			myView.findViewById(R.id.layout_sensorsetup_photogate_velocity).setVisibility(View.VISIBLE);
			
			int tcontroloption = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
			
			final RadioGroup radiogroup_velocity = (RadioGroup)myView.findViewById( R.id.layout_sensorsetup_photogate_velocity );
			// Only options 0, 1 and 2 check a button; any other value leaves the group as it was.
			switch( tcontroloption )
			{
			case 0:
				radiogroup_velocity.check(R.id.radioButton_photogate_velocity_user);
				break;
			case 1:
				radiogroup_velocity.check(R.id.radioButton_photogate_velocity_pulley);
				break;
			case 2:
				radiogroup_velocity.check(R.id.radioButton_photogate_velocity_length);
				break;
			}
			
			int calibrationIndex = mSensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).cal_func_index;
			CalibrationFunction calFunction = mSensorinfo.CalibrationInfo.calFuncList.get( calibrationIndex );
			
			// Both fields show the same FunctionParams[0], since the user and length modes share
			// range 3's calibration function.
			EditText editinput_velocity = (EditText)myView.findViewById(R.id.editText_photogate_velocity);
			editinput_velocity.setText( String.format("%.3f", (float)calFunction.FunctionParams[0]) );
			EditText editinput_length = (EditText)myView.findViewById(R.id.editText_photogate_velocity_length);
			editinput_length.setText( String.format("%.3f", (float)calFunction.FunctionParams[0]) );
			
			
			
		}
	}
	
	
	@Override
    public void onDestroy() 
    {    
		// The cast runs first, so a host that does not implement the listener makes onDestroy
		// throw before anything is sent.
		SensorSetupDialogListener activity=(SensorSetupDialogListener) getActivity();

		if( mSensorinfo != null && mSensorinfo.isPhotoGateSensor())
        {
        	// For a photogate the final settings are sent once, with no retry, and the result
        	// below is reported whether or not the call succeeds.
        	mMainsdk.SMTSensorControl( mSensorinfo, mSelectChannel);
        	
        	// Range 1 (time) reports SENSORSETUP_OPTION_PHOTOGATE_NUMBER, ranges 2 and 3 report
        	// SENSORSETUP_OPTION_PHOTOGATE_TIME, and range 0 or any other index reports
        	// SENSORSETUP_OPTION_NONE.
        	int rangeindex = mSensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        	if( 1 == rangeindex)
        		activity.SensorSetupDialogResult( SENSORSETUP_OPTION_PHOTOGATE_NUMBER);
        	else if( 2 == rangeindex || 3 == rangeindex)
        		activity.SensorSetupDialogResult( SENSORSETUP_OPTION_PHOTOGATE_TIME);
        	else
        		activity.SensorSetupDialogResult( SENSORSETUP_OPTION_NONE);
        } else
        		activity.SensorSetupDialogResult( SENSORSETUP_OPTION_NONE);

		Log.i("kbm", "onDestroy=");
		
        // Called last, so the listener runs while the fragment still has its activity.
        super.onDestroy();  
    }
	
	
}
