/*
 * Stand-in for the chart library's TableChart: a small replacement written from the app's callers
 * (ChartViewFragment, ChartToolbars, GraphicalView), not taken from any published library source.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.achartengine.AChartRes;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The values of a chart as a table: a header row, then one row per point index with the x of the
 * first shown series and the y of every shown series, each with the series' decimals. Rows
 * scroll; one row can be marked.
 */
public class TableChart extends AbstractChart {
	private static final int HEADER_COLOR = 0xFFE0E0E0;
	private static final int MARK_COLOR = 0xFFFFF0B0;
	private static final int LINE_COLOR = 0xFFB0B0B0;

	private int mFirstRow = 0;
	private int mMarkedRow = -1;
	private int mRowCount = 0;
	private int mVisibleRows = 1;
	private int mRowHeight = 1;
	private int mTop = 0;

	public TableChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		synchronized (mDataset) {
			AChartRes res = AChartRes.getInstance();
			int size = res.mLabelsTextSize;
			mRowHeight = size * 3 / 2;
			mTop = y + mRowHeight;
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(mRenderer.isApplyBackgroundColor() ? mRenderer.getBackgroundColor() : 0xFFFFFFFF);
			canvas.drawRect(x, y, x + width, y + height, paint);

			ArrayList<Integer> shown = new ArrayList<Integer>();
			mRowCount = 0;
			for (int i = 0; i < mDataset.getSeriesCount(); i++) {
				if (isShown(i)) {
					shown.add(i);
					mRowCount = Math.max(mRowCount, mDataset.getSeriesAt(i).getItemCount());
				}
			}
			mVisibleRows = Math.max(1, (height - mRowHeight) / mRowHeight);
			mFirstRow = Math.max(0, Math.min(mFirstRow, mRowCount - mVisibleRows));

			int columns = shown.size() + 1;
			float colWidth = width / (float) columns;
			paint.setTextSize(size);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(HEADER_COLOR);
			canvas.drawRect(x, y, x + width, mTop, paint);
			paint.setColor(TEXT_COLOR);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(fit(mRenderer.getXasixTitle(), colWidth - 4, paint), x + colWidth / 2, y + size, paint);
			for (int c = 0; c < shown.size(); c++) {
				XYSeries series = mDataset.getSeriesAt(shown.get(c));
				paint.setColor(mRenderer.getSeriesRendererAt(shown.get(c)).getColor());
				canvas.drawRect(x + (c + 1) * colWidth + 2, y + mRowHeight - 4, x + (c + 2) * colWidth - 2,
						y + mRowHeight - 1, paint);
				paint.setColor(TEXT_COLOR);
				canvas.drawText(fit(getSeriesLabel(series), colWidth - 4, paint), x + (c + 1.5f) * colWidth,
						y + size, paint);
			}
			paint.setTypeface(Typeface.DEFAULT);

			XYSeries base = shown.isEmpty() ? null : mDataset.getSeriesAt(shown.get(0));
			for (int r = 0; r < mVisibleRows && mFirstRow + r < mRowCount; r++) {
				int index = mFirstRow + r;
				float top = mTop + r * mRowHeight;
				if (index == mMarkedRow) {
					paint.setColor(MARK_COLOR);
					canvas.drawRect(x, top, x + width, top + mRowHeight, paint);
				}
				paint.setColor(TEXT_COLOR);
				float baseLine = top + size;
				if (index < base.getItemCount()) {
					canvas.drawText(fit(getXText(base, index), colWidth - 4, paint), x + colWidth / 2, baseLine, paint);
				}
				for (int c = 0; c < shown.size(); c++) {
					XYSeries series = mDataset.getSeriesAt(shown.get(c));
					if (index < series.getItemCount()) {
						String text = XYChart.getLabelY(series.getY(index), series.getYdigit());
						canvas.drawText(fit(text, colWidth - 4, paint), x + (c + 1.5f) * colWidth, baseLine, paint);
					}
				}
			}

			paint.setColor(LINE_COLOR);
			paint.setStrokeWidth(1);
			int lines = Math.min(mVisibleRows, mRowCount - mFirstRow);
			for (int r = 0; r <= lines; r++) {
				canvas.drawLine(x, mTop + r * mRowHeight, x + width, mTop + r * mRowHeight, paint);
			}
			for (int c = 1; c < columns; c++) {
				canvas.drawLine(x + c * colWidth, y, x + c * colWidth, mTop + lines * mRowHeight, paint);
			}
			if (mRowCount > mVisibleRows) {
				// scroll position on the right edge
				float track = height - mRowHeight;
				float thumb = Math.max(track * mVisibleRows / mRowCount, 10);
				float thumbTop = mTop + (track - thumb) * mFirstRow / (mRowCount - mVisibleRows);
				paint.setColor(0xFF808080);
				canvas.drawRect(x + width - 6, thumbTop, x + width - 2, thumbTop + thumb, paint);
			}
		}
	}

	/** The x text of a point when the series has one, else the x value with its decimals. */
	private static String getXText(XYSeries series, int index) {
		if (series.isXTextvalue && series.mXvalueText[index] != null) {
			return series.mXvalueText[index];
		}
		return XYChart.getLabelX(series.getX(index), series.getXdigit() % 10);
	}

	public int getRowHeight() {
		return mRowHeight;
	}

	/** Moves the first visible row by rows (negative: up); the next draw keeps it in bounds. */
	public void scrollRows(int rows) {
		mFirstRow = Math.max(0, mFirstRow + rows);
	}

	public void scrollToTop() {
		mFirstRow = 0;
	}

	/** Shows the last rows, as points are added during a measurement. */
	public void scrollToEnd() {
		mFirstRow = Integer.MAX_VALUE;
	}

	/** Marks the row at screen y, or unmarks it when it was marked. */
	public void markRowAt(float y) {
		if (y < mTop) {
			return;
		}
		int index = mFirstRow + (int) ((y - mTop) / mRowHeight);
		if (index < mRowCount) {
			mMarkedRow = (index == mMarkedRow) ? -1 : index;
		}
	}
}
