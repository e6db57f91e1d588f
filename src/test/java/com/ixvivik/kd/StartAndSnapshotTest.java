package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;
import com.welsano.WELSANO;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The start (splash, catalogue and manuals, main screen) and the phone's own sensors on the
 * experiment page, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartAndSnapshotTest {
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	@Test
	public void startLoadsTheCatalogueAndManualsThenOpensTheMainScreen() {
		app.start(null);
		assertTrue(app.current() instanceof MainActivity);
		assertNotNull(WELSANO.SMBLSensorInfos);
		assertTrue(new File(AppGlobalVar.DIR_EXT_MANUAL, "report_template/reportblank.htm").isFile());
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_small_msg));
	}

	@Test
	public void phoneSensorsAreDetectedAndTheirValuesShownInBothSnapshots() throws Exception {
		app.start(null);
		app.menu("Phone sensors");
		app.sensor("accelerometer", 0.5f, -9.8f, 1.25f);
		app.sensor("light", 250f);
		app.waitSeconds(3);
		assertEquals("Acceleration\n0.50m/s² -9.80m/s² 1.25m/s² ", text(R.id.textView_snapshot_values_sa));
		assertEquals("Light\n250.0lx", text(R.id.textView_snapshot_values_sb));

		app.sensor("light", 600f);
		app.waitSeconds(1);
		assertEquals("Light\n600.0lx", text(R.id.textView_snapshot_values_sb));

		// A double tap shows the large snapshot, one line per unit.
		app.doubletap("layout_top_snapshot_small");
		app.waitSeconds(1);
		assertEquals("Acceleration (phone)", text(R.id.textView_A_title));
		assertTrue(app.texts().toString().contains("-9.80m/s²(Y)"));

		app.menu("Disconnect");
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_large_msg));
	}

	@Test
	public void aLateAnswerAboutThePreviousInterfaceLeavesThePhoneSensorsConnected() throws Exception {
		app.start(null);
		// The detection timer finds no interface at least once a second; its answer waits on the
		// main looper until the menu choice has switched to the phone sensors.
		Thread.sleep(1500);
		app.menu("Phone sensors");
		app.sensor("light", 320f);
		app.waitSeconds(3);
		assertEquals("Light\n320.0lx", text(R.id.textView_snapshot_values_sb));
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}
}
