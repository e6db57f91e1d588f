/*
 * Builds one shared set of pixel sizes for chart text, bottom-toolbar icons and touch-feedback
 * text backgrounds by converting fixed dp values through the display metrics of the Context first
 * passed to setInstance. setInstance must run before getInstance, which returns null until then;
 * later setInstance calls keep the first instance, so all sizes stay those computed from the first
 * Context's metrics. The constructor reads the Resources first, then checks whether the screen is
 * extra-large to choose a 1 or 2 multiplier for some sizes, then converts each value with the int
 * dpToPixel overload.
 */
package org.achartengine;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Point definition class.
 * Static class has definition of variable getInstance().
 * If you use in SurfaceView class, please setInstance(this) in another class first.
 */
public class AChartRes {

	/** Static variable */
	private static AChartRes mAChartRes;
	public final Resources mResources;

	/** Constant definition of value */

	// --- Chart Display ---
	
	/** Values Memo TextSize */
	public final int ValuesMemoTextSize;
	
	/** AxisTitleTextSize */
	public final int mAxisTitleTextSize;

	/** LabelsTextSize */
	public final int mLabelsTextSize;

	/** mTouchValuesTextSize */
	public final int mTouchValuesTextSize;

	/** LegendTextSize */
	public final int mLegendTextSize;

	/** ChartTitleTextSize */
	public final int mChartTitleTextSize;

	/** mChartExplanationTextSize */
	public final int mChartExplanationTextSize;
	
	/** mChartValuesTextSize */
	public final int mChartValuesTextSize;
	
	// --- Bottom Toolbar ---
	
	/** GarbageIconWidth */
	public final int mGarbageIconWidth;

	/** GarbageIconHeight */
	public final int mGarbageIconHeight;

	/** SelectOKIconWidth */
	public final int mSelectOKIconWidth;

	/** SelectOKIconHeight */
	public final int mSelectOKIconHeight;

	/** DeleteOKIconWidth */
	public final int mDeleteOKIconWidth;

	/** DeleteOKIconHeight */
	public final int mDeleteOKIconHeight;

	/** CheckIconSize */
	public final int mCheckIconSize;

	/** DeleteIconBackgroundSize */
	public final int mDeleteIconBackgroundSize;

	/** DeleteIconMargin */
	public final int mDeleteIconMargin;

	/** ToolbarVerticalMargin */
	public final int mToolbarVerticalMargin;
	
	/** ToolbarHorizontalMargin */
	public final int mToolbarHorizontalMargin;
	
	/** mToolbarIconWidth */
	public final int mToolbarIconWidth;

	/** mToolbarIconHeight */
	public final int mToolbarIconHeight;
	
	// --- Touch Feedback  ---
	
	/** OFFSET_TEXT_BG_TOP */
	public final int OFFSET_TEXT_BG_TOP;
	/** OFFSET_TEXT_BG_LEFT */
	public final int OFFSET_TEXT_BG_LEFT;
	/** OFFSET_TEXT_BG_RIGHT */
	public final int OFFSET_TEXT_BG_RIGHT;
	/** OFFSET_TEXT_BG_BOTTOM */
	public final int OFFSET_TEXT_BG_BOTTOM;
	/** OFFSET_TEXT_BG_TOP_2 */
	public final int OFFSET_TEXT_BG_TOP_2;
	/** OFFSET_TEXT_BG_LEFT_2 */
	public final int OFFSET_TEXT_BG_LEFT_2;
	/** OFFSET_TEXT_BG_RIGHT_2 */
	public final int OFFSET_TEXT_BG_RIGHT_2;
	/** OFFSET_TEXT_BG_BOTTOM_2 */
	public final int OFFSET_TEXT_BG_BOTTOM_2;

