package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ixvivik.kd.camera.CameraPreview;
import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera page driven as a user would, with the host's cameras: the preview with the sensor
 * values at the detected markers, taking and saving a picture, then the page's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppDriver.HostCamera.class)
public class CameraPageTest {
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	@Test
	public void previewShowsTheSensorValuesAtTheMarkersAndATimestamp() throws Exception {
		openRearCamera();
		assertEquals("frame 640x480 to camera 0, on MainActivity", app.frame("gray", 0.25f, 0.5f, 0.625f, 0.25f));
		app.frame("gray", 0.25f, 0.5f, 0.625f, 0.25f); // frames alternate: marker 2 moves panel B, then marker 1 panel A
		Button a = button(R.id.button_sensor_info_A);
		assertEquals("Acceleration\n0.50m/s² -9.80m/s² 1.25m/s² ", a.getText().toString());
		assertEquals(0xff1084dd, a.getCurrentTextColor());
		assertAt(a, 0.25f, 0.5f);
		assertAt(button(R.id.button_sensor_info_B), 0.625f, 0.25f);
		assertTrue(timestampShown());

		app.tap("checkBox_timestamp");
		app.frame("gray");
		assertFalse(timestampShown());
	}

	@Test
	public void aPictureTakenIsSavedWithTheOverlayOrCancelled() throws Exception {
		openRearCamera();
		app.frame("gray", 0.25f, 0.5f, 0.625f, 0.25f);
		app.frame("gray", 0.25f, 0.5f, 0.625f, 0.25f);
		List<String> before = pictures();

		app.tap("Take picture");
		assertTrue(button(R.id.button_cancel).isEnabled());
		app.tap("Cancel");
		assertEquals(before, pictures());
		assertFalse(button(R.id.button_save).isEnabled());

		app.frame("gray", 0.25f, 0.5f, 0.625f, 0.25f); // the preview runs again
		app.tap("Take picture");
		app.tap("Save");
		List<String> after = pictures();
		after.removeAll(before);
		assertEquals(1, after.size());
		byte[] jpeg = Files.readAllBytes(new File(AppGlobalVar.DIR_EXT_PICTURE, after.get(0)).toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(800, picture.getWidth());
		assertEquals(600, picture.getHeight());
		assertNear(Color.GRAY, picture.getPixel(20, 20));
		// panel A's value in channel 0's colour where the panel stands, the white timestamp at the bottom right
		assertTrue(count(picture, 0xff1084dd, 200, 300, 800, 450) > 200);
		assertTrue(count(picture, Color.WHITE, 500, 540, 800, 600) > 100);
		assertFalse(button(R.id.button_save).isEnabled());
	}

	@Test
	public void theLargestMarkerBlockOfEachColourPlacesItsPanel() throws Exception {
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.DKGRAY);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		paint.setColor(Color.MAGENTA);
		canvas.drawRect(40, 40, 60, 60, paint);
		canvas.drawRect(100, 300, 160, 340, paint); // the larger magenta block: marker 1
		paint.setColor(Color.BLUE); // neither marker
		canvas.drawRect(400, 20, 600, 200, paint);
		paint.setColor(0xffff6000); // orange: marker 2
		canvas.drawRect(480, 360, 520, 400, paint);
		File file = File.createTempFile("markers", ".png");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		openRearCamera();
		app.frame(file.getPath());
		app.frame(file.getPath());
		assertAt(button(R.id.button_sensor_info_A), 50 / 320f, 150 / 240f);
		assertAt(button(R.id.button_sensor_info_B), 240 / 320f, 180 / 240f);
	}

	@Test
	public void thePictureSizeIsTheLargestUntilChosenAndThePreviewFollowsItsShape() throws Exception {
		// The host keeps one parameter set per camera, so these sizes are the ones the app sees.
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters();
		params.set("picture-size-values", "800x600,1280x720,320x240");
		params.set("preview-size-values", "320x240,640x360,640x480,480x360");
		camera.release();

		openRearCamera();
		Spinner sizes = (Spinner) app.current().findViewById(R.id.spinner_size);
		assertEquals("1280 x 720", sizes.getSelectedItem());
		assertEquals(1280, params.getPictureSize().width);
		assertEquals("frame 640x360 to camera 0, on MainActivity", app.frame("gray"));

		app.item("800 x 600");
		assertEquals(800, params.getPictureSize().width);
		assertEquals("frame 640x480 to camera 0, on MainActivity", app.frame("gray"));

		// Leaving the app pauses it, which ends the preview: the sizes wait for the next one.
		app.away();
		assertFalse(sizes.isEnabled());
		app.tap("Rear camera");
		assertTrue(sizes.isEnabled());
	}

	/** The app as joined: the phone's accelerometer connected, the camera page turned on and opened, the rear camera's preview. */
	private void openRearCamera() throws Exception {
		app.start(null);
		app.menu("Phone sensors");
		app.sensor("accelerometer", 0.5f, -9.8f, 1.25f);
		app.menu("Settings");
		// The settings outlive a test here (one process for all), so the box may be on already.
		if (!((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.check_show_camera)).isChecked()) {
			app.tap("check_show_camera");
		}
		app.tap("OK");
		app.menu("Camera");
		app.tap("Rear camera"); // asks for the camera; the user allows
		app.tap("Rear camera");
		// the phone's sensors are found on the app's own thread; the snapshot then fills the panels
		for (int i = 0; i < 50 && button(R.id.button_sensor_info_A).getText().length() == 0; i++) {
			app.waitSeconds(0.1);
		}
	}

	private Button button(int id) {
		return (Button) app.current().findViewById(id);
	}

	/** The panel stands at the marker's place in the frame, scaled as the preview shows the frame. */
	private void assertAt(View panel, float x, float y) {
		CameraPreview preview = (CameraPreview) ((android.view.ViewGroup) app.current().findViewById(R.id.layout_camera)).getChildAt(0);
		assertEquals((int) (x * 640 * preview.scalefactor), panel.getX(), 0);
		assertEquals((int) (y * 480 * preview.scalefactor), panel.getY(), 0);
	}

	private boolean timestampShown() {
		return app.texts().stream().anyMatch(line -> line.trim().matches("\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
	}

	private static List<String> pictures() {
		String[] names = AppGlobalVar.DIR_EXT_PICTURE.list();
		return names == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(Arrays.asList(names));
	}

	private static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), distance(expected, actual) < 24);
	}

	private static int count(Bitmap picture, int color, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				n += distance(color, picture.getPixel(x, y)) < 40 ? 1 : 0;
			}
		}
		return n;
	}

	private static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
	}
}
