package com.ixvivik.kd.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.*;
import android.hardware.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.android.internal.policy.DecorView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.time.Duration;
import java.util.*;

/**
 * Plays the host's and the user's part for the app under Robolectric (PAUSED looper mode): starts the
 * launcher activity, runs the main looper and the AsyncTasks to rest, answers permission requests as a
 * user who allows them, follows the activities the app starts and takes the user's steps on the current
 * activity and the dialogs and popups it shows. A step returns a short result, or throws when the
 * screen does not allow it.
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
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	private volatile Throwable threadFailure;
	private int toastsSeen;

	public AppDriver() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		for (int i = 0; i < SENSOR_TYPES.length; i++) {
			Sensor sensor = ShadowSensor.newInstance(SENSOR_TYPES[i]);
			((ShadowSensor) Shadow.extract(sensor)).setName("Phone " + SENSOR_NAMES.get(i));
			sensors.addSensor(sensor);
		}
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
			if (threadFailure != null) {
				Throwable e = threadFailure;
				threadFailure = null;
				throw new IllegalStateException("an app thread failed: " + e, e);
			}
			// Posts from the app's own threads after this point wait for the next step.
			if (ran == 0 && !followStarted() && !closeFinished() && !background.hasQueuedTasks()) {
				return;
			}
		}
		throw new IllegalStateException("the app does not come to rest");
	}

	/** Lets app time pass in steps of 100 ms: the main looper's clock, real time for the app's threads, sensors. */
	public String waitSeconds(double seconds) throws InterruptedException {
		for (long step = Math.round(seconds * 1000 / STEP_MS); step > 0; step--) {
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			feedSensors(-1);
			idle();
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
		// As opening the menu does: the window creates the panel's menu once and prepares it.
		Object panel = ReflectionHelpers.callInstanceMethod(window, "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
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

	/** Attaching a stand-in device: a step that a later issue writes. */
	public String attach(String device) {
		throw new UnsupportedOperationException("attach: not written yet");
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
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		return lines;
	}

	/** Leaves the app: its activities are paused, stopped and destroyed, top first. */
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
		}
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

	/** Destroys finished activities; the one below a finished top activity comes back. */
	private boolean closeFinished() {
		boolean top = true;
		boolean resume = false;
		boolean closed = false;
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			if (controller.get().isFinishing()) {
				(top ? controller.pause().stop() : controller).destroy();
				resume |= top;
				activities.remove(controller);
				requests.removeIf(r -> r[0] == controller.get());
				System.out.println("  host: closed " + controller.get().getClass().getSimpleName());
				closed = true;
			}
			top = false;
		}
		if (resume && !activities.isEmpty()) {
			activities.peek().restart().resume();
		}
		return closed;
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

	/** The view with an id name ("name" or "android:id/name"), else with the text or description (exact, then any case). */
	private View find(String target) {
		boolean android = target.startsWith("android:id/");
		String name = android ? target.substring(11) : target;
		int id = name.matches("[A-Za-z_][A-Za-z0-9_]*") ? app.getResources().getIdentifier(name, "id", android ? "android" : app.getPackageName()) : 0;
		for (int pass = 0; pass < 2; pass++) {
			for (View root : reachable()) {
				for (View view : views(root, true)) {
					String text = label(view);
					if ((id != 0 && view.getId() == id) || (pass == 0 ? text.equals(target) : text.equalsIgnoreCase(target))) {
						return view;
					}
				}
			}
		}
		throw new IllegalArgumentException("no view \"" + target + "\" on screen");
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
		String text = label(view);
		return view.getClass().getSimpleName() + idName(view).replace("  #", " #") + (text.isEmpty() ? "" : " \"" + text + "\"");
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
