/*
 * Custom View that renders an AChartEngine XYChart filling its whole measured size, then
 * optionally overlays a cursor rectangle and an FFT peak circle. Series are swapped into the
 * shared dataset under a lock on that dataset, and repaint forces the chart to redraw and posts
 * invalidate through a Handler. After every draw it releases read locks on both circular data
 * pools.
 */
package com.renvivel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.koreadigital.soundwave.CircularSeriesArray;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class SoundWaveChartDraw extends View {

    private static final int PLOT_ID = 0;
	private static final int CURSOR_ID = 1;

    private XYMultipleSeriesDataset mDataSet;
	private XYChart mChart;

	private ShapeDrawable mDrawableCursor;
	private ShapeDrawable mDrawableFFTPeak;
	private boolean mDrawCursor;
	private boolean mDrawFFTPeak;
	public CircularSeriesArray mPlotDataPool;
	public CircularSeriesArray mCursorDataPool;
	private Handler mHandler;
	private Paint mPaint;
	
	/**
	 * Leaves chart, dataset, pools, handler and paint unset; only the three-argument constructor
	 * initialises them.
	 */
	public SoundWaveChartDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SoundWaveChartDraw(Context context) {
		super(context);
	}

	/**
	 * The Handler binds to the constructing thread's looper, normally the UI thread, which is
	 * where repaint later runs invalidate.
	 */
	public SoundWaveChartDraw(Context context, XYChart chart, XYMultipleSeriesDataset dataSet) {
		super(context);
		mChart = chart;
		mDataSet = dataSet;
		
		mDrawableCursor = new ShapeDrawable(new RectShape());
		mDrawableFFTPeak = new ShapeDrawable(new ArcShape(0, 360));
		mPlotDataPool = new CircularSeriesArray(3, "Amplitude spectrum(dB)");
		mCursorDataPool = new CircularSeriesArray(3, "Amplitude(normalized)");
		mHandler = new Handler();
		mPaint = new Paint();
	}
	
	public void drawRectCursor(int x1, int y1, int x2, int y2, int order) {
 	}
	
	public void drawRectFFTPeak(int x1, int y1, int x2, int y2, int order) {
	}
	
	public void clearAllShapes() {
		mDrawCursor = false;
		mDrawFFTPeak = false;
    	repaint();
	}
	
	/**
	 * Replaces whatever series sits at index type with the new one; a null series is ignored and
	 * the dataset is left unchanged.
	 */
	protected void addXYSeries(int type, XYSeries xySeries) {
		if (xySeries != null) {
	        synchronized (mDataSet) {
	            mDataSet.removeSeries(type);
	            mDataSet.addSeries(type, xySeries);
	        }
	    }
	}
    
    @Override
	protected void onDraw(Canvas canvas) {
		final int width = this.getMeasuredWidth();
		final int height = this.getMeasuredHeight();
		
		// 차트 그린다. 
		mChart.draw(canvas, 0, 0, width, height, mPaint);
		if(mDrawCursor) mDrawableCursor.draw(canvas);
		if(mDrawFFTPeak) mDrawableFFTPeak.draw(canvas);
		// Locks are released only after the chart and overlays have been drawn.
		mPlotDataPool.releaseReadLock();
		mCursorDataPool.releaseReadLock();
		return ; 
    }
    
    /**
     * Can be called from any thread: the update flag is set immediately and invalidate is posted
     * to the Handler's thread.
     */
    public void repaint() {
    	mChart.setUpdateAllways();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
					invalidate();
			}
		});
    	
    }

}
