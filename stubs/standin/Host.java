/*
 * STAND-IN for the host's part: Android itself. main() runs MainActivity in Robolectric, the
 * Android host, with the watch (Watch) and the AssistNow Online server (AgpsServer) stand-ins, and
 * reads typed commands; the tests start the app through the same start() and stop().
 */
package standin;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mellavan.foobpm.MainActivity;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {
	public static Watch watch;
	public static AgpsServer agps;
	public static ActivityController<MainActivity> controller;
	public static MainActivity activity;
	private static int toastsSeen;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Starts the app as Android does, with the phone's Bluetooth off: binds its services for real,
	 * points the AssistNow Online host at this machine, and waits until onInitialize has run, as
	 * it does once the app has turned Bluetooth on.
	 */
	public static MainActivity start() throws IOException {
		ShadowLog.stream = System.out;
		System.setProperty("robolectric.bindRealServices", "true");
		System.setProperty("agps.host", "127.0.0.1");
		agps = new AgpsServer();
		watch = new Watch();
		toastsSeen = 0;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		watch.advertise();
		if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			waitFor("onInitialize", () -> ReflectionHelpers.getField(activity, "mBleGapOpt") != null);
		return activity;
	}

	/** For a test class: starts the app before each test and stops it after. */
	public static ExternalResource app() {
		return new ExternalResource() {
			@Override
			protected void before() throws IOException {
				start();
			}

			@Override
			protected void after() {
				try {
					stop();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/** Finishes the activity, so that onDestroy runs, and stops the stand-ins. */
	public static void stop() throws IOException {
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		watch.close();
		agps.close();
	}

	/** Scans, taps the watch's row and waits until the link is up and the battery level shows. */
	public static void connect() {
		tap("rlayout_scan_device");
		row(0);
		waitFor("the watch's link", () -> watch.linked() && text("txt_battery_level").length() > 0);
	}

	/** Runs the main looper until condition holds, for at most 15 s of real time. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Unlike Android, whose main looper runs by itself, posted main-thread work here runs
			// only when idle() is called. Callbacks that the watch's thread posts therefore wait
			// until this loop reaches idle(), and the condition is checked only after each idle().
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static View view(String idName) {
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	public static String text(String idName) {
		return ((TextView) view(idName)).getText().toString();
	}

	public static void tap(String idName) {
		view(idName).performClick();
	}

	/** The app's dialog that is showing, or null. */
	public static MaterialDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
	}

	public static ListView rows() {
		View custom = dialog().getCustomView();
		return custom instanceof ListView ? (ListView) custom : null;
	}

	public static void row(int n) {
		ListView list = rows();
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
	}

	public static void press(DialogAction which) {
		if (dialog().getActionButton(which).getText().length() == 0)
			throw new IllegalStateException("the dialog has no " + which + " button");
		dialog().getActionButton(which).performClick();
	}

	/** The toasts shown since the last call. */
	public static String toasts() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		StringBuilder out = new StringBuilder();
		for (; toastsSeen < shown.size(); toastsSeen++)
			out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text")).append('\n');
		return out.toString();
	}

	public static String screen() {
		StringBuilder out = new StringBuilder();
		views(activity.getWindow().getDecorView(), out);
		MaterialDialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog: ").append(dialog.getTitleView().getText()).append('\n');
			ListView list = rows();
			for (int i = 0; list != null && i < list.getCount(); i++)
				if (list.getCount() <= 20 || i == 0 || i == list.getCount() - 1)
					out.append("  row ").append(i).append(": ").append(list.getItemAtPosition(i)).append('\n');
			for (DialogAction action : DialogAction.values())
				if (dialog.getActionButton(action).getText().length() > 0)
					out.append("  [").append(action == DialogAction.POSITIVE ? "yes" : "no").append("] ")
							.append(dialog.getActionButton(action).getText()).append('\n');
		}
		out.append(toasts());
		byte[] zone = watch.zone;
		out.append("watch: ").append(watch.linked() ? "linked" : "not linked")
				.append(zone == null ? "" : ", zone " + (zone[0] & 0xFF) + ".." + (zone[1] & 0xFF))
				.append(", last push: ").append(watch.lastPush).append(", GPS ").append(watch.gps() ? "on" : "off")
				.append(", ").append(watch.ephFrames.size()).append(" EPH frames\n");
		return out.toString();
	}

	private static void views(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && view.getId() != View.NO_ID)
			out.append(view.getResources().getResourceEntryName(view.getId())).append(": ")
					.append(((TextView) view).getText()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			views(((ViewGroup) view).getChildAt(i), out);
	}

	/** The console: the simulated clock follows real time while the main looper runs. */
	@Test
	public void console() throws Exception {
		start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; )
					lines.add(line.trim());
			} catch (IOException e) {
				// end of input
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("commands: screen, tap <id>, row <n>, yes, no, hr <bpm>, drop, sync <n>, quit");
		long last = System.currentTimeMillis();
		while (true) {
			String line = lines.poll(2, TimeUnit.MILLISECONDS);
			long now = System.currentTimeMillis();
			// Unlike a device, where time passes by itself, Robolectric's clock advances only
			// here, by the real time elapsed since the last pass. Delayed messages on the main
			// looper come due no sooner than they would on a phone, though up to a poll of
			// lateness is added.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (line == null || line.isEmpty())
				continue;
			String[] word = line.split("\\s+");
			try {
				switch (word[0]) {
				case "screen": System.out.print(screen()); break;
				case "tap": tap(word[1]); break;
				case "row": row(Integer.parseInt(word[1])); break;
				case "yes": press(DialogAction.POSITIVE); break;
				case "no": press(DialogAction.NEGATIVE); break;
				case "hr": watch.heartRate(Integer.parseInt(word[1])); break;
				case "drop": watch.drop(); break;
				case "sync": watch.sync(Math.max(1, Integer.parseInt(word[1]))); break;
				case "quit":
					stop();
					System.out.println("Bluetooth " + (BluetoothAdapter.getDefaultAdapter().isEnabled() ? "on" : "off") + "; bye");
					return;
				default: System.out.println("unknown command: " + line);
				}
			} catch (RuntimeException e) {
				System.out.println("cannot do '" + line + "': " + e);
			}
		}
	}
}
