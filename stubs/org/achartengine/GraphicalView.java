/*
 * Stand-in for the chart library's GraphicalView: a small replacement written from the app's
 * callers (ChartViewFragment, ChartToolbars), not taken from any published library source.
 */
package org.achartengine;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.ixvivik.kd.MainActivity;
import com.ixvivik.kd.MeasureSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.TableChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shows one chart with the chart toolbar and acts on touches.
 * <ul>
 * <li>Point mode (the start): a tap on the plot shows the values at that x, a sideways drag moves
 * that readout; a tap on the title or the explanation asks for TITLE_EDIT / EXPLAIN_EDIT; a long
 * press on the plot asks for a new text note (TEXT_NOTI), a tap on a note for its edit
 * (TEXT_NOTI_EDIT). The listener answers with TextNotiAdd or the renderer's setters.</li>
 * <li>Move mode: a drag moves the chart (a table: scrolls its rows). Two fingers zoom in any mode.</li>
 * <li>Selection and delete modes: a drag marks an x range, its check mark confirms it. A
 * selection is then what analyze measures; a delete range removes those points.</li>
 * </ul>
 * Zooming, moving, deleting and the setting dialog end with UPDATE_CHART, so the fragment redraws
 * the chart and its table. Only plot views (not TableChart ones) call the listener.
 */
public class GraphicalView extends View {
	public interface OnChartListener {
		void onChartEventHandler(GraphicalView chart, ViewCommand cmd);
	}

	public enum ViewCommand {
		UPDATE_CHART,
		SHOW_TABLE,
		HIDE_TABLE,
		DELETE_CHART,
		TEXT_NOTI,
		TEXT_NOTI_EDIT,
		TITLE_EDIT,
		EXPLAIN_EDIT
	}

	private static final String TAG = "GraphicalView";
	private static final int TOOLBAR_COLOR = 0xFFDCDCDC;
	private static final int TEXT_COLOR = 0xFF333333;

	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_TOOLBAR = 1;
	private static final int GESTURE_TAP = 2;
	private static final int GESTURE_READOUT = 3;
	private static final int GESTURE_PAN = 4;
	private static final int GESTURE_PINCH = 5;
	private static final int GESTURE_SELECT = 6;
	private static final int GESTURE_CONFIRM = 7;
	private static final int GESTURE_TABLE = 8;
	private static final int GESTURE_DONE = 9;

	public MeasureSetting.ChartType mChartType;
	public FragmentManager mMainFrgMgr;
	/** Text of the note being edited; empty for a new note. */
	public String textnoti_text = "";
	public XYMultipleSeriesRenderer mRenderer;
	/** True while a measurement adds points: the table follows the newest rows. */
	public boolean mIsMeasureRun = false;
	/** True keeps the x span during a measurement and moves it to end at the newest point. */
	public boolean mIsstripchart = false;
	/** The hosting activity, when the view was made in one. */
	public MainActivity mParent;

	private final AbstractChart mChart;
	private final ChartToolbars mToolbars;
	private OnChartListener mListener;
	private final Paint mPaint = new Paint();
	private final Paint mToolbarPaint = new Paint();
	private final Rect mClip = new Rect();
	private final int mTouchSlop;

	private static class TextNote {
		double x;
		double y;
		String text;
		final RectF rect = new RectF();
	}

	private final ArrayList<TextNote> mNotes = new ArrayList<TextNote>();
	/** The note whose edit was asked for, null while a new note is asked for. */
	private TextNote mEditNote;
	private double mNewNoteX;
	private double mNewNoteY;

	private boolean mShowReadout = false;
	private double mReadoutX;

	/** Ends of the marked x range. */
	private double mSelStart;
	private double mSelEnd;
	/** 0: no range, 1: being dragged, 2: waiting for its check mark, 3: confirmed selection. */
	private int mSelState = 0;
	private final RectF mOkRect = new RectF();

	/** Lines of the last analysis and their colours, null when none is shown. */
	private volatile String[] mAnalysis;
	private volatile int[] mAnalysisColors;

