package com.ixvivik.kd.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import host.StaticFileServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start command. Its name is outside surefire's test patterns, so only -Dtest runs it:
 *
 *   mvn -B -ntp -q test -Dtest=StartApp [-Dscript=SCRIPT] [-Dopen=FILE]
 *
 * It starts the app as Android would (IntroActivity from its launcher intent, or ACTION_VIEW on FILE)
 * and runs it until it rests; SCRIPT then drives it one step a line:
 *   start [FILE]   (the first step, added when missing; again once the app has closed: its next start)
 *   tap ID|TEXT, type TEXT, menu TITLE, item TEXT, back, pick PATH|cancel,
 *   link TEXT (a link in the page shown), touch|press VIEW X Y, drag VIEW X1 Y1 X2 Y2, pinch VIEW X Y FACTOR
 *   (touches at fractions of the view's size), sensor accelerometer|light|gyroscope VALUE..., frame FILE|COLOR [X Y [X Y]] (a camera preview frame,
 *   with marker blocks 1 and 2 at these fractions), wait SECONDS [TEXT], shot FILE.png, print, # comment,
 *   attach KIND NAME ADDRESS [off] | attach usb VID PID | attach tcp, device CH VALUE... | device firmware V
 * Each step is printed with its result; a failing step stops the run with a failure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppDriver.HostCamera.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		String open = System.getProperty("open");
		List<String> lines = new ArrayList<>(script == null ? List.of() : Files.readAllLines(Paths.get(script)));
		int first = 0;
		while (first < lines.size() && (lines.get(first).trim().isEmpty() || lines.get(first).trim().startsWith("#"))) {
			first++;
		}
		boolean added = first == lines.size() || !lines.get(first).trim().matches("start(\\s.*)?");
		if (added) {
			lines.add(first, "start" + (open == null ? "" : " " + open));
		}
		// The web hosts the app reaches (content site, store page, reports) are served from stubs/host/site.
		StaticFileServer site = new StaticFileServer(new File("stubs/host/site"), Integer.getInteger("host.port", 18088));
		site.start();
		AppDriver app = new AppDriver();
		try {
			for (int n = 0; n < lines.size(); n++) {
				String line = lines.get(n).trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					System.out.println("  " + step(app, line));
				} catch (Throwable e) {
					System.out.println("  FAILED: " + e);
					int number = n + 1 - (added && n > first ? 1 : 0);
					throw new AssertionError((script == null ? "" : script + ":" + number + ": ") + line + ": " + e, e);
				}
			}
		} catch (AssertionError e) {
			try {
				app.close();
			} catch (Throwable closing) {
				e.addSuppressed(closing);
			}
			throw e;
		} finally {
			site.stop();
		}
		app.close();
	}

	private static String step(AppDriver app, String line) throws Exception {
		String[] words = line.split("\\s+", 2);
		String arg = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "start":
			return app.start(arg.isEmpty() ? null : arg);
		case "tap":
			return app.tap(arg);
		case "doubletap":
			return app.doubletap(arg);
		case "type":
			return app.type(arg);
		case "menu":
			return app.menu(arg);
		case "item":
			return app.item(arg);
		case "back":
			return app.back();
		case "pick":
			return app.pick(arg);
		case "sensor": {
			String[] parts = arg.split("\\s+");
			float[] values = new float[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				values[i - 1] = Float.parseFloat(parts[i]);
			}
			return app.sensor(parts[0], values);
		}
		case "frame": {
			String[] parts = arg.split("\\s+");
			float[] markers = new float[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				markers[i - 1] = Float.parseFloat(parts[i]);
			}
			return app.frame(parts[0], markers);
		}
		case "wait": {
			String[] parts = arg.split("\\s+", 2);
			return app.waitSeconds(Double.parseDouble(parts[0]), parts.length > 1 ? parts[1] : null);
		}
		case "shot":
			return app.shot(arg);
		case "print":
			return String.join("\n  ", app.texts());
		case "link":
			return app.link(arg);
		case "touch":
		case "press":
		case "drag":
		case "pinch": {
			// VIEW then its numbers: the view's name may hold spaces.
			String[] parts = arg.split("\\s+");
			int count = words[0].equals("drag") ? 4 : 2 + (words[0].equals("pinch") ? 1 : 0);
			if (parts.length <= count) {
				throw new IllegalArgumentException(words[0] + " VIEW " + (count == 4 ? "X1 Y1 X2 Y2" : count == 3 ? "X Y FACTOR" : "X Y"));
			}
			float[] at = new float[count];
			for (int i = 0; i < count; i++) {
				at[i] = Float.parseFloat(parts[parts.length - count + i]);
			}
			String view = String.join(" ", Arrays.copyOf(parts, parts.length - count));
			return app.touch(words[0].equals("touch") ? "tap" : words[0], view, at);
		}
		case "attach":
			return app.attach(arg);
		case "device":
			return app.device(arg);
		default:
			throw new IllegalArgumentException("no step \"" + words[0] + "\"; steps: " + Arrays.asList("start", "tap", "doubletap", "type",
					"menu", "item", "back", "pick", "sensor", "frame", "wait", "shot", "print", "link", "touch", "press", "drag", "pinch", "attach", "device"));
		}
	}
}
