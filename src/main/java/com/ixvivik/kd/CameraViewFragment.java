/*
 * Runs a camera preview in a fragment and overlays two sensor readout buttons and a timestamp on
 * it. For each preview frame, while auto-detect is on, it alternates between two chroma tests on
 * the frame, finds the largest matching pixel block and moves panel A or panel B there. With
 * auto-detect off, the user drags the panels instead. update_snapshotvalue sets the panel text
 * from outside, and it is ignored between the shutter press and save or cancel. Pausing tears the
 * preview down, so a camera button must be pressed again after resuming.
 */
package com.ixvivik.kd;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.koreadigital.common.ArrayUtil;
import com.main.kdtesla.R;
import com.ixvivik.kd.camera.CameraPreview;
import com.ixvivik.kd.camera.ResizableCameraPreview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraViewFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * ARGB text colours indexed directly by the chnum passed to update_snapshotvalue, so valid
     * channel numbers are 0 to 4.
     */
    private final static int[] CHART_LINE_COLORS = {
            0xff1084dd,
            0xfffe3df3,
            0xffffd200,
            0xff68f20b,
            0xffff0000 // RED
    };

    /**
     * First block label: mask cells hold 0 or 1 before labelling, so labels start at 10 to stay
     * apart from both. The same value seeds chnum_old.
     */
    private static final int BLOCK_INDEX_START = 10;

    /**
     * Predicate over one chroma pair, each value centred to the range -128 to 127.
     */
    private interface UVDetectCondition { boolean cond(int u, int v); }

    private static final UVDetectCondition DETECT_UV1 = new UVDetectCondition() {
        @Override
        public boolean cond(int u, int v) {
            return u > -5 && v > 30;
        }
    };

    /**
     * Its u range cannot overlap DETECT_UV1's (u < -30 versus u > -5), so no pixel passes both and
     * the two panels track separate regions.
     */
    private static final UVDetectCondition DETECT_UV2 = new UVDetectCondition() {
        @Override
        public boolean cond(int u, int v) {
            return u < -30 && v > 30;
        }
    };

    /**
     * Builds a half-resolution match mask from the interleaved chroma plane, labels connected
     * matching cells in one pass, and returns the first scanned cell of the block with the most
     * cells. That cell is rotated to screen orientation and normalised by the mask size. If
     * nothing matches, the best cell stays at (0, 0) and is rotated like any other.
     */
    private static PointF decodeYUV420SP_detect_uv(UVDetectCondition pred, byte[] yuv420sp, int width, int height, CameraPreview preview) {
        final int frameSize = width * height;
        int mask_rows = height / 2;
        int mask_cols = width / 2;

        // The array is sized to the full frame, though only mask_rows * mask_cols cells (a quarter
        // of it) are written, in the same row-major order later read as r * mask_cols + c.
        int[] mask = new int[frameSize];

        // The chroma plane starts after width * height luma bytes, and each chroma row is width
        // bytes of pairs. For a 640x480 frame, row j starts at 307200 + 640 * j, and the mask is
        // 240 x 320.
        for (int j = 0, yp = 0, uvIdx = frameSize; j < mask_rows; j++, uvIdx = frameSize + j * width) {
            for (int i = 0; i < mask_cols; i++) {
                int u = (0xff & yuv420sp[uvIdx++]) - 128;
                int v = (0xff & yuv420sp[uvIdx++]) - 128;

                // The pair's second byte goes in as the predicate's first argument. In NV21 data,
                // Android's default preview format, the first byte is V, so the predicate gets (U,
                // V).
                if(pred.cond(v, u)) {
                    mask[yp++] = 1;
                } else {
                    mask[yp++] = 0;
                }
            }
        }

        // Sized so labels capped at 999 still index inside the table.
        int [] hist_table = new int[1000];
        ArrayUtil.fill(hist_table, 0);

        // use block partition algorithms
        int gr = BLOCK_INDEX_START;
        // Border cells are skipped, so every 3x3 neighbourhood read below stays inside the mask.
        for(int r=1; r<mask_rows-1; r++) {
            for (int c = 1; c < mask_cols - 1; c++) {
                int index = r * mask_cols + c;
                if(mask[index] == 1) {
                    // finding block
                    int find_gr = -1;
                    // Scans the 3x3 neighbourhood row by row and takes the first label of 10 or
                    // more. Only cells already visited can carry a label, so blocks that meet
                    // further down keep separate labels and are counted separately.
                    for(int tr, tc, n=-1; n<=1; n++) {
                        for(int m=-1; m<=1; m++) {
                            tr = r+n;
                            tc = c+m;
                            int mask_index = tr*mask_cols + tc;
                            find_gr = mask_index;
                            // neighbour already labelled: join its block
                            if (BLOCK_INDEX_START <= mask[mask_index]) {
                                mask[index] = mask[mask_index];
                                // Pushing both counters past 1 ends both loops right after the
                                // first labelled neighbour is found.
                                n = 100;
                                m = 100;
                                find_gr = -1;
                            }
                        }
                    }

                    // With no labelled neighbour, find_gr still holds the last scanned index (r+1,
                    // c+1), which is always positive, so the cell starts a new block.
                    if(find_gr > 0) {
                        mask[index] = gr;
                        gr++;
                        // When labels run out, every later new block shares label 999 and their
                        // counts add together.
                        if(gr > 999)
                            gr = 999;
                    }
                }
                // histogram table
                int table_index = mask[index];
                // Counts every interior cell under its final label, because a cell is never
                // relabelled after it is visited.
                hist_table[table_index] += 1;
            }
        }

        // Clears the counts of unmatched (0) and unlabelled (1) cells so that only real blocks can
        // win.
        hist_table[0] = 0;
        hist_table[1] = 0;
        // finding intensive point
        int max_val = 0;
        int max_r = 0, max_c = 0;
        for(int c, r=1; r<mask_rows-1; r++) {
            for(c=1; c<mask_cols-1; c++) {
                int index = r*mask_cols + c;
                int val = hist_table[mask[index]];
                // A strict comparison keeps the first cell, in row-major order, of the largest
                // block.
                if(max_val < val) {
                    max_val = val;
                    max_r = r;
                    max_c = c;
                }
            }
        }

        float rotated_x, rotated_y;
        // Maps mask coordinates to screen coordinates from the camera orientation and angle.
        // Example: orientation 90, angle 270, best cell c=100, r=60 in a 320x240 mask gives x=220,
        // y=180, returned as (0.6875, 0.75).
        if(preview.camera_orientation == 90) {
            if(preview.camera_angle == 270) {
                rotated_x = mask_cols - max_c;
                rotated_y = mask_rows - max_r;
            }
            else if(preview.camera_angle == 90) {
                rotated_x = max_c;
                rotated_y = max_r;
            }
            else if(preview.camera_angle == 180) {
                rotated_x = max_r;
                rotated_y = mask_cols - max_c;
            }
            else {
                rotated_x = mask_rows - max_r;
                rotated_y = max_c;
            }
        }
        else {
            if(preview.camera_angle == 180) {
                rotated_x = mask_cols - max_c;
                rotated_y = mask_rows - max_r;
            }
            else if(preview.camera_angle == 0) {
                rotated_x = max_c;
                rotated_y = max_r;
            }
            else if(preview.camera_angle == 90) {
                rotated_x = max_r;
                rotated_y = mask_cols-max_c;
            }
            else {
                rotated_x = mask_rows - max_r;
                rotated_y = max_c;
            }
        }

        if(rotated_x < 0) rotated_x = 0;
        if(rotated_y < 0) rotated_y = 0;

        // Divides by the mask size to give fractions of the image, which updatePos scales back
        // into view pixels.
        return new PointF(rotated_x / mask_cols, rotated_y / mask_rows);
    }

    private ArrayAdapter<String> mAdapter;
    private Button mBtnSave,  mBtnCancel;
    private Button mBtnTakePicture;
    private Button mButtonCameraRear, mButtonCameraFront;
    /**
     * Camera facing constant from Camera.CameraInfo, set by whichever camera button was pressed.
     */
    private int mCameraId = 0;
    private RelativeLayout mMainLayout;


    // sensor infomation display panel
    public static class SensorInfoDisplayPanel {
        /**
         * The first argument is rendered small and underlined above the second in bold.
         * Html.fromHtml turns the markup into styled button text.
         */
        private static final String FORMATED_TEXT = "<font color=#ffffff><u><small>%s</small></u></font><br/><b>%s</b>";

        public Button mButton;
        public String mText;
        public Point mPos = new Point();
        public PointF mNormalizedPos = new PointF();
        public int mTextColor = 0xffffffff;
        public float mTextSize = 40;
        public PointF mDragStartPos = new PointF();

        /**
         * mButton must already be assigned, which onCreateView does.
         */
        public void setValue(String type, String value, int color) {
            mText = String.format(FORMATED_TEXT, type, value);
            mTextColor = color;
            mButton.setTextColor(mTextColor);
            mButton.setText(Html.fromHtml(mText));
            mButton.setTextSize(mTextSize);
        }

        /**
         * Scales the normalised point by the preview image size and the preview's scale factor.
         * Example: x=0.5, width 640, scale 1.5 puts the button at x=480.
         */
        public void updatePos(int imageWidth, int imageHeight, float scalefactor) {
            int displayed_x = (int)(mNormalizedPos.x * imageWidth * scalefactor);
            int displayed_y = (int)(mNormalizedPos.y * imageHeight * scalefactor);
            mPos.x = displayed_x;
            mPos.y = displayed_y;

            // The preview is added at child index 0, so bringing the button forward keeps it drawn
            // above the preview.
            mButton.getParent().bringChildToFront(mButton);
            mButton.setX(mPos.x);
            mButton.setY(mPos.y);
        }
    }

    /**
     * Panel A follows DETECT_UV1 on odd frames and panel B follows DETECT_UV2 on even frames.
     */
    private SensorInfoDisplayPanel mPanelA = new SensorInfoDisplayPanel();
    private SensorInfoDisplayPanel mPanelB = new SensorInfoDisplayPanel();

    private ResizableCameraPreview mPreview;
    /**
     * Its parity picks which detector and panel the next frame updates. It is reset to 0 per
     * preview, so panel B goes first.
     */
    private int mPreviewCount = 0;
    /**
     * Starts above any valid chnum, so the first update_snapshotvalue call always goes to panel A.
     */
    private int chnum_old = BLOCK_INDEX_START;
    /**
     * -1 means no picture size has been chosen yet. onItemSelected uses it to tell the spinner's
     * first automatic selection from a user choice.
     */
    private int picture_size_position = -1;
    private boolean mAutoDetect = true;
    private boolean mIsTimestamp = true;
    private Button mButtonTimestamp = null;
    private View myView = null;
    
    private boolean isRunCamerapreview =false;
    /**
     * True from the shutter press until save or cancel. While it is set, update_snapshotvalue
     * changes nothing, so the panel text stays frozen for the captured picture.
     */
    private boolean take_picture_ready = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.camerapreview, container, false);
        Spinner SpinnerSize = (Spinner) myView.findViewById(R.id.spinner_size);

        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);

        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerSize.setAdapter(mAdapter);
        SpinnerSize.setOnItemSelectedListener(this);
        // Stays disabled until createCameraPreview fills it, because its handler dereferences
        // mPreview.
        SpinnerSize.setEnabled(false);

        // Spinner textsize
        {
            Spinner SpinnerTextsize= (Spinner) myView.findViewById(R.id.spinner_textsize);

            ArrayAdapter<String> textSizeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);

            textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerTextsize.setAdapter(textSizeAdapter);
            SpinnerTextsize.setOnItemSelectedListener(this);
            textSizeAdapter.add("Font: 20");
            textSizeAdapter.add("Font: 30");
            textSizeAdapter.add("Font: 40");
            textSizeAdapter.add("Font: 50");
            textSizeAdapter.add("Font: 60");
            // Position p maps to a size of (p + 2) * 10 in onItemSelected, so entry 1 gives 30.
            SpinnerTextsize.setSelection(1);
        }

        CheckBox timestamp = (CheckBox)myView.findViewById(R.id.checkBox_timestamp);
        timestamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mIsTimestamp = checked;

            }
        });
        timestamp.setChecked(mIsTimestamp);

        // Only attached while auto-detect is off. It moves the touched panel's button by the
        // finger's offset from the grab point recorded on the down event.
        final View.OnTouchListener buttonDragListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                SensorInfoDisplayPanel panel;
                if(view.getId() == R.id.button_sensor_info_B) {
                    panel = mPanelB;
                } else {
                    panel = mPanelA;
                }

                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        panel.mDragStartPos.x = motionEvent.getX();
                        panel.mDragStartPos.y = motionEvent.getY();

                        // Disallow Intercept Touch Event
                        panel.mButton.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the button, which moves with the
                        // finger, so the delta is measured against the same grab point each time.
                        float deltaX = motionEvent.getX() - panel.mDragStartPos.x;
                        float deltaY = motionEvent.getY() - panel.mDragStartPos.y;
                        panel.mButton.setX(panel.mButton.getX() + deltaX);
                        panel.mButton.setY(panel.mButton.getY() + deltaY);
                        break;
                }

                // Returning false leaves the event to the button. A clickable button accepts the
                // down event, so move events still reach this listener.
                return false;
            }
        };

        mPanelA.mButton = (Button) myView.findViewById(R.id.button_sensor_info_A);
        mPanelB.mButton = (Button) myView.findViewById(R.id.button_sensor_info_B);

        final CheckBox auto_detect = (CheckBox)myView.findViewById(R.id.checkBox_auto_detect);
        auto_detect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mAutoDetect = checked;

                // With auto-detect on, positions come from each frame, so the drag listeners are
                // removed to keep touches from fighting the detector.
                if(checked) {
                    mPanelA.mButton.setOnTouchListener(null);
                    mPanelB.mButton.setOnTouchListener(null);
                }
                else {
                    mPanelA.mButton.setOnTouchListener(buttonDragListener);
                    mPanelB.mButton.setOnTouchListener(buttonDragListener);
                }
            }
        });

        // The listener runs only if this actually changes the box's state.
        auto_detect.setChecked(mAutoDetect);

        // save button
        mBtnSave = (Button) myView.findViewById(R.id.button_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the flag lets update_snapshotvalue change panel text again. Cancel does
                // the same.
                take_picture_ready= false;
                mPreview.takepicture_save();
            }
        });
        // Save and cancel start disabled and are handed to the preview in createCameraPreview.
        mBtnSave.setEnabled(false);

        // cancel button
        mBtnCancel = (Button) myView.findViewById(R.id.button_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                take_picture_ready= false;
                mPreview.takepicture_cancel();
            }
        });
        mBtnCancel.setEnabled(false);

        // take picture button
        mBtnTakePicture = (Button) myView.findViewById(R.id.button_takepicture);
        mBtnTakePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPreview.takepicture();
                // The flag is set after the call, so panel text stops changing once the picture
                // has been requested.
                take_picture_ready= true;
            }
        });
        mBtnTakePicture.setEnabled(false);

        // create preview button1
        mButtonCameraRear = (Button) myView.findViewById(R.id.button_camera1);
        mButtonCameraRear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(checkCameraPermission()){
                	// Marking the preview as running lets deleteCameraPreview tear it down later.
                	// Hiding both buttons prevents a second preview from being created.
                	isRunCamerapreview =true; 
                	mButtonCameraRear.setVisibility(View.GONE);
                	mButtonCameraFront.setVisibility(View.GONE);
                    mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    createCameraPreview(picture_size_position);
                }
                else  {
                    // Without permission the button stays visible, so the user can press it again
                    // once permission is granted. Request code 100 is the one used by both camera
                    // buttons.
                    if (!AppGlobalVar.isChromium())
                    {
                        // request camera permission
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
                    }
                    else
                        Toast.makeText(getActivity(),  getString(R.string.camera_cannot_preview_on_chromebook), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // create preview button2
        mButtonCameraFront = (Button) myView.findViewById(R.id.button_camera2);
        mButtonCameraFront.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(checkCameraPermission()){
                	isRunCamerapreview =true;
                	mButtonCameraRear.setVisibility(View.GONE);
                	mButtonCameraFront.setVisibility(View.GONE);
                    mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    createCameraPreview(picture_size_position);
                }
                else {
                    if (!AppGlobalVar.isChromium())
                    {
                        // request camera permission
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
                    }
                    else
                        Toast.makeText(getActivity(),  getString(R.string.camera_cannot_preview_on_chromebook), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mMainLayout = (RelativeLayout) myView.findViewById(R.id.layout_camera);
        Log.i("kbm", "CameraviewFragment onCreateView ");
        
        return myView;
    }
    
    private boolean checkCameraPermission()
    {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
    	// create preview button display
    	mButtonCameraRear.setVisibility(View.VISIBLE); 
    	mButtonCameraFront.setVisibility(View.VISIBLE);
    	
        Log.i("kbm", "CameraviewFragment onResume=");
        super.onResume();
    }

    @Override
    public void onPause() {
        // Releases the camera whenever the fragment leaves the foreground.
        deleteCameraPreview();
        Log.i("kbm", "CameraviewFragment onPause =");
        super.onPause();
    }
	
	@Override
	public void onDestroy() {
		if (mPreview == null) {
			mPreview = null;
		}
        
        Log.i("kbm", "CameraviewFragment onDestroy " );
		super.onDestroy();
	}
	
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.w("CameraPreviewTestActivity", "onItemSelected invoked");
        Log.w("CameraPreviewTestActivity", "position: " + position);
        Log.w("CameraPreviewTestActivity", "parent.getId(): " + parent.getId());

        switch (parent.getId()) {

            case R.id.spinner_size:
                // The first event after the adapter is filled arrives while picture_size_position
                // is -1. It is redirected to the preview's current size, and the follow-up event
                // records that size. Example: the preview uses index 3, and the spinner reports 0,
                // then 3, which stores 3.
                if (mPreview.picturesize_pos != position) {
                    Log.i("kbm", "onItemSelected spinnerSize.position = " + mPreview.picturesize_pos + "position=" + position + "picture_size_position=" + picture_size_position);
                    if (picture_size_position == -1) {
                        parent.setSelection(mPreview.picturesize_pos);
                        break;
                    } else {
                        // A real change rebuilds the preview at the chosen size.
                        // deleteCameraPreview resets the running flag and the size, so both are
                        // set again here and below.
                        deleteCameraPreview();
                        createCameraPreview(position);
                        isRunCamerapreview = true;
                    }
                }
                picture_size_position = position;
                break;

            case R.id.spinner_textsize:
            {
                // Maps entries 0 to 4 onto sizes 20 to 60. The new size shows when the next frame
                // or setValue applies it.
                float textsize = (position + 2) * 10;
                mPanelA.mTextSize = textsize;
                mPanelB.mTextSize = textsize;
            }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void update_snapshotvalue(int chnum, String btntxt, String caption, String zpos) {
    	if(take_picture_ready)
    		return;
    	
    	if(myView == null)
    		return;
    	
        // A chnum no higher than the previous one goes to panel A, and a higher one goes to panel
        // B. Example: the sequence 0, 1, 0 updates A, then B, then A. chnum must index
        // CHART_LINE_COLORS.
        if(chnum_old >= chnum) {
            mPanelA.setValue(btntxt,caption, CHART_LINE_COLORS[chnum]);
        } else {
            mPanelB.setValue(btntxt,caption, CHART_LINE_COLORS[chnum]);
        }
        chnum_old = chnum;
    }

    private void createCameraPreview(int picture_size_position) {
        Log.i("kbm", "createCameraPreview ");

        // The shutter is usable only once a preview exists.
        mBtnTakePicture.setEnabled(true);

        mPreviewCount = 0;

        // create camera preview
        mPreview = new ResizableCameraPreview(getActivity(), mMainLayout, mCameraId, CameraPreview.LayoutMode.FitToParent, false, mBtnSave, mBtnCancel, picture_size_position);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Inserted at child index 0 so that it sits behind the buttons already in the layout.
        mMainLayout.addView(mPreview, 0, previewLayoutParams);

        mAdapter.clear();

        Spinner SpinnerSize = (Spinner)myView.findViewById(R.id.spinner_size);
        List<Camera.Size> sizeList = mPreview.getSupportedPictureSizes();
        // Spinner positions follow the order of the supported size list.
        for(Camera.Size size : sizeList) {
            mAdapter.add(size.width + " x " + size.height);
        }
        SpinnerSize.setEnabled(true);

        // detect the sensor positions in each preview frame
        mPreview.setPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {

                // Each frame updates only one panel, so each panel moves every second frame. The
                // preview size is read from the camera on each frame.
                if(mAutoDetect) {
                    Camera.Parameters params = camera.getParameters();
                    int width = params.getPreviewSize().width;
                    int height = params.getPreviewSize().height;

                    if ((mPreviewCount & 1) != 0) {
                        PointF pos = decodeYUV420SP_detect_uv(DETECT_UV1, data, width, height, mPreview);
                        mPanelA.mNormalizedPos = pos;

                        mPanelA.updatePos(width, height, mPreview.scalefactor);
                        mPreview.setText1(mPanelA.mButton, mPanelA.mText, mPanelA.mNormalizedPos.x, mPanelA.mNormalizedPos.y, mPanelA.mTextColor, mPanelA.mTextSize);

                    } else {
                        PointF pos = decodeYUV420SP_detect_uv(DETECT_UV2, data, width, height, mPreview);
                        mPanelB.mNormalizedPos = pos;

                        mPanelB.updatePos(width, height, mPreview.scalefactor);
                        mPreview.setText2(mPanelB.mButton, mPanelB.mText, mPanelB.mNormalizedPos.x, mPanelB.mNormalizedPos.y, mPanelB.mTextColor, mPanelB.mTextSize);
                    }
                    mPreviewCount++;
                }

                // Runs on every frame, even with auto-detect off, so the timestamp keeps ticking.
                update_timestamp();
            }
        });
    }

    private void update_timestamp() {
        // Replaces the timestamp button on each call, so only the newest one stays in the layout.
        if(mIsTimestamp) {
            if(mButtonTimestamp != null)
                mMainLayout.removeView(mButtonTimestamp);

            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textViewLayoutParams.rightMargin = mPreview.timestamp_left_margin;
            textViewLayoutParams.topMargin = 0;

            // Formats year.month.day-hour:minute:second with a 24-hour clock.
            String currentDateTimeString = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss", Locale.KOREA).format(new Date());

            mButtonTimestamp = new Button(getActivity());
            mButtonTimestamp.setTextColor(0xffffffff);
            mButtonTimestamp.setText(currentDateTimeString);
            mButtonTimestamp.setTextSize(20);
            mMainLayout.addView(mButtonTimestamp, textViewLayoutParams);

            // Passes the new timestamp button to the preview on each frame.
            mPreview.setTimestamp(mButtonTimestamp);
        } else {
            // The field keeps the removed button, and removing it again is harmless.
            if(mButtonTimestamp != null) {
                mMainLayout.removeView(mButtonTimestamp);
            }
            mPreview.setTimestamp(null);
        }
    }

    private void deleteCameraPreview() {
        // This does nothing when no preview is running. Resetting picture_size_position makes the
        // next preview start from its default size. The size spinner waits for the next preview.
        if(isRunCamerapreview) {      	
            picture_size_position = -1;
            // The size spinner is disabled before mPreview is cleared, so no selection can reach
            // onItemSelected with a null preview.
            myView.findViewById(R.id.spinner_size).setEnabled(false);
            // Stopped before removal, so the camera is released before its view leaves the layout.
            mPreview.stop();
            mMainLayout.removeView(mPreview);
            mPreview = null;
            isRunCamerapreview =false;
        }
    }
    
    
}