	private int mGesture = GESTURE_NONE;
	private float mDownX;
	private float mDownY;
	private float mLastY;
	private boolean mLongPressed;
	private double mSnapXMin;
	private double mSnapXMax;
	private double[] mSnapYMin = new double[0];
	private double[] mSnapYMax = new double[0];
	private float mPinchDx;
	private float mPinchDy;
	private float mFocusX;
	private float mFocusY;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			if (mGesture != GESTURE_TAP || !(mChart instanceof XYChart)) {
				return;
			}
			XYChart chart = (XYChart) mChart;
			if (!chart.getPlotRect().contains((int) mDownX, (int) mDownY)) {
				return;
			}
			mLongPressed = true;
			mEditNote = null;
			mNewNoteX = chart.toRealX(mDownX);
			mNewNoteY = chart.toRealY(mDownY, 0);
			textnoti_text = "";
			fire(ViewCommand.TEXT_NOTI);
		}
	};

	public GraphicalView(Context context, AbstractChart chart, OnChartListener listener) {
		super(context);
		mChart = chart;
		mRenderer = chart.getRenderer();
		mListener = listener;
		if (context instanceof MainActivity) {
			mParent = (MainActivity) context;
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mToolbars = new ChartToolbars(this, chart.getClass().getSimpleName());
		if (!(chart instanceof TableChart)) {
			// The table view under the chart is shown from the start, so its button starts down.
			mToolbars.onToolbarButtonClicked(TOOLBARBUTTON.TBB_TABLE);
		}
		mToolbars.setOnDataListener(new ChartToolbars.OnDataListener() {
			@Override
			public void onClickHandler(TOOLBARBUTTON buttonID, boolean isActive) {
				onToolbarClick(buttonID, isActive);
			}
		});
		mToolbarPaint.setAntiAlias(true);
		mToolbarPaint.setColor(TOOLBAR_COLOR);
	}

	public void setOnChartListener(OnChartListener listener) {
		mListener = listener;
	}

	public XYMultipleSeriesRenderer getRenderOption() {
		return mRenderer;
	}

	/** Redraws; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** Redraws after the ranges, the series or their data changed; an analysis shown is dropped. */
	public void repaint_after_zoom() {
		mAnalysis = null;
		postInvalidate();
	}

	/** Redraws while a measurement adds points. */
	public void repaint_update() {
		if (mChart instanceof TableChart) {
			if (mIsMeasureRun) {
				((TableChart) mChart).scrollToEnd();
			}
		} else if (mIsstripchart && mChart instanceof XYChart) {
			double last = ((XYChart) mChart).getDataXMax();
			double min = mRenderer.getXMin();
			double max = mRenderer.getXMax();
			if (!Double.isNaN(last) && !Double.isNaN(min) && !Double.isNaN(max)) {
				mRenderer.setXRange(last - (max - min), last);
			}
		}
		postInvalidate();
	}

	/**
	 * Fits all ranges to the data again. With notify the listener gets UPDATE_CHART.
	 */
	public void zoomReset(boolean notify) {
		mRenderer.initAxesRange(mRenderer.getScalesCount());
		mAnalysis = null;
		postInvalidate();
		if (notify) {
			fire(ViewCommand.UPDATE_CHART);
		}
	}

	/**
	 * Answer to TEXT_NOTI / TEXT_NOTI_EDIT: adds a note with the text where the long press was, or
	 * gives the edited note the text. An empty text adds nothing or removes the edited note.
	 */
	public void TextNotiAdd(String text) {
		boolean empty = (text == null) || (text.trim().length() == 0);
		synchronized (mNotes) {
			if (mEditNote != null) {
				if (empty) {
					mNotes.remove(mEditNote);
				} else {
					mEditNote.text = text;
				}
				mEditNote = null;
			} else if (!empty) {
				TextNote note = new TextNote();
				note.x = mNewNoteX;
				note.y = mNewNoteY;
				note.text = text;
				mNotes.add(note);
			}
		}
		textnoti_text = empty ? "" : text;
		postInvalidate();
	}

	private void fire(ViewCommand cmd) {
		// A table view is not in the fragment's list of charts, so it never calls the listener.
		if (mListener != null && mChart instanceof XYChart) {
			mListener.onChartEventHandler(this, cmd);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(mClip);
		drawChart(canvas);
		mToolbars.draw(canvas, mClip, getHeight(), mToolbarPaint);
	}

	/** The chart and its marks, left of the toolbar, which ChartToolbars puts 30 px from the right. */
	private void drawChart(Canvas canvas) {
		int width = getWidth() - mToolbars.mToolbarWidth - 40;
		if (width <= 0 || getHeight() <= 0) {
			return;
		}
		mChart.draw(canvas, 0, 0, width, getHeight(), mPaint);
		if (mChart instanceof XYChart) {
			XYChart chart = (XYChart) mChart;
			if (chart.getPlotRect().isEmpty()) {
				return;
			}
			synchronized (chart.getDataset()) {
				drawSelection(canvas, chart);
				drawNotes(canvas, chart);
				if (mShowReadout) {
					drawReadout(canvas, chart);
				}
				drawAnalysis(canvas, chart);
			}
		}
	}

	private void drawSelection(Canvas canvas, XYChart chart) {
		if (mSelState == 0) {
			return;
		}
		Rect plot = chart.getPlotRect();
		boolean delete = (mSelState != 3) && mToolbars.isSelectionEnable() && mToolbars.getSelectionType() == 1;
		float a = Math.max(plot.left, Math.min(chart.toScreenX(mSelStart), plot.right));
		float b = Math.max(plot.left, Math.min(chart.toScreenX(mSelEnd), plot.right));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(delete ? 0x40FF3030 : 0x403080FF);
		canvas.drawRect(Math.min(a, b), plot.top, Math.max(a, b), plot.bottom, mPaint);
		if (mSelState != 2) {
			mOkRect.setEmpty();
			return;
		}
		AChartRes res = AChartRes.getInstance();
		float w = delete ? res.mDeleteOKIconWidth : res.mSelectOKIconWidth;
		float h = delete ? res.mDeleteOKIconHeight : res.mSelectOKIconHeight;
		float right = Math.max(Math.max(a, b), plot.left + w);
		mOkRect.set(right - w, plot.top + 4, right, plot.top + 4 + h);
		mPaint.setColor(delete ? 0xFFD03030 : 0xFF2E9E4A);
		canvas.drawRoundRect(mOkRect, 6, 6, mPaint);
		// a check mark
		Path check = new Path();
		check.moveTo(mOkRect.left + w * 0.25f, mOkRect.top + h * 0.5f);
		check.lineTo(mOkRect.left + w * 0.45f, mOkRect.top + h * 0.75f);
		check.lineTo(mOkRect.left + w * 0.75f, mOkRect.top + h * 0.25f);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(res.mCheckIconSize / 6f);
		mPaint.setColor(Color.WHITE);
		canvas.drawPath(check, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
	}

	private void drawNotes(Canvas canvas, XYChart chart) {
		Rect plot = chart.getPlotRect();
		int size = AChartRes.getInstance().ValuesMemoTextSize;
		float pad = size / 3f;
		mPaint.setTextSize(size);
		mPaint.setTextAlign(Paint.Align.LEFT);
		synchronized (mNotes) {
			for (TextNote note : mNotes) {
				float ax = chart.toScreenX(note.x);
				float ay = chart.toScreenY(note.y, 0);
				if (!plot.contains((int) ax, (int) ay)) {
					note.rect.setEmpty();
					continue;
				}
				String[] lines = note.text.split("\n");
				float w = 0;
				for (String line : lines) {
					w = Math.max(w, mPaint.measureText(line));
				}
				float h = lines.length * size * 1.2f + pad;
				float left = Math.min(ax + 8, plot.right - w - 2 * pad);
				float top = Math.max(ay - 8 - h, plot.top);
				note.rect.set(left, top, left + w + 2 * pad, top + h);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(0xFF808080);
				canvas.drawLine(ax, ay, note.rect.left, note.rect.bottom, mPaint);
				canvas.drawCircle(ax, ay, 4, mPaint);
				mPaint.setColor(0xF0FFFFC8);
				canvas.drawRect(note.rect, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(0xFF808080);
				canvas.drawRect(note.rect, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(TEXT_COLOR);
				for (int i = 0; i < lines.length; i++) {
					canvas.drawText(lines[i], left + pad, top + (i + 1) * size * 1.2f - size * 0.2f, mPaint);
				}
			}
		}
	}

	/** A line at the readout x, a ring at each series' nearest point and a box with the values. */
	private void drawReadout(Canvas canvas, XYChart chart) {
		Rect plot = chart.getPlotRect();
		float px = chart.toScreenX(mReadoutX);
		if (px < plot.left || px > plot.right) {
			return;
		}
		AChartRes res = AChartRes.getInstance();
		XYMultipleSeriesDataset dataset = chart.getDataset();
		ArrayList<String> texts = new ArrayList<String>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		mPaint.setColor(0xFF808080);
		mPaint.setStrokeWidth(2);
		canvas.drawLine(px, plot.top, px, plot.bottom, mPaint);
		int count = Math.min(dataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			int k = chart.isPlotted(i) ? chart.nearestIndex(i, mReadoutX) : -1;
			if (k < 0) {
				continue;
			}
			XYSeries series = dataset.getSeriesAt(i);
			double vx = chart.getPlotXAt(i, k);
			double vy = series.getY(k);
			if (texts.isEmpty()) {
				String title = chart.getXTitle();
				String value = XYChart.getLabelX(vx, chart.getXDigits());
				texts.add((title == null || title.length() == 0) ? value : title + ": " + value);
				colors.add(Color.TRANSPARENT);
			}
			int color = mRenderer.getSeriesRendererAt(i).getColor();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(color);
			canvas.drawCircle(chart.toScreenX(vx), chart.toScreenY(vy, chart.getScaleOf(i)),
					mRenderer.getPointSize() + 4, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			texts.add(series.getLegendTitle() + ": " + XYChart.getLabelY(vy, series.getYdigit()) + " "
					+ series.getYunitdispstring());
			colors.add(color);
		}
		drawTextBox(canvas, plot, px, false, texts, colors, res.mTouchValuesTextSize);
	}

	private void drawAnalysis(Canvas canvas, XYChart chart) {
		String[] lines = mAnalysis;
		int[] colors = mAnalysisColors;
		if (lines == null || colors == null || lines.length != colors.length) {
			return;
		}
		ArrayList<String> texts = new ArrayList<String>();
		ArrayList<Integer> colorList = new ArrayList<Integer>();
		for (int i = 0; i < lines.length; i++) {
			texts.add(lines[i]);
			colorList.add(colors[i]);
		}
		Rect plot = chart.getPlotRect();
		drawTextBox(canvas, plot, plot.left, true, texts, colorList, AChartRes.getInstance().mChartExplanationTextSize);
	}

	/**
	 * A box of text lines next to x at the top or bottom of the plot, as wide as the chart at
	 * most: the text is made smaller when the box would be wider, down to the labels' size, and a
	 * line still too long goes on in the next one. A line with a colour gets a mark of it.
	 */
	private void drawTextBox(Canvas canvas, Rect plot, float x, boolean bottom, ArrayList<String> texts,
			ArrayList<Integer> colors, float size) {
		if (texts.isEmpty()) {
			return;
		}
		float right = getWidth() - mToolbars.mToolbarWidth - 40;
		mPaint.setTextSize(size);
		mPaint.setTextAlign(Paint.Align.LEFT);
		float w = 0;
		for (String t : texts) {
			w = Math.max(w, mPaint.measureText(t));
		}
		if (w + size * 2.2f > right) {
			size = Math.max(size * right / (w + size * 2.2f) * 0.98f, Math.min(size, AChartRes.getInstance().mLabelsTextSize));
			mPaint.setTextSize(size);
		}
		ArrayList<String> lines = new ArrayList<String>();
		ArrayList<Integer> marks = new ArrayList<Integer>();
		for (int i = 0; i < texts.size(); i++) {
			int mark = colors.get(i);
			String line = "";
			for (String word : texts.get(i).split(" ")) {
				if (line.trim().length() > 0 && mPaint.measureText(line + " " + word) > right - size * 2.2f) {
					lines.add(line);
					marks.add(mark);
					mark = Color.TRANSPARENT;
					line = word;
				} else {
					line = line.isEmpty() ? word : line + " " + word;
				}
			}
			lines.add(line);
			marks.add(mark);
		}
		w = 0;
		for (String t : lines) {
			w = Math.max(w, mPaint.measureText(t));
		}
		float pad = size / 3f;
		w += size * 1.5f + 2 * pad;
		float h = lines.size() * size * 1.2f + pad;
		float left = x + pad;
		if (left + w > right) {
			left = Math.max(0, x - pad - w);
		}
		float top = bottom ? plot.bottom - pad - h : plot.top + pad;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xE0FFFFFF);
		canvas.drawRect(left, top, left + w, top + h, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF808080);
		canvas.drawRect(left, top, left + w, top + h, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < lines.size(); i++) {
			float base = top + (i + 1) * size * 1.2f - size * 0.15f;
			if (marks.get(i) != Color.TRANSPARENT) {
				mPaint.setColor(marks.get(i));
				canvas.drawRect(left + pad, base - size * 0.6f, left + pad + size, base - size * 0.1f, mPaint);
			}
			mPaint.setColor(TEXT_COLOR);
			canvas.drawText(lines.get(i), left + pad + size * 1.5f, base, mPaint);
		}
	}

	private void disallowParentScroll() {
		if (mRenderer.isInScroll() && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mGesture = GESTURE_NONE;
		}
		if (mGesture == GESTURE_NONE || mGesture == GESTURE_TOOLBAR) {
			boolean used = mToolbars.onToolbarTouched(event);
			if (action == MotionEvent.ACTION_DOWN && used) {
				mGesture = GESTURE_TOOLBAR;
				disallowParentScroll();
			}
			if (mGesture == GESTURE_TOOLBAR) {
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mLastY = y;
			mLongPressed = false;
			if (mToolbars.isTouchEventByToolbars()) {
				disallowParentScroll();
			}
			if (mChart instanceof TableChart) {
				mGesture = GESTURE_TABLE;
			} else if (mToolbars.isSelectionEnable()) {
				if (mSelState == 2 && mOkRect.contains(x, y)) {
					mGesture = GESTURE_CONFIRM;
				} else {
					mGesture = GESTURE_SELECT;
					mSelState = 1;
					mSelStart = mSelEnd = ((XYChart) mChart).toRealX(x);
					invalidate();
				}
			} else if (mToolbars.GetToolbarButtonState(TOOLBARBUTTON.TBB_MOVE) || mRenderer.isPanEnabled()) {
				mGesture = GESTURE_PAN;
				takeSnapshot();
			} else {
				mGesture = GESTURE_TAP;
				if (mRenderer.isClickEnabled()) {
					postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
				}
			}
			return true;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2 && mChart instanceof XYChart
					&& (mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled())) {
				removeCallbacks(mLongPress);
				if (mGesture == GESTURE_SELECT) {
					mSelState = 0;
				}
				mGesture = GESTURE_PINCH;
				takeSnapshot();
				mPinchDx = Math.abs(event.getX(0) - event.getX(1));
				mPinchDy = Math.abs(event.getY(0) - event.getY(1));
				mFocusX = (event.getX(0) + event.getX(1)) / 2;
				mFocusY = (event.getY(0) + event.getY(1)) / 2;
				disallowParentScroll();
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			onMove(event, x, y);
			return true;

		case MotionEvent.ACTION_POINTER_UP:
			if (mGesture == GESTURE_PINCH) {
				mGesture = GESTURE_DONE;
				fire(ViewCommand.UPDATE_CHART);
			}
			return true;

		case MotionEvent.ACTION_UP:
			removeCallbacks(mLongPress);
			onUp(x, y);
			mGesture = GESTURE_NONE;
			return true;

		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			if (mGesture == GESTURE_PAN || mGesture == GESTURE_PINCH) {
				fire(ViewCommand.UPDATE_CHART);
			} else if (mGesture == GESTURE_SELECT) {
				mSelState = 0;
				invalidate();
			}
			mGesture = GESTURE_NONE;
			return true;

		default:
			return true;
		}
	}

	private void onMove(MotionEvent event, float x, float y) {
		boolean moved = Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop;
		switch (mGesture) {
		case GESTURE_TAP:
			if (moved) {
				removeCallbacks(mLongPress);
				mGesture = GESTURE_DONE;
				// A sideways drag moves the readout; an upward or downward one is the parent's scroll.
				if (mRenderer.isClickEnabled() && Math.abs(x - mDownX) > mTouchSlop) {
					mGesture = GESTURE_READOUT;
					disallowParentScroll();
					showReadoutAt(x);
				}
			}
			break;
		case GESTURE_READOUT:
			showReadoutAt(x);
			break;
		case GESTURE_PAN:
			pan(x - mDownX, y - mDownY);
			break;
		case GESTURE_PINCH:
			if (event.getPointerCount() >= 2) {
				pinch(Math.abs(event.getX(0) - event.getX(1)), Math.abs(event.getY(0) - event.getY(1)));
			}
			break;
		case GESTURE_SELECT:
			mSelEnd = ((XYChart) mChart).toRealX(x);
			invalidate();
			break;
		case GESTURE_TABLE:
			if (mToolbars.GetToolbarButtonState(TOOLBARBUTTON.TBB_MOVE)) {
				TableChart table = (TableChart) mChart;
				int rows = (int) ((mLastY - y) / table.getRowHeight());
				if (rows != 0) {
					table.scrollRows(rows);
					mLastY -= rows * table.getRowHeight();
					invalidate();
				}
			} else if (moved) {
				mGesture = GESTURE_DONE;
			}
			break;
		default:
			break;
		}
	}

	private void onUp(float x, float y) {
		switch (mGesture) {
		case GESTURE_TAP:
			if (!mLongPressed && mRenderer.isClickEnabled()) {
				onTap(x, y);
			}
			break;
		case GESTURE_PAN:
			fire(ViewCommand.UPDATE_CHART);
			break;
		case GESTURE_SELECT:
			XYChart chart = (XYChart) mChart;
			mSelEnd = chart.toRealX(x);
			mSelState = (Math.abs(chart.toScreenX(mSelEnd) - chart.toScreenX(mSelStart)) > mTouchSlop) ? 2 : 0;
			invalidate();
			break;
		case GESTURE_CONFIRM:
			if (mOkRect.contains(x, y)) {
				confirmSelection();
			}
			break;
		case GESTURE_TABLE:
			if (mRenderer.isClickEnabled() && !mToolbars.GetToolbarButtonState(TOOLBARBUTTON.TBB_MOVE)) {
				((TableChart) mChart).markRowAt(y);
				invalidate();
			}
			break;
		default:
			break;
		}
	}

	private void onTap(float x, float y) {
		if (!(mChart instanceof XYChart)) {
			return;
		}
		XYChart chart = (XYChart) mChart;
		if (chart.isTitleHit(x, y)) {
			fire(ViewCommand.TITLE_EDIT);
			return;
		}
		if (chart.isExplanationHit(x, y)) {
			fire(ViewCommand.EXPLAIN_EDIT);
			return;
		}
		synchronized (mNotes) {
			for (TextNote note : mNotes) {
				if (note.rect.contains(x, y)) {
					mEditNote = note;
					textnoti_text = note.text;
					fire(ViewCommand.TEXT_NOTI_EDIT);
					return;
				}
			}
		}
		mAnalysis = null;
		mShowReadout = false;
		if (chart.getPlotRect().contains((int) x, (int) y)) {
			showReadoutAt(x);
		}
		invalidate();
	}

	private void showReadoutAt(float x) {
		XYChart chart = (XYChart) mChart;
		Rect plot = chart.getPlotRect();
		mReadoutX = chart.toRealX(Math.max(plot.left, Math.min(x, plot.right)));
		mShowReadout = true;
		invalidate();
	}

	/** A confirmed selection stays for analyze; a delete range loses its points. */
	private void confirmSelection() {
		XYChart chart = (XYChart) mChart;
		double min = Math.min(mSelStart, mSelEnd);
		double max = Math.max(mSelStart, mSelEnd);
		if (mToolbars.getSelectionType() == 0) {
			mSelState = 3;
			mToolbars.clearState();
			invalidate();
			return;
		}
		int deleted = chart.deleteXRange(min, max);
		Log.i(TAG, "deleted points: " + deleted);
		mSelState = 0;
		mShowReadout = false;
		mToolbars.clearState();
		invalidate();
		fire(ViewCommand.UPDATE_CHART);
	}

	private void takeSnapshot() {
		XYChart chart = (XYChart) mChart;
		mSnapXMin = chart.getXMin();
		mSnapXMax = chart.getXMax();
		int scales = chart.getScalesDrawn();
		mSnapYMin = new double[scales];
		mSnapYMax = new double[scales];
		for (int s = 0; s < scales; s++) {
			mSnapYMin[s] = chart.getYMin(s);
			mSnapYMax[s] = chart.getYMax(s);
		}
	}

	/** Moves all ranges by the drag since the touch went down. */
	private void pan(float dx, float dy) {
		Rect plot = ((XYChart) mChart).getPlotRect();
		if (plot.isEmpty()) {
			return;
		}
		double shiftX = -dx * (mSnapXMax - mSnapXMin) / plot.width();
		mRenderer.setXRange(mSnapXMin + shiftX, mSnapXMax + shiftX);
		for (int s = 0; s < mSnapYMin.length; s++) {
			double shiftY = dy * (mSnapYMax[s] - mSnapYMin[s]) / plot.height();
			mRenderer.setYRange(s, mSnapYMin[s] + shiftY, mSnapYMax[s] + shiftY);
		}
		invalidate();
	}

	/** Zooms about the fingers' middle by how far they moved apart along each axis. */
	private void pinch(float dx, float dy) {
		Rect plot = ((XYChart) mChart).getPlotRect();
		if (plot.isEmpty()) {
			return;
		}
		float minSpread = mTouchSlop * 2;
		if (mRenderer.isZoomXEnabled() && mPinchDx > minSpread) {
			double f = Math.max(dx, 1) / mPinchDx;
			double focus = mSnapXMin + (mFocusX - plot.left) * (mSnapXMax - mSnapXMin) / plot.width();
			mRenderer.setXRange(focus - (focus - mSnapXMin) / f, focus + (mSnapXMax - focus) / f);
		}
		if (mRenderer.isZoomYEnabled() && mPinchDy > minSpread) {
			double f = Math.max(dy, 1) / mPinchDy;
			for (int s = 0; s < mSnapYMin.length; s++) {
				double focus = mSnapYMax[s] - (mFocusY - plot.top) * (mSnapYMax[s] - mSnapYMin[s]) / plot.height();
				mRenderer.setYRange(s, focus - (focus - mSnapYMin[s]) / f, focus + (mSnapYMax[s] - focus) / f);
			}
		}
		invalidate();
	}

	/** Zooms about the middle of the plot: factor below 1 zooms in. */
	private void zoomBy(double factor) {
		takeSnapshot();
		double mid = (mSnapXMin + mSnapXMax) / 2;
		double half = (mSnapXMax - mSnapXMin) * factor / 2;
		if (mRenderer.isZoomXEnabled()) {
			mRenderer.setXRange(mid - half, mid + half);
		}
		if (mRenderer.isZoomYEnabled()) {
			for (int s = 0; s < mSnapYMin.length; s++) {
				mid = (mSnapYMin[s] + mSnapYMax[s]) / 2;
				half = (mSnapYMax[s] - mSnapYMin[s]) * factor / 2;
				mRenderer.setYRange(s, mid - half, mid + half);
			}
		}
		fire(ViewCommand.UPDATE_CHART);
	}

	/** Moves the x range by part of its width: negative to the left. */
	private void scrollBy(double part) {
		takeSnapshot();
		double shift = (mSnapXMax - mSnapXMin) * part;
		mRenderer.setXRange(mSnapXMin + shift, mSnapXMax + shift);
		fire(ViewCommand.UPDATE_CHART);
	}

	private void onToolbarClick(TOOLBARBUTTON button, boolean isActive) {
		boolean plot = mChart instanceof XYChart;
		if (mSelState != 3 && !mToolbars.isSelectionEnable()) {
			// Leaving the selection or delete mode drops a range not confirmed.
			mSelState = 0;
		}
		switch (button) {
		case TBB_POINT:
			mShowReadout = false;
			mAnalysis = null;
			mSelState = 0;
			break;
		case TBB_CAPTURE:
			capture();
			break;
		case TBB_ZOOM_FIT:
			zoomReset(true);
			break;
		case TBB_ZOOM_IN:
			if (plot) {
				zoomBy(0.5);
			}
			break;
		case TBB_ZOOM_OUT:
			if (plot) {
				zoomBy(2);
			}
			break;
		case TBB_SCON_LEFT:
			if (plot) {
				scrollBy(-0.5);
			}
			break;
		case TBB_SCON_RIGHT:
			if (plot) {
				scrollBy(0.5);
			}
			break;
		case TBB_SELECTION:
		case TBB_DELETE:
			// Entering either mode starts a new range.
			if (isActive) {
				mSelState = 0;
			}
			break;
		case TBB_ANALYZE:
			if (plot) {
				analyze((XYChart) mChart);
			}
			break;
		case TBB_GARBAGE:
			fire(ViewCommand.DELETE_CHART);
			break;
		case TBB_TABLE:
			fire(isActive ? ViewCommand.SHOW_TABLE : ViewCommand.HIDE_TABLE);
			break;
		case TBB_SETTING:
			showSettingDialog();
			break;
		default:
			break;
		}
		invalidate();
	}

	/**
	 * Minimum, maximum, mean and least-squares slope of each drawn series over the confirmed
	 * selection, or else over the x range in view.
	 */
	private void analyze(XYChart chart) {
		double min = (mSelState == 3) ? Math.min(mSelStart, mSelEnd) : chart.getXMin();
		double max = (mSelState == 3) ? Math.max(mSelStart, mSelEnd) : chart.getXMax();
		ArrayList<String> lines = new ArrayList<String>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		int xDigits = chart.getXDigits();
		lines.add(chart.getXTitle() + " " + XYChart.getLabelX(min, xDigits) + " ~ " + XYChart.getLabelX(max, xDigits));
		colors.add(Color.TRANSPARENT);
		XYMultipleSeriesDataset dataset = chart.getDataset();
		synchronized (dataset) {
			int count = Math.min(dataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
			for (int i = 0; i < count; i++) {
				if (!chart.isPlotted(i)) {
					continue;
				}
				XYSeries series = dataset.getSeriesAt(i);
				int n = 0;
				double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
				double sx = 0, sy = 0, sxx = 0, sxy = 0;
				int points = chart.getPlotCountAt(i);
				for (int k = 0; k < points; k++) {
					double vx = chart.getPlotXAt(i, k);
					double vy = series.getY(k);
					if (vx < min || vx > max || Double.isNaN(vy)) {
						continue;
					}
					n++;
					low = Math.min(low, vy);
					high = Math.max(high, vy);
					sx += vx;
					sy += vy;
					sxx += vx * vx;
					sxy += vx * vy;
				}
				if (n == 0) {
					continue;
				}
				int d = series.getYdigit();
				double denominator = n * sxx - sx * sx;
				String slope = (denominator != 0) ? XYChart.getLabelY((n * sxy - sx * sy) / denominator, d + 2) : "-";
				lines.add(series.getLegendTitle() + "  min " + XYChart.getLabelY(low, d) + "  max "
						+ XYChart.getLabelY(high, d) + "  avg " + XYChart.getLabelY(sy / n, d) + "  slope " + slope);
				colors.add(mRenderer.getSeriesRendererAt(i).getColor());
			}
		}
		int[] colorArray = new int[colors.size()];
		for (int i = 0; i < colorArray.length; i++) {
			colorArray[i] = colors.get(i);
		}
		mAnalysisColors = colorArray;
		mAnalysis = lines.toArray(new String[0]);
	}

	/** Lets the user choose which series are shown. */
	private void showSettingDialog() {
		final XYMultipleSeriesDataset dataset = mChart.getDataset();
		final int count = Math.min(dataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		if (count == 0) {
			return;
		}
		String[] items = new String[count];
		final boolean[] checked = new boolean[count];
		for (int i = 0; i < count; i++) {
			items[i] = AbstractChart.getSeriesLabel(dataset.getSeriesAt(i));
			SimpleSeriesRenderer r = mRenderer.getSeriesRendererAt(i);
			checked[i] = !(r instanceof XYSeriesRenderer) || ((XYSeriesRenderer) r).IsShow;
		}
		new AlertDialog.Builder(getContext())
				.setTitle(mRenderer.getChartTitle())
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						int n = Math.min(count, Math.min(dataset.getSeriesCount(), mRenderer.getSeriesRendererCount()));
						for (int i = 0; i < n; i++) {
							SimpleSeriesRenderer r = mRenderer.getSeriesRendererAt(i);
							if (r instanceof XYSeriesRenderer) {
								((XYSeriesRenderer) r).IsShow = checked[i];
							}
							dataset.getSeriesAt(i).IsShow = checked[i];
						}
						mShowReadout = false;
						fire(ViewCommand.UPDATE_CHART);
						invalidate();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Saves the chart as a PNG in the app's pictures folder and shows where. */
	private void capture() {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		drawChart(canvas);
		File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getContext().getFilesDir();
		}
		final File file = new File(dir, "chart_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getContext(), file.getPath(), Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "capture failed: " + file, e);
				}
			}
		}).start();
	}
}
