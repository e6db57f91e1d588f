package com.ixvivik.kd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Sharing an experiment over loopback between two copies of the app: this one is the slave, driven
 * here; the master is a second copy started by the start command (StartApp) in its own JVM with a
 * script, and what it prints is read back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareExperimentTest {
	private static final String MASTER_START = "start\nmenu Share experiment\ntap Master\ntap Create server\nwait 120 Server created\n"
			+ "wait 120 /127.0.0.1 Connected to the server\nprint\n";
	private static final String LISTED = "/127.0.0.1  #text1";

	private final AppDriver app = new AppDriver();
	private Process master;
	private Thread masterReader;
	private final StringBuffer masterOutput = new StringBuffer();

	@After
	public void close() {
		if (master != null) {
			master.destroyForcibly();
		}
		app.close();
	}

	@Test
	public void slaveJoinsIsListedByTheMasterAndLeaves() throws Exception {
		startMaster(MASTER_START + "wait 120 /127.0.0.1 Connection to the server ended\nprint\n");
		join();
		awaitMaster(LISTED);
		app.waitSeconds(1);
		assertEquals(app.current().getString(R.string.experiment_Sharing), text(R.id.textView_snapshot_small_msg));

		app.tap("Disconnect");
		assertEquals(0, MainActivity.main_master_slave_check);
		String left = awaitMasterEnd();
		assertFalse(left, left.contains(LISTED));
	}

	@Test
	public void chartAndSettingsReachTheSlaveAndClosingResetsBoth() throws Exception {
		startMaster(MASTER_START + "back\ntap + Add chart\nitem XY chart\nmenu Measurement settings\ntap editText_sampling_rate\ntype 50\n"
				+ "tap OK\nmenu Share experiment\ntap Close server\nprint\n");
		join();
		for (int i = 0; i < 1200 && MainActivity.main_master_slave_check == 2; i++) {
			app.waitSeconds(0.1);
		}
		assertEquals(1, xyCharts(app.current().findViewById(R.id.chartviewfrag_layout_chart_area)));
		// The master's close: the slave's socket closed, its dialog ready to connect again.
		assertEquals(0, MainActivity.main_master_slave_check);
		assertTrue(MainActivity.main_client_socket.isClosed());
		assertTrue(app.texts().contains("  Connection to the server ended.  #check_tv"));
		assertTrue(app.tap("Disconnect").contains("is disabled"));
		String closed = awaitMasterEnd();
		assertTrue(closed, closed.contains("The server was shut down.") && !closed.contains(LISTED));
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_small_msg));
		app.menu("Measurement settings");
		assertTrue(app.texts().contains("  edit \"50\"  #editText_sampling_rate"));
	}

	@Test
	public void aServerWhosePortIsTakenSaysSoAndTheAppGoesOn() throws Exception {
		List<Throwable> crashes = new ArrayList<>(); // on Android, what a thread leaves uncaught ends the app
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try (ServerSocket taken = new ServerSocket(9999)) {
			app.start(null);
			app.menu("Share experiment");
			app.tap("Master");
			app.tap("Create server");
			app.waitSeconds(5, "server create error");
			app.waitSeconds(1);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(new ArrayList<>(), crashes);
	}

	@Test
	public void joinAndLeaveTextsFromASlave() {
		List<String[]> messages = MainActivity.parseShareText("create:/192.168.0.7close:/192.168.0.7");
		assertEquals(2, messages.size());
		assertArrayEquals(new String[] { "create", "/192.168.0.7" }, messages.get(0));
		assertArrayEquals(new String[] { "close", "/192.168.0.7" }, messages.get(1));
		assertEquals(Arrays.asList(), MainActivity.parseShareText("hello"));
	}

	/** This copy joins the master as a slave, by the last number of the address. */
	private void join() throws Exception {
		awaitMaster("\"Server created\" shows");
		app.menu("Share experiment");
		app.tap("Slave");
		app.type("1");
		app.tap("Connect");
		app.waitSeconds(30, "Connected to the server");
	}

	/** Starts the master (the start command in a second JVM with this test's class path, its web host on a free port), then this copy. */
	private void startMaster(String script) throws Exception {
		File file = File.createTempFile("master", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), script);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xmx2g",
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"-Dscript=" + file, "-Dhost.port=" + port, "-cp", System.getProperty("java.class.path")));
		// The pom's settings for the app, with the web host's port moved.
		String site = ":" + System.getProperty("host.port") + "/";
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("kdtesla.")) {
				command.add(1, "-D" + name + "=" + System.getProperty(name).replace(site, ":" + port + "/"));
			}
		}
		command.addAll(Arrays.asList("org.junit.runner.JUnitCore", "com.ixvivik.kd.host.StartApp"));
		master = new ProcessBuilder(command).redirectErrorStream(true).start();
		masterReader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(master.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					masterOutput.append(line).append('\n');
				}
			} catch (Exception e) {
				masterOutput.append(e).append('\n');
			}
		});
		masterReader.setDaemon(true);
		masterReader.start();
		app.start(null);
	}

	/** Lets this copy run until the master has printed a text (at most 300 s: the master's start is slow). */
	private void awaitMaster(String text) throws Exception {
		for (int i = 0; i < 3000 && masterOutput.indexOf(text) < 0 && master.isAlive(); i++) {
			app.waitSeconds(0.1);
		}
		assertTrue(masterOutput.toString(), masterOutput.indexOf(text) >= 0);
	}

	/** Waits for the master's script to end and returns what its last step printed. */
	private String awaitMasterEnd() throws Exception {
		assertTrue(master.waitFor(120, TimeUnit.SECONDS));
		masterReader.join(10000);
		String output = masterOutput.toString();
		assertEquals(output, 0, master.exitValue());
		return output.substring(output.lastIndexOf("> print"));
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	private static int xyCharts(View view) {
		int count = view instanceof GraphicalView && ((GraphicalView) view).mChartType == MeasureSetting.ChartType.LINE_XY ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			count += xyCharts(((ViewGroup) view).getChildAt(i));
		}
		return count;
	}
}