	/**
	 * Constructor.
	 */
	private AChartRes(Context context) {
		
		// Must be assigned first, because isLargeScreen and every dpToPixel call below read
		// mResources through getResources or directly; moving it later would make those calls fail
		// on a null field.
		mResources = context.getResources();
		
		// TODO:xxxhdpi対応検討が必要
		int density = 1;
		// Only sizes written with density scale on extra-large screens, so the garbage icon is 30
		// dp normally and 60 dp there, while mCheckIconSize uses density+1 and becomes 20 dp or 30
		// dp.
		if(isLargeScreen()) density *= 2; 

        // --- Chart Display ---
		
		// ValuesMemoTextSize
        ValuesMemoTextSize = dpToPixel(10*density);

		// AxisTitleTextSize
		mAxisTitleTextSize = dpToPixel(30);

		// LabelsTextSize
		mLabelsTextSize = dpToPixel(15);

		// mTouchValuesTextSize
		mTouchValuesTextSize = dpToPixel(25);

		// LegendTextSize
		mLegendTextSize = dpToPixel(20);

		// ChartTitleTextSize
		mChartTitleTextSize = dpToPixel(30);

		// mChartExplanationTextSize
		mChartExplanationTextSize = dpToPixel(15);
		
		// mChartValuesTextSize
		mChartValuesTextSize = dpToPixel(12);

		// --- Bottom Toolbar ---
		
		// GarbageIconWidth
		mGarbageIconWidth = dpToPixel(30*density);

		// GarbageIconHeight
		mGarbageIconHeight = dpToPixel(30*density);

		// SelectOKIconWidth
		mSelectOKIconWidth = dpToPixel(35);

		// SelectOKIconHeight
		mSelectOKIconHeight = dpToPixel(26);

		// DeleteOKIconWidth
		mDeleteOKIconWidth = dpToPixel(35);

		// DeleteOKIconHeight
		mDeleteOKIconHeight = dpToPixel(26);

		// CheckIconSize
		mCheckIconSize = dpToPixel(10*(density+1));

		// DeleteIconBackgroundSize
		mDeleteIconBackgroundSize = dpToPixel(30*density);

		// DeleteIconMargin
		mDeleteIconMargin = dpToPixel(density);

		// ToolbarVerticalMargin
		mToolbarVerticalMargin = dpToPixel(31*density);
		
		// ToolbarHorizontalMargin
		mToolbarHorizontalMargin = dpToPixel(36*density);
		
		// mToolbarIconWidth
		mToolbarIconWidth = dpToPixel(30*density);

		// mToolbarIconHeight
		mToolbarIconHeight = dpToPixel(30*density);
		
		// --- Touch Feedback ---
		
		OFFSET_TEXT_BG_TOP  = dpToPixel(20);
		// Zero needs no conversion, since 0 dp is 0 px at any density.
		OFFSET_TEXT_BG_LEFT = 0;
		OFFSET_TEXT_BG_RIGHT = dpToPixel(185);
		OFFSET_TEXT_BG_BOTTOM = dpToPixel(30);
		
		// Second background offset set, with a narrower right edge (155 dp against 185 dp) and a
		// smaller bottom offset (10 dp against 30 dp) than the first set.
		OFFSET_TEXT_BG_TOP_2  = dpToPixel(20);
		OFFSET_TEXT_BG_LEFT_2 = 0;
		OFFSET_TEXT_BG_RIGHT_2 = dpToPixel(155);
		OFFSET_TEXT_BG_BOTTOM_2 = dpToPixel(10);
	}

	/**
	 * getInstance().
	 */
	public static AChartRes getInstance() {
		// Returns null until setInstance has been called at least once.
		return mAChartRes;
	}

	/**
	 * setInstance(Context).
	 */
	public static void setInstance(Context context) {
		// Only the first call creates the instance; any later Context is ignored.
		if (mAChartRes == null) {
			mAChartRes = new AChartRes(context);
		}
	}

	/**
	 * getResources()
	 */
	public Resources getResources() {
		return mResources;
	}

	/**
	 * dpToPixel(float dp)
	 */
	public float dpToPixel(float dp) {
		// Keeps fractional pixels, so at a display density of 1.5 an argument of 15.0f gives
		// 22.5f.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				mResources.getDisplayMetrics());
	}

	/**
	 * dpToPixel(int dp)
	 */
	public int dpToPixel(int dp) {
		// Integer literal arguments pick this overload, and the cast truncates toward zero, so at
		// a display density of 1.5 an argument of 15 gives 22.5 and returns 22.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				mResources.getDisplayMetrics());
	}

	/**
	 * isLargeScreen()
	 */
	public boolean isLargeScreen() {
		// Masks out the size class bits of screenLayout, so only the size class decides the
		// result.
		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			// Only the extra-large class counts; a large screen still takes the default branch and
			// returns false.
			return true;
		default:
			return false;
		}
	}

	/**
	 * getDensity()
	 */
	public int getDensity() {
		// Maps densityDpi to a small index in which the TV density gets 3, placed between high (2)
		// and extra-high (4).
		int bitmapResource = 0;
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			bitmapResource = 0;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			bitmapResource = 1;
			break;
		case DisplayMetrics.DENSITY_TV:
			bitmapResource = 3;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			bitmapResource = 2;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			bitmapResource = 4;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			bitmapResource = 5;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			bitmapResource = 6;
			break;
		default:
			// Any densityDpi without its own case, such as DisplayMetrics.DENSITY_280 or
			// DENSITY_420, falls here and gets 0, the same index as low density.
			bitmapResource = 0;
			break;
		}
		return bitmapResource;
	}
}
