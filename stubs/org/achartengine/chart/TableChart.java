/*
 * Stand-in for the chart library's TableChart: a small replacement written from the app's callers
 * (ChartViewFragment, ChartToolbars, GraphicalView), not taken from any published library source.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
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
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(mRenderer.isApplyBackgroundColor() ? mRenderer.getBackgroundColor() : Color.WHITE);
			canvas.drawRect(x, y, x + width, y + height, paint);

			ArrayList<Integer> shown = new ArrayList<Integer>();
			mRowCount = 0;
			for (int i = 0; i < mDataset.getSeriesCount(); i++) {
				if (isShown(i)) {
					shown.add(i);
					mRowCount = Math.max(mRowCount, mDataset.getSeriesAt(i).getItemCount());
				}
			}
			XYSeries base = shown.isEmpty() ? null : mDataset.getSeriesAt(shown.get(0));
			int columns = shown.size() + 1;

			// The headers stand upright, read from the bottom, in a band as high as the longest
			// one (at most half the table, the text made smaller beyond).
			String[] headers = new String[columns];
			headers[0] = (mRenderer.getXasixTitle() == null) ? "" : mRenderer.getXasixTitle();
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(size);
			float longest = paint.measureText(headers[0]);
			for (int c = 1; c < columns; c++) {
				headers[c] = getSeriesLabel(mDataset.getSeriesAt(shown.get(c - 1)));
				longest = Math.max(longest, paint.measureText(headers[c]));
			}
			float headerSize = Math.min(size, size * (height / 2f - size) / Math.max(1, longest));
			mTop = y + Math.round(longest * headerSize / size + size);
			mVisibleRows = Math.max(1, (height - (mTop - y)) / mRowHeight);
			mFirstRow = Math.max(0, Math.min(mFirstRow, mRowCount - mVisibleRows));

			// Each column as wide as its widest text in view, all widened or narrowed alike to the
			// table's width; the values shrink with them when they would not fit.
			paint.setTypeface(Typeface.DEFAULT);
			float[] colLeft = new float[columns + 1];
			float total = 0;
			for (int c = 0; c < columns; c++) {
				float need = headerSize * 1.4f;
				for (int r = 0; r < mVisibleRows && mFirstRow + r < mRowCount; r++) {
					String text = getCellText(base, shown, c, mFirstRow + r);
					need = Math.max(need, (text == null) ? 0 : paint.measureText(text));
				}
				colLeft[c + 1] = colLeft[c] + need + size * 0.6f;
				total = colLeft[c + 1];
			}
			for (int c = 0; c <= columns; c++) {
				colLeft[c] = x + colLeft[c] * width / total;
			}
			float textSize = size * Math.min(1, width / total);

			paint.setColor(HEADER_COLOR);
			canvas.drawRect(x, y, x + width, mTop, paint);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(headerSize);
			paint.setTextAlign(Paint.Align.LEFT);
			for (int c = 0; c < columns; c++) {
				if (c > 0) {
					paint.setColor(mRenderer.getSeriesRendererAt(shown.get(c - 1)).getColor());
					canvas.drawRect(colLeft[c] + 2, mTop - 4, colLeft[c + 1] - 2, mTop - 1, paint);
				}
				paint.setColor(TEXT_COLOR);
				float baseX = (colLeft[c] + colLeft[c + 1]) / 2 + headerSize / 3;
				canvas.save();
				canvas.rotate(-90, baseX, mTop - size / 2f);
				canvas.drawText(headers[c], baseX, mTop - size / 2f, paint);
				canvas.restore();
			}
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);

			for (int r = 0; r < mVisibleRows && mFirstRow + r < mRowCount; r++) {
				int index = mFirstRow + r;
				float top = mTop + r * mRowHeight;
				if (index == mMarkedRow) {
					paint.setColor(MARK_COLOR);
					canvas.drawRect(x, top, x + width, top + mRowHeight, paint);
				}
				paint.setColor(TEXT_COLOR);
				float baseLine = top + mRowHeight / 2f + textSize / 3;
				for (int c = 0; c < columns; c++) {
					String text = getCellText(base, shown, c, index);
					if (text != null) {
						canvas.drawText(text, (colLeft[c] + colLeft[c + 1]) / 2, baseLine, paint);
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
				canvas.drawLine(colLeft[c], y, colLeft[c], mTop + lines * mRowHeight, paint);
			}
			if (mRowCount > mVisibleRows) {
				// scroll position on the right edge
				float track = height - (mTop - y);
				float thumb = Math.max(track * mVisibleRows / mRowCount, 10);
				float thumbTop = mTop + (track - thumb) * mFirstRow / (mRowCount - mVisibleRows);
				paint.setColor(0xFF808080);
				canvas.drawRect(x + width - 6, thumbTop, x + width - 2, thumbTop + thumb, paint);
			}
		}
	}

	/** The text of a cell: column 0 the x of the first shown series, then each shown series' y; null past its end. */
	private String getCellText(XYSeries base, ArrayList<Integer> shown, int column, int index) {
		XYSeries series = (column == 0) ? base : mDataset.getSeriesAt(shown.get(column - 1));
		if (series == null || index >= series.getItemCount()) {
			return null;
		}
		return (column == 0) ? getXText(series, index) : XYChart.getLabelY(series.getY(index), series.getYdigit());
	}

	/** The x text of a point when the series has one, else the x value with its decimals. */
	static String getXText(XYSeries series, int index) {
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
