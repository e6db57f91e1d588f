package com.ixvivik.kd.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.main.kdtesla.R;

/**
 * Asks, before a measurement run, where its data goes on the charts. The host activity must
 * implement MeasureRunSetupDialogListener; a cancel reports null.
 */
public class MeasureRunSetupDialog extends DialogFragment {
	/**
	 * NEW_CHART: refill the blank charts or add a new one. OVERWRITE: add the new series to the
	 * current chart. CONTINUE: go on measuring into the current activity and chart.
	 */
	public enum MeasureChartSet {
		NEW_CHART,
		OVERWRITE,
		CONTINUE,
	}

	public interface MeasureRunSetupDialogListener {
		void MeasureRunSetupDialogResult(MeasureChartSet chartSet);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] items = {
				getString(R.string.measure_run_new_chart),
				getString(R.string.measure_run_overwrite),
				getString(R.string.measure_run_continue),
		};
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.measure_run_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDialogClose(MeasureChartSet.values()[which]);
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onDialogClose(null);
	}

	private void onDialogClose(MeasureChartSet chartSet) {
		((MeasureRunSetupDialogListener) getActivity()).MeasureRunSetupDialogResult(chartSet);
	}
}
