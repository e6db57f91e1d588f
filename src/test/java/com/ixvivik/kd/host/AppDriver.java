package com.ixvivik.kd.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.*;
import android.hardware.*;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.internal.policy.DecorView;
import com.welsano.SMBLTCPDevice;
import com.welsano.WirelessDevice;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SENSOR_ID_CODE;

import host.StandInInterfaceDevice;
import host.StandInWirelessSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/**
 * Plays the host's and the user's part for the app under Robolectric (PAUSED looper mode): starts the
 * launcher activity, runs the main looper and the AsyncTasks to rest, answers permission requests as a
 * user who allows them, follows the activities the app starts and takes the user's steps on the current
 * activity and the dialogs and popups it shows. A step returns a short result, or throws when the
 * screen does not allow it. It also hosts the phone's devices: its sensors, and a back and a front camera
 * (the camera needs HostCamera among the run's shadows) whose preview frames the frame step gives.
 */
public class AppDriver {
	static final String START_ACTIVITY = "com.ixvivik.kd.IntroActivity";
	static final List<String> SENSOR_NAMES = Arrays.asList("accelerometer", "light", "gyroscope");
	private static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE };
	private static final long STEP_MS = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	/** AsyncTasks queue here; idle() runs them on a background thread. */
	private final PausedExecutorService background = new PausedExecutorService();
	private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final ShadowSensorManager sensors = Shadow.extract(sensorManager);
	private final float[][] sensorValues = new float[SENSOR_TYPES.length][];
	/** The task's activities, top first: the top one is resumed, the others are stopped. */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/** startActivityForResult requests waiting for an answer (pick): the activity and its request. */
	private final List<Object[]> requests = new ArrayList<>();
	/** The app's activities started for a result, and the activity and request their result goes back to. */
	private final Map<Activity, Object[]> callers = new HashMap<>();
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	private volatile Throwable threadFailure;
	private int toastsSeen;
	/** SurfaceViews whose surface exists: created once laid out in a shown window, destroyed when they leave it. */
	private final Set<SurfaceView> surfaces = new HashSet<>();
	/** Stand-in interface devices attached (attach), the last one first: device steps go to it. */
	private final Deque<StandInInterfaceDevice> attached = new ArrayDeque<>();
	/** The attached Bluetooth devices a discovery finds, and the bond state the host last told the app. */
	private final List<BluetoothDevice> discoverable = new ArrayList<>();
	private final Map<BluetoothDevice, Integer> toldBond = new LinkedHashMap<>();
	private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
	/** Attached wireless sensors by address, and the radio they answer on. */
	private final Map<String, StandInWirelessSensor> wireless = new LinkedHashMap<>();
	private final WirelessRadio wirelessRadio = new WirelessRadio();

	public AppDriver() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		for (int i = 0; i < SENSOR_TYPES.length; i++) {
			Sensor sensor = ShadowSensor.newInstance(SENSOR_TYPES[i]);
			((ShadowSensor) Shadow.extract(sensor)).setName("Phone " + SENSOR_NAMES.get(i));
			sensors.addSensor(sensor);
		}
		for (int id = 0; id < 2; id++) { // camera 0 looks back, 1 front; orientation 0 on the portrait screen
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 0;
			ShadowCamera.addCameraInfo(id, info);
		}
		HostCamera.OPEN.clear();
		// The phone's Wi-Fi address is this machine's loopback address: two copies of the app share on 127.0.0.1.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		((ShadowWifiInfo) Shadow.extract(wifi)).setInetAddress(InetAddress.getLoopbackAddress());
		((ShadowWifiManager) Shadow.extract(app.getSystemService(Context.WIFI_SERVICE))).setConnectionInfo(wifi);
		// An uncaught failure on one of the app's own threads (a java.util.Timer, say) fails the next step.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (threadFailure == null) threadFailure = e;
		});
	}

	/** Starts the app from its launcher intent, or with ACTION_VIEW on a file when one is given. */
	public String start(String file) {
		if (current() != null) {
			throw new IllegalStateException("the app runs already");
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Intent intent = file == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		intent.setComponent(launch != null ? launch.getComponent() : new ComponentName(app, START_ACTIVITY));
		launch(appActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), intent);
		idle();
		return "on " + screen();
	}

	public Activity current() {
		return activities.isEmpty() ? null : activities.peek().get();
	}

	/** Runs the app to rest: queued AsyncTasks, the main looper's due tasks, activities started and finished. */
	public void idle() {
		for (int round = 0; round < 1000; round++) {
			int ran = background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			boolean hostActed = playBluetoothRadio() | answerUsbPermissions();
			if (threadFailure != null) {
				Throwable e = threadFailure;
				threadFailure = null;
				throw new IllegalStateException("an app thread failed: " + e, e);
			}
			boolean surfaced = updateSurfaces();
			// Posts from the app's own threads after this point wait for the next step.
			if (ran == 0 && !surfaced && !hostActed && !followStarted() && !closeFinished() && !background.hasQueuedTasks()) {
				return;
			}
		}
		throw new IllegalStateException("the app does not come to rest");
	}

	/** Lets app time pass in steps of 100 ms: the main looper's clock, real time for the app's threads, sensors. */
	public String waitSeconds(double seconds) throws InterruptedException {
		return waitSeconds(seconds, null);
	}

	/**
	 * As waitSeconds, but only until a text shows on screen (in a view, as print shows it): for what
	 * another copy of the app does. Fails when the text has not shown within the seconds.
	 */
	public String waitSeconds(double seconds, String text) throws InterruptedException {
		for (long step = Math.round(seconds * 1000 / STEP_MS); step > 0; step--) {
			if (text != null && shows(text)) {
				return "\"" + text + "\" shows, on " + screen();
			}
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			feedSensors(-1);
			idle();
		}
		if (text != null && !shows(text)) {
			throw new IllegalStateException("\"" + text + "\" did not show within " + seconds + " s");
		}
		return "on " + screen();
	}

	/** Taps a view found by id name or text: the nearest clickable view takes it, or the list holding the row. */
	public String tap(String target) {
		View view = find(target);
		if (!view.isEnabled()) {
			return describe(view) + " is disabled: nothing happens";
		}
		if (view.isFocusableInTouchMode()) {
			view.requestFocus();
		}
		boolean handled = false;
		for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			ViewParent parent = at.getParent();
			if (parent instanceof AbsSpinner || at.isClickable()) {
				handled = (parent instanceof AbsSpinner ? (View) parent : at).performClick();
				break;
			}
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int pos = list.getPositionForView(at);
				handled = list.performItemClick(at, pos, list.getItemIdAtPosition(pos));
				break;
			}
		}
		idle();
		return "tapped " + describe(view) + (handled ? "" : " (nothing took it)") + ", on " + screen();
	}

	/** Two quick taps on a view, as a finger gives them, so a gesture detector sees a double tap. */
	public String doubletap(String target) {
		View view = find(target);
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		idle();
		return "double-tapped " + describe(view) + ", on " + screen();
	}

	/**
	 * Touches a view at points given as fractions of its size (0 0 its top left, 1 1 its bottom right), as a
	 * finger does: "tap" a short touch, "press" one held past the long-press time, "drag" from the first point
	 * to the second, "pinch" two fingers about the point spreading apart by the factor (below 1 they close).
	 */
	public String touch(String kind, String target, float... at) {
		View view = find(target);
		float w = view.getWidth(), h = view.getHeight();
		// As on a screen, the finger meets the view as it was drawn (a chart places its toolbar when drawn).
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, (int) w), Math.max(1, (int) h), Bitmap.Config.ARGB_8888)));
		long down = SystemClock.uptimeMillis();
		switch (kind) {
		case "tap":
		case "press":
			touchEvent(view, down, MotionEvent.ACTION_DOWN, at[0] * w, at[1] * h);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(kind.equals("tap") ? 50 : ViewConfiguration.getLongPressTimeout() + 100));
			touchEvent(view, down, MotionEvent.ACTION_UP, at[0] * w, at[1] * h);
			break;
		case "drag":
			for (int i = 0; i <= 10; i++) {
				touchEvent(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
						(at[0] + (at[2] - at[0]) * i / 10) * w, (at[1] + (at[3] - at[1]) * i / 10) * h);
			}
			touchEvent(view, down, MotionEvent.ACTION_UP, at[2] * w, at[3] * h);
			break;
		case "pinch":
			float dx = 0.1f * w, dy = 0.1f * h;
			touchEvent(view, down, MotionEvent.ACTION_DOWN, at[0] * w - dx, at[1] * h - dy);
			for (int i = 0; i <= 10; i++) {
				float spread = 1 + (at[2] - 1) * i / 10;
				touchEvent(view, down, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE,
						at[0] * w - dx * spread, at[1] * h - dy * spread, at[0] * w + dx * spread, at[1] * h + dy * spread);
			}
			touchEvent(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					at[0] * w - dx * at[2], at[1] * h - dy * at[2], at[0] * w + dx * at[2], at[1] * h + dy * at[2]);
			touchEvent(view, down, MotionEvent.ACTION_UP, at[0] * w - dx * at[2], at[1] * h - dy * at[2]);
			break;
		default:
			throw new IllegalArgumentException("no touch \"" + kind + "\"");
		}
		idle();
		return kind + " on " + describe(view) + " at " + Arrays.toString(at) + ", on " + screen();
	}

	/** One touch event of the fingers at x y (view coordinates), then 16 ms of app time. */
	private static void touchEvent(View view, long down, int action, float... xy) {
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, fingers, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Replaces the text of the focused edit field, or of the only one, in the top window that has any. */
	public String type(String text) {
		for (View root : reachable()) {
			List<EditText> fields = new ArrayList<>();
			for (View view : views(root, true)) {
				if (view instanceof EditText && view.isEnabled()) {
					fields.add((EditText) view);
				}
			}
			EditText field = fields.contains(root.findFocus()) ? (EditText) root.findFocus() : fields.size() == 1 ? fields.get(0) : null;
			if (field == null && fields.size() > 1) {
				throw new IllegalStateException(fields.size() + " edit fields and none focused: tap one first");
			} else if (field != null) {
				field.setText(text);
				field.setSelection(field.length());
				idle();
				return "typed into " + describe(field);
			}
		}
		throw new IllegalStateException("no edit field on screen");
	}

	/** Chooses an item of the current activity's options menu by its title. */
	public String menu(String title) {
		Activity activity = requireCurrent();
		Window window = activity.getWindow();
		// As opening the menu does: the window creates the panel's menu once and prepares it each time it opens.
		Object panel = ReflectionHelpers.callInstanceMethod(window, "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		ReflectionHelpers.setField(panel, "isPrepared", false);
		ReflectionHelpers.callInstanceMethod(window, "preparePanel",
				ClassParameter.from(panel.getClass(), panel), ClassParameter.from(KeyEvent.class, null));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		List<String> titles = new ArrayList<>();
		MenuItem item = menu == null ? null : findItem(menu, title, titles);
		if (item == null) {
			throw new IllegalArgumentException("no menu item \"" + title + "\"; the menu holds " + titles);
		} else if (!item.isEnabled()) {
			return "menu item \"" + title + "\" is disabled: nothing happens";
		} else if (item.getItemId() != 0 && menu.findItem(item.getItemId()) == item) {
			menu.performIdentifierAction(item.getItemId(), 0);
		} else {
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		idle();
		return "chose menu \"" + title + "\", on " + screen();
	}

	/** Chooses an item by its text in a list on screen: a list dialog, a popup, a spinner or a list. */
	public String item(String text) {
		for (View root : reachable()) {
			for (View view : views(root, true)) {
				Adapter adapter = view instanceof AdapterView ? ((AdapterView<?>) view).getAdapter() : null;
				for (int pos = 0; adapter != null && pos < adapter.getCount(); pos++) {
					List<String> labels = new ArrayList<>(Collections.singletonList(String.valueOf(adapter.getItem(pos)).trim()));
					for (View part : views(adapter.getView(pos, null, (ViewGroup) view), false)) {
						labels.add(label(part));
					}
					if (!labels.contains(text)) {
						continue;
					}
					AdapterView<?> list = (AdapterView<?>) view;
					if (list instanceof AbsSpinner) {
						list.setSelection(pos);
					} else {
						list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, adapter.getItemId(pos));
					}
					idle();
					return "chose \"" + text + "\" in " + describe(list) + ", on " + screen();
				}
			}
		}
		throw new IllegalArgumentException("no list item \"" + text + "\" on screen");
	}

	/** The back key: closes the top dialog or popup, else goes to the activity. */
	public String back() {
		List<View> roots = reachable();
		Object owner = roots.isEmpty() ? requireCurrent() : windowCallback(roots.get(0));
		if (owner instanceof Dialog) {
			((Dialog) owner).onBackPressed();
		} else if (owner instanceof Activity) {
			((Activity) owner).onBackPressed();
		} else { // a popup window's root view belongs to its PopupWindow
			ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(roots.get(0), "this$0"), "dismiss");
		}
		idle();
		return current() == null ? "the app closed" : "on " + screen();
	}

	/** The user goes to another app and comes back: the top activity is paused and stopped, then started and resumed. */
	public String away() {
		activities.peek().pause().stop().restart().resume();
		idle();
		return "on " + screen();
	}

	/** The system re-creates the top activity from its saved state, as after its process was ended in the background. */
	public String recreate() {
		activities.peek().recreate();
		idle();
		return "on " + screen();
	}

	/** Follows the link with this text in a page shown on screen, as a tap on it does. */
	public String link(String text) {
		for (View root : reachable()) {
			for (View view : views(root, true)) {
				String url = view instanceof WebView ? page((WebView) view).linkUrl(text) : null;
				if (url != null) {
					page((WebView) view).follow(url);
					idle();
					return "followed \"" + text + "\" (" + url + "), on " + screen();
				}
			}
		}
		throw new IllegalArgumentException("no link \"" + text + "\" in a page on screen");
	}

	/** Answers the current activity's last pending startActivityForResult request with a file, or "cancel". */
	public String pick(String path) {
		Activity activity = requireCurrent();
		Object[] request = null;
		for (Object[] r : requests) {
			request = r[0] == activity ? r : request;
		}
		if (request == null) {
			throw new IllegalStateException("no request waits for an answer");
		}
		requests.remove(request);
		Intent asked = ((IntentForResult) request[1]).intent;
		boolean cancel = "cancel".equals(path);
		shadowOf(activity).receiveResult(asked, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				cancel ? null : new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
		idle();
		return "answered " + asked + ", on " + screen();
	}

	/** Gives a phone sensor (accelerometer, light, gyroscope) new values; they hold until the next change. */
	public String sensor(String name, float... values) {
		int index = SENSOR_NAMES.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("no sensor \"" + name + "\"; the phone has " + SENSOR_NAMES);
		}
		sensorValues[index] = values;
		int listeners = feedSensors(index);
		idle();
		return name + " " + Arrays.toString(values) + " to " + listeners + " listener(s)";
	}

	/**
	 * Attaches a stand-in interface device (stubs/host/StandInInterfaceDevice) presenting the lab
	 * sensors: "KIND NAME ADDRESS [off]" a Bluetooth linker, KIND a BluetoothType name (freelinker,
	 * freelinker2, max_cube_tab_plus, sensorbox, smartcart, kd_weather, smartlinker), found by a scan
	 * and paired when the app asks; "off" makes it one paired earlier and now out of reach;
	 * "usb VID PID" a USB interface (a FreeLinker2); "tcp" a network interface on loopback;
	 * "wireless-classic|wireless-ble NAME ADDRESS [WLNAME]" a wireless sensor (attachWireless).
	 */
	public String attach(String args) throws IOException {
		String[] words = args.trim().split("\\s+");
		String result;
		switch (words[0].toLowerCase(Locale.ROOT)) {
		case "usb":
			result = attachUsb(words);
			break;
		case "tcp":
			result = attachTcp(words);
			break;
		case "wireless-classic":
		case "wireless-ble":
			result = attachWireless(words);
			break;
		default:
			result = attachLinker(words);
			break;
		}
		idle();
		return result;
	}

	/** The stand-in device attached last, or null. */
	public StandInInterfaceDevice lastAttached() {
		return attached.peek();
	}

	/**
	 * Sets the last attached device: "CH V..." the values its sensor on channel A-D measures, "CH NAME" the lab sensor
	 * plugged into that channel instead (light, voltage, pH, photogate, pressure), "firmware V" its firmware date;
	 * or "ADDRESS V..." the values of the wireless sensor at that address.
	 */
	public String device(String args) {
		String[] words = args.trim().split("\\s+");
		StandInWirelessSensor sensor = wireless.get(words[0].toUpperCase(Locale.ROOT));
		if (sensor != null) {
			double[] values = new double[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				values[i - 1] = Double.parseDouble(words[i]);
			}
			sensor.setValues(values);
			idle();
			return "the wireless sensor at " + words[0].toUpperCase(Locale.ROOT) + " measures " + Arrays.toString(values);
		}
		StandInInterfaceDevice device = attached.peek();
		if (device == null) {
			throw new IllegalStateException("no device attached");
		} else if (words[0].equals("firmware") && words.length == 2) {
			device.setFirmware(Integer.parseInt(words[1]));
			return "the device reports version " + device.getVersion();
		}
		int ch = words[0].length() == 1 ? "ABCD".indexOf(words[0].toUpperCase(Locale.ROOT)) : -1;
		if (ch < 0 || words.length < 2) {
			throw new IllegalArgumentException("device CH V... (CH A-D), device CH NAME or device firmware V");
		} else if (words.length == 2 && StandInInterfaceDevice.labSensor(words[1]) != null) {
			device.setSensor(ch, StandInInterfaceDevice.labSensor(words[1]));
			idle();
			return "a " + words[1] + " sensor is plugged into channel " + words[0].toUpperCase(Locale.ROOT);
		}
		double[] values = new double[words.length - 1];
		for (int i = 1; i < words.length; i++) {
			values[i - 1] = Double.parseDouble(words[i]);
		}
		device.setValues(ch, values);
		idle();
		return "the " + device.getSensor(ch).name + " on channel " + words[0].toUpperCase(Locale.ROOT) + " measures " + Arrays.toString(values);
	}

	/**
	 * Gives the previewing camera one preview frame (NV21 of its preview size): an image file scaled to
	 * it, or a colour (name or #RRGGBB), with the markers the camera page finds drawn in as blocks whose
	 * top left corner stands at the given fractions of the frame: x y for marker 1 (magenta, panel A),
	 * then x y for marker 2 (red, panel B). A picture taken shows the last frame.
	 */
	public String frame(String source, float... markers) throws IOException {
		Camera camera = HostCamera.OPEN.stream().filter(c -> shadowOf(c).isPreviewing()).findFirst()
				.orElseThrow(() -> new IllegalStateException("no camera previews"));
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		if (new File(source).isFile()) { // decodeFile fails on JDK 17's module checks
			byte[] bytes = Files.readAllBytes(new File(source).toPath());
			Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (image == null) {
				throw new IllegalArgumentException(source + " is no image");
			}
			canvas.drawBitmap(image, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		} else {
			canvas.drawColor(Color.parseColor(source));
		}
		Paint block = new Paint();
		for (int m = 0; m + 1 < markers.length; m += 2) {
			block.setColor(m == 0 ? Color.MAGENTA : Color.RED);
			int left = Math.round(markers[m] * w / 2) * 2, top = Math.round(markers[m + 1] * h / 2) * 2;
			canvas.drawRect(left, top, left + w / 16, top + w / 16, block);
		}
		int[] argb = new int[w * h];
		frame.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2]; // the Y plane, then V and U for each 2x2 block
		for (int i = 0; i < w * h; i++) {
			int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
			nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			if ((i / w) % 2 == 0 && i % 2 == 0) {
				int uv = w * h + (i / w / 2) * w + i % w;
				nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
			}
		}
		HostCamera host = Shadow.extract(camera);
		host.frame = frame;
		host.invokePreviewCallback(nv21);
		idle();
		return "frame " + w + "x" + h + " to camera " + host.id + ", on " + screen();
	}

	/** Saves a PNG of the screen: the current activity's window with its dialogs and popups drawn over it. */
	public String shot(String file) throws IOException {
		View base = requireCurrent().getWindow().getDecorView();
		if (base.getWidth() == 0 || base.getHeight() == 0) {
			throw new IllegalStateException("the window is not laid out");
		}
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			int saved = canvas.save();
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
			if (root != base && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
			}
			if (root != base && windowCallback(root) instanceof Dialog) {
				canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
			} else if (root != base) { // popups are placed by their window's x and y
				canvas.translate(params.x, params.y);
			}
			root.draw(canvas);
			canvas.restoreToCount(saved);
		}
		File out = new File(file).getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return "saved " + out + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
	}

	/** The texts on screen, window by window from the bottom, with view ids; also clickable views with ids. */
	public List<String> texts() {
		List<String> lines = new ArrayList<>(Collections.singletonList("[" + screen() + "]"));
		for (View root : windows()) {
			Object owner = windowCallback(root);
			if (!(owner instanceof Activity)) {
				lines.add(owner instanceof Dialog ? "[dialog]" : "[popup]");
			}
			for (View view : views(root, true)) {
				String text = label(view).replace('\n', ' ');
				if (view instanceof EditText) {
					lines.add("  edit \"" + text + "\"" + idName(view));
				} else if (!text.isEmpty() || (view.isClickable() && !idName(view).isEmpty())) {
					lines.add("  " + (text.isEmpty() ? "<" + view.getClass().getSimpleName() + ">" : text) + idName(view));
				}
				if (view instanceof WebView) {
					lines.add("  <WebView" + idName(view) + "> " + ((WebView) view).getUrl());
					page((WebView) view).text().forEach(line -> lines.add("  | " + line));
				}
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		return lines;
	}

	/** Leaves the app: its activities are paused, stopped and destroyed, top first; the stand-in devices go off. */
	public void close() {
		for (boolean top = true; !activities.isEmpty(); top = false) {
			ActivityController<? extends Activity> controller = activities.pop();
			(top ? controller.pause().stop() : controller).destroy();
		}
		try {
			idle();
		} finally {
			background.shutdown();
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
			for (StandInInterfaceDevice device : attached) {
				device.close();
			}
			wirelessRadio.close();
		}
	}

	private String attachLinker(String[] words) {
		BluetoothType type = null;
		for (BluetoothType t : BluetoothType.values()) {
			type = t != BluetoothType.NONE && t != BluetoothType.WIRELESS_SENSOR && t.name().equalsIgnoreCase(words[0]) ? t : type;
		}
		if (type == null || words.length < 3 || words.length > 4 || (words.length == 4 && !words[3].equals("off"))) {
			throw new IllegalArgumentException("attach KIND NAME ADDRESS [off] (KIND one of freelinker, freelinker2, max_cube_tab_plus,"
					+ " sensorbox, smartcart, kd_weather, smartlinker), attach usb VID PID or attach tcp");
		}
		String name = words[1];
		String address = words[2].toUpperCase(Locale.ROOT);
		// The names the scan dialog takes for this kind; a MAX CUBE TAB PLUS names itself as a FreeLinker2.
		List<String> prefixes = new ArrayList<>();
		switch (type) {
		case FREELINKER:
			prefixes.addAll(Arrays.asList(InterfaceType.FREELINKER.prifix));
			prefixes.add(InterfaceType.SMARTLINKER.prifix[1]);
			break;
		case FREELINKER2:
		case MAX_CUBE_TAB_PLUS:
			prefixes.add(InterfaceType.FREELINKER2.prifix[0]);
			break;
		case SENSORBOX:
			prefixes.add(InterfaceType.SMARTSENSORBOX.prifix[0]);
			break;
		case SMARTCART:
			prefixes.add(InterfaceType.SMARTCART.prifix[0]);
			break;
		case KD_WEATHER:
			prefixes.add(InterfaceType.KD_WEATHER.prifix[0]);
			break;
		default:
			prefixes.add(InterfaceType.SMARTLINKER.prifix[0]);
			break;
		}
		if (prefixes.stream().noneMatch(name::contains)) {
			throw new IllegalArgumentException("a " + type + " name contains one of " + prefixes);
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IllegalArgumentException("not a Bluetooth address: " + address);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = register(name, address);
		ShadowStandInBluetoothDevice radio = Shadow.extract(device);
		if (words.length == 4) {
			radio.setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
			shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(bonded));
			toldBond.put(device, BluetoothDevice.BOND_BONDED);
			return name + " (" + address + ") is paired and out of reach";
		}
		StandInInterfaceDevice standIn = StandInInterfaceDevice.withLabSensors(type);
		ShadowStandInBluetoothDevice.put(address, standIn);
		findable(device);
		attached.push(standIn);
		return name + " (" + address + "), a " + type + " reporting version " + standIn.getVersion() + ", can be found by a scan";
	}

	/**
	 * A wireless sensor (stubs/host/StandInWirelessSensor) named NAME, its kind's Bluetooth name (SC:TEMP-0001),
	 * reporting WLNAME (by default its kind's), over a classic link or over BLE (WirelessRadio); a scan finds
	 * it and it pairs when the app asks. Its values: device ADDRESS V...
	 */
	private String attachWireless(String[] words) {
		String name = words.length >= 3 ? words[1] : "";
		SENSOR_ID_CODE kind = WirelessDevice.WLSensorUtil.getSensorIDByBTname(name);
		String wlname = words.length == 4 ? words[3] : null;
		for (String w : StandInWirelessSensor.WLNAMES) {
			wlname = wlname == null && kind != SENSOR_ID_CODE.SC_UNKNOWN && WirelessDevice.WLSensorUtil.getSensorIDCode(w) == kind ? w : wlname;
		}
		if (words.length < 3 || words.length > 4 || wlname == null || !StandInWirelessSensor.WLNAMES.contains(wlname.substring(0, Math.min(6, wlname.length())))) {
			throw new IllegalArgumentException("attach wireless-classic|wireless-ble NAME ADDRESS [WLNAME] (a NAME like SC:TEMP-0001, WLNAME starting with one of "
					+ StandInWirelessSensor.WLNAMES + ")");
		}
		String address = words[2].toUpperCase(Locale.ROOT);
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IllegalArgumentException("not a Bluetooth address: " + address);
		}
		BluetoothDevice device = register(name, address);
		StandInWirelessSensor sensor = new StandInWirelessSensor(wlname, "v" + WirelessDevice.WLSensorUtil.getSensorFimwareversion(wlname.substring(0, 6)));
		boolean ble = words[0].equalsIgnoreCase("wireless-ble");
		if (ble) {
			wirelessRadio.ble(device, sensor);
		} else {
			wirelessRadio.classic(device, sensor);
		}
		findable(device);
		wireless.put(address, sensor);
		return name + " (" + address + "), a wireless sensor " + wlname + " over " + (ble ? "BLE" : "a classic link") + ", can be found by a scan";
	}

	/** The attached wireless sensor at address, or null. */
	public StandInWirelessSensor wirelessSensor(String address) {
		return wireless.get(address.toUpperCase(Locale.ROOT));
	}

	/** A Bluetooth device of the host's radio named name; it pairs when the app asks. */
	private BluetoothDevice register(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		if (!(Shadow.extract(device) instanceof ShadowStandInBluetoothDevice)) {
			throw new IllegalStateException("the stand-in shadows are not registered (src/test/resources/robolectric.properties)");
		}
		ShadowStandInBluetoothDevice radio = Shadow.extract(device);
		radio.setName(name);
		radio.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// Pairing succeeds when the app asks for it.
		radio.setCreatedBond(true);
		return device;
	}

	/** An unpaired device that a scan finds. */
	private void findable(BluetoothDevice device) {
		((ShadowStandInBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_NONE);
		toldBond.put(device, BluetoothDevice.BOND_NONE);
		discoverable.add(device);
	}

	/**
	 * A USB interface with the vendor and product ids: a communication interface with an interrupt
	 * endpoint, then a data interface with a bulk OUT and a bulk IN endpoint.
	 */
	private String attachUsb(String[] words) {
		if (words.length != 3) {
			throw new IllegalArgumentException("attach usb VID PID");
		}
		int vendor = Integer.decode(words[1]);
		int product = Integer.decode(words[2]);
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16) });
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { control, data });
		String name = "/dev/bus/usb/001/" + String.format(Locale.ROOT, "%03d", 2 + attached.size());
		UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "stand-in", "interface", "1.0",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		StandInInterfaceDevice standIn = StandInInterfaceDevice.withLabSensors(BluetoothType.FREELINKER2);
		ShadowStandInUsbDeviceConnection.put(device, standIn);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		attached.push(standIn);
		return "USB interface " + String.format(Locale.ROOT, "%04x:%04x", vendor, product) + " plugged in at " + device.getDeviceName();
	}

	/** A network interface listening on loopback at SMBLTCPDevice's port, where kdtesla.tcp_host and kdtesla.tcp_port point the app. */
	private String attachTcp(String[] words) throws IOException {
		if (words.length != 1) {
			throw new IllegalArgumentException("attach tcp");
		} else if (!java.net.InetAddress.getByName(SMBLTCPDevice.ipaddr).isLoopbackAddress()) {
			throw new IllegalStateException("the app dials " + SMBLTCPDevice.ipaddr + ": set kdtesla.tcp_host=127.0.0.1 (the pom does)");
		}
		StandInInterfaceDevice standIn = StandInInterfaceDevice.withLabSensors(BluetoothType.NONE);
		int port = standIn.listen(SMBLTCPDevice.portnum);
		attached.push(standIn);
		return "a network interface listens on " + SMBLTCPDevice.ipaddr + ":" + port;
	}

	/**
	 * The host's Bluetooth radio: a discovery the app started finds the attached devices and
	 * finishes at once; a pairing the app asked for (the device's bond state changed) is told.
	 */
	private boolean playBluetoothRadio() {
		boolean acted = false;
		for (Map.Entry<BluetoothDevice, Integer> told : toldBond.entrySet()) {
			BluetoothDevice device = told.getKey();
			int state = device.getBondState();
			if (state != told.getValue()) {
				if (state == BluetoothDevice.BOND_BONDED) {
					bonded.add(device);
				} else {
					bonded.remove(device);
				}
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(bonded));
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
				System.out.println("  host: " + device.getName() + (state == BluetoothDevice.BOND_BONDED ? " paired" : " unpaired"));
				told.setValue(state);
				acted = true;
			}
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isDiscovering()) {
			for (BluetoothDevice device : discoverable) {
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
			}
			adapter.cancelDiscovery();
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			System.out.println("  host: the scan found " + discoverable.size() + " device(s)");
			acted = true;
		}
		return acted;
	}

	/** The system's USB permission dialog answered by a user who allows, through the app's PendingIntent. */
	private boolean answerUsbPermissions() {
		Object usb = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
		List<Object[]> asked = usb instanceof ShadowStandInUsbManager ? ((ShadowStandInUsbManager) usb).takeRequests() : List.of();
		for (Object[] request : asked) {
			UsbDevice device = (UsbDevice) request[0];
			((ShadowStandInUsbManager) usb).allow(device);
			System.out.println("  host: USB permission for " + device.getDeviceName() + " allowed");
			if (request[1] != null) {
				try {
					((PendingIntent) request[1]).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
							.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
				} catch (PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return !asked.isEmpty();
	}

	private void launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> previous = activities.peek();
		if (previous != null) {
			previous.pause();
		}
		activities.push(Robolectric.buildActivity(type, intent));
		activities.peek().setup();
		if (previous != null) {
			previous.stop();
		}
		System.out.println("  host: started " + type.getSimpleName());
	}

	/**
	 * Takes the intents the app started: permission requests get the system's answer, requests for a
	 * result wait for pick, the app's own activities start, and others (leaving the app) are printed.
	 */
	private boolean followStarted() {
		Activity activity = current();
		List<IntentForResult> started = new ArrayList<>();
		for (IntentForResult next; activity != null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			shadowOf(activity).getNextStartedActivity(); // the same start, in Robolectric's other list
			started.add(0, next); // Robolectric hands them out last first
		}
		for (IntentForResult next : started) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
				answerPermissions(activity, next.intent);
			} else if (next.requestCode >= 0 && appActivity(next.intent) != null) {
				launch(appActivity(next.intent), next.intent);
				callers.put(current(), new Object[] { activity, next });
			} else if (next.requestCode >= 0) {
				requests.add(new Object[] { activity, next });
				System.out.println("  host: request " + next.requestCode + " waits for an answer (pick): " + next.intent);
			} else if (appActivity(next.intent) != null) {
				launch(appActivity(next.intent), next.intent);
			} else {
				System.out.println("  host: leaves the app: " + next.intent);
			}
		}
		return !started.isEmpty();
	}

	/**
	 * The system's permission dialog answered by a user who allows: granted where the manifest asks for
	 * the permission at this SDK level, else denied, delivered as Android delivers it.
	 */
	private void answerPermissions(Activity activity, Intent asked) {
		List<String> declared;
		try {
			String[] names = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			declared = Arrays.asList(names == null ? new String[0] : names);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			if (declared.contains(names[i])) {
				shadowOf(app).grantPermissions(names[i]);
			} else {
				results[i] = PackageManager.PERMISSION_DENIED;
			}
			System.out.println("  host: " + names[i] + (results[i] == 0 ? " allowed" : " denied (not in the manifest for this SDK)"));
		}
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	/**
	 * Destroys finished activities; the one below a finished top activity comes back. The result of one
	 * started for a result goes to its caller's onActivityResult, between the caller's start and resume.
	 */
	private boolean closeFinished() {
		boolean top = true;
		boolean resume = false;
		boolean closed = false;
		List<Object[]> results = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			Activity finished = controller.get();
			if (finished.isFinishing()) {
				(top ? controller.pause().stop() : controller).destroy();
				resume |= top;
				activities.remove(controller);
				requests.removeIf(r -> r[0] == finished);
				Object[] caller = callers.remove(finished);
				if (caller != null) {
					results.add(new Object[] { caller[0], caller[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent() });
				}
				System.out.println("  host: closed " + finished.getClass().getSimpleName());
				closed = true;
			}
			top = false;
		}
		if (resume && !activities.isEmpty()) {
			activities.peek().restart();
		}
		for (Object[] result : results) {
			Activity caller = (Activity) result[0];
			if (activities.stream().anyMatch(c -> c.get() == caller)) {
				System.out.println("  host: result " + result[2] + " of request " + ((IntentForResult) result[1]).requestCode + " goes back");
				shadowOf(caller).receiveResult(((IntentForResult) result[1]).intent, (Integer) result[2], (Intent) result[3]);
			}
		}
		if (resume && !activities.isEmpty()) {
			activities.peek().resume();
		}
		return closed;
	}

	/** As Android does for a SurfaceView: its surface is created once it is laid out and shown, and destroyed when it leaves. */
	private boolean updateSurfaces() {
		Set<SurfaceView> shown = new HashSet<>();
		for (View root : current() == null ? Collections.<View>emptyList() : windows()) {
			for (View view : views(root, true)) {
				if (view instanceof SurfaceView && view.getWidth() > 0 && view.isAttachedToWindow()) {
					shown.add((SurfaceView) view);
				}
			}
		}
		boolean changed = false;
		for (SurfaceView view : new ArrayList<>(surfaces)) {
			if (!shown.contains(view)) {
				surfaces.remove(view);
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
				new ArrayList<>(holder.getCallbacks()).forEach(callback -> callback.surfaceDestroyed(holder));
				changed = true;
			}
		}
		for (SurfaceView view : shown) {
			if (surfaces.add(view)) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
				new ArrayList<>(holder.getCallbacks()).forEach(callback -> callback.surfaceCreated(holder));
				holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				changed = true;
			}
		}
		return changed;
	}

	/** Sends a sensor's values (-1: every sensor's) to its listeners: on a sensor step and, as a phone's sensors report, each wait step. */
	private int feedSensors(int only) {
		int delivered = 0;
		for (int i = Math.max(only, 0); i < (only < 0 ? SENSOR_TYPES.length : only + 1); i++) {
			Sensor sensor = sensorManager.getDefaultSensor(SENSOR_TYPES[i]);
			for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
				if (sensorValues[i] != null && sensors.hasListener(listener, sensor)) {
					listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(sensorValues[i].clone())
							.setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
					delivered++;
				}
			}
		}
		return delivered;
	}

	/** The app's activity class an intent starts, or null when the intent leaves the app. */
	private Class<? extends Activity> appActivity(Intent intent) {
		ResolveInfo info = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
		ComponentName component = info == null ? intent.getComponent() : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		try {
			Class<?> type = component == null || !component.getPackageName().equals(app.getPackageName()) ? null : Class.forName(component.getClassName());
			return type != null && Activity.class.isAssignableFrom(type) ? type.asSubclass(Activity.class) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static ShadowStandInWebView page(WebView view) {
		if (!(Shadow.extract(view) instanceof ShadowStandInWebView)) {
			throw new IllegalStateException("the web view stand-in is not registered (src/test/resources/robolectric.properties)");
		}
		return Shadow.extract(view);
	}

	private Activity requireCurrent() {
		if (current() == null) {
			throw new IllegalStateException("the app is closed");
		}
		return current();
	}

	private String screen() {
		return current() == null ? "(closed)" : current().getClass().getSimpleName();
	}

	/** Root views of the current activity's windows, bottom first: its own window, then dialogs and popups. */
	private List<View> windows() {
		Activity activity = requireCurrent();
		List<View> roots = new ArrayList<>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.getVisibility() == View.VISIBLE && owner(root) == activity) {
				roots.add(root);
			}
		}
		return roots;
	}

	/** The windows the user can reach, top first: down to the first dialog, as dialogs are modal. */
	private List<View> reachable() {
		List<View> roots = windows();
		Collections.reverse(roots);
		for (int i = 0; i < roots.size(); i++) {
			if (windowCallback(roots.get(i)) instanceof Dialog) {
				return roots.subList(0, i + 1);
			}
		}
		return roots;
	}

	/** The activity or dialog a window reports to, or null for a popup window. */
	private static Object windowCallback(View root) {
		return root instanceof DecorView ? ((Window) ReflectionHelpers.getField(root, "mWindow")).getCallback() : null;
	}

	private static Activity owner(View root) {
		Object callback = windowCallback(root);
		Context context = callback instanceof Activity ? (Activity) callback
				: callback instanceof Dialog ? ((Dialog) callback).getContext() : root.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	/**
	 * The view with an id name ("name" or "android:id/name"), else with the text or description (exact, then any case,
	 * then one line of a text of several lines, such as a device row's address), else "Class" or "Class:N" the first
	 * or Nth shown view of that class (its simple name), in screen order.
	 */
	private View find(String target) {
		boolean android = target.startsWith("android:id/");
		String name = android ? target.substring(11) : target;
		int id = name.matches("[A-Za-z_][A-Za-z0-9_]*") ? app.getResources().getIdentifier(name, "id", android ? "android" : app.getPackageName()) : 0;
		for (int pass = 0; pass < 2; pass++) {
			for (View root : reachable()) {
				for (View view : views(root, true)) {
					String text = label(view);
					if ((id != 0 && view.getId() == id) || (pass == 0 ? text.equals(target) : text.equalsIgnoreCase(target)
							|| Arrays.stream(text.split("\n")).map(String::trim).anyMatch(target::equals))) {
						return view;
					}
				}
			}
		}
		String[] kind = target.split(":");
		int nth = kind.length == 2 && kind[1].matches("\\d+") ? Integer.parseInt(kind[1]) : 1;
		for (View root : reachable()) {
			for (View view : views(root, true)) {
				if (view.getClass().getSimpleName().equals(kind[0]) && --nth == 0) {
					return view;
				}
			}
		}
		throw new IllegalArgumentException("no view \"" + target + "\" on screen");
	}

	private boolean shows(String text) {
		for (View root : windows()) {
			for (View view : views(root, true)) {
				if (label(view).replace('\n', ' ').contains(text)
						|| (view instanceof WebView && page((WebView) view).text().stream().anyMatch(line -> line.contains(text)))) {
					return true;
				}
			}
		}
		return false;
	}

	/** A view and its descendants, depth first; only those shown when asked. */
	private static List<View> views(View view, boolean shown) {
		List<View> out = new ArrayList<>();
		if (shown && !view.isShown()) {
			return out;
		}
		out.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) view).getChildAt(i), shown));
		}
		return out;
	}

	private static String label(View view) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		text = text == null || text.length() == 0 ? view.getContentDescription() : text;
		return text == null ? "" : text.toString().trim();
	}

	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID ? "" : "  #" + view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}

	private static String describe(View view) {
		String text = label(view).replace('\n', ' ');
		return view.getClass().getSimpleName() + idName(view).replace("  #", " #") + (text.isEmpty() ? "" : " \"" + text + "\"");
	}

	/**
	 * The phone's cameras as the host keeps them: the ones open, and for takePicture a JPEG of the picture
	 * size showing the last preview frame (grey before any), handed over after the preview stops, as
	 * Android does. Run with @Config(shadows = AppDriver.HostCamera.class).
	 */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		static final List<Camera> OPEN = new ArrayList<>();
		@RealObject
		private Camera real;
		private int id;
		private Bitmap frame;

		@Implementation
		protected static Camera open(int cameraId) {
			Camera camera = ShadowCamera.open(cameraId);
			((HostCamera) Shadow.extract(camera)).id = cameraId;
			OPEN.add(camera);
			return camera;
		}

		@Implementation
		@Override
		protected void release() {
			super.release();
			OPEN.remove(real);
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			stopPreview();
			Camera.Size size = real.getParameters().getPictureSize();
			Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			if (frame != null) {
				new Canvas(picture).drawBitmap(frame, null, new Rect(0, 0, size.width, size.height), new Paint(Paint.FILTER_BITMAP_FLAG));
			} else {
				picture.eraseColor(Color.GRAY);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
			new Handler(Looper.myLooper()).post(() -> {
				if (shutter != null) shutter.onShutter();
				if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), real);
			});
		}
	}

	private static MenuItem findItem(Menu menu, String title, List<String> titles) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.add(String.valueOf(item.getTitle()));
			if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
				return item;
			}
			MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title, titles) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
