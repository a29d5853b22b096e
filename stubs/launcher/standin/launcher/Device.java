/*
 * Stand-in for the phone around the app under Robolectric: it plays the device's part and no more.
 * It starts the activities that the app asks for, as the system would (results go back to the caller
 * when an activity finishes, CLEAR_TOP and CLEAR_TASK clear the stack), runs the main looper while
 * the app's own threads work, and reads the screen: its texts and a PNG screenshot.
 */
package standin.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		boolean paused;
	}

	private final ArrayList<Screen> stack = new ArrayList<>();
	/** Intents for other apps (no component: a chooser, ACTION_VIEW), recorded instead of started. */
	public final List<Intent> external = new ArrayList<>();

	public Device() {
		// the phone's clock tells the time of day (Robolectric's starts at 1970), as date pickers expect
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// a new app process: its background tasks do not queue behind those of an earlier test,
		// which wait forever for the main loop that Robolectric cleared
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		}));
	}

	/** Starts an activity as the launcher does, then runs the app until nothing is left to do now. */
	public Activity start(Intent intent) {
		push(intent, -1);
		run(0);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the main looper and follows the app's screen changes for about ms milliseconds. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until cond holds; fails with what the screen shows after timeoutMs. */
	public void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder queue = new StringBuilder();
				android.os.Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
				throw new AssertionError("timed out waiting for " + what + "; screen: " + texts() + "\nmain looper: " + queue);
			}
			step();
		}
	}

	/** The Back key on the top screen. */
	public void back() {
		top().onBackPressed();
		run(0);
	}

	private void step() {
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		if (top() != null) // Activity.getCurrentFocus reports the window's focus, as on a device
			shadowOf(top()).setCurrentFocus(top().getWindow().getCurrentFocus());
		boolean changed = false;
		IntentForResult next;
		while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() == null) {
				external.add(next.intent);
				continue;
			}
			push(next.intent, next.requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.controller.get().isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop && !stack.isEmpty()) {
				// as on a device: the finished screen pauses, then the caller gets its result and
				// resumes, then the finished screen stops and is destroyed
				s.paused = pause(s);
				Screen caller = stack.get(stack.size() - 1);
				caller.controller.restart();
				if (s.requestCode >= 0)
					shadowOf(caller.controller.get()).receiveResult(s.intent,
							shadowOf(s.controller.get()).getResultCode(), shadowOf(s.controller.get()).getResultIntent());
				caller.controller.resume();
			}
			close(s);
			changed = true;
			// the caller may have finished and started another screen on the result: start that first
			if (wasTop)
				break;
		}
		if (!changed)
			sleep(10);
	}

	private void push(Intent intent, int requestCode) {
		String cls = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			clearFrom(0);
		else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).controller.get().getClass().getName().equals(cls)) {
					clearFrom(i);
					break;
				}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.controller.get().isFinishing())
			below.controller.pause();
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		try {
			s.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no activity " + cls, e);
		}
		stack.add(s);
		s.controller.setup();
		if (below != null && !below.controller.get().isFinishing())
			below.controller.stop();
	}

	/** Closes every screen, as when the app's task is removed. */
	public void closeAll() {
		clearFrom(0);
	}

	private void clearFrom(int index) {
		while (stack.size() > index)
			close(stack.remove(stack.size() - 1));
	}

	private static void close(Screen s) {
		try {
			if (!s.controller.get().isDestroyed())
				(s.paused ? s.controller : s.controller.pause()).stop().destroy();
		} catch (RuntimeException e) {
			// an activity already paused or stopped by the app itself
			s.controller.destroy();
		}
	}

	private static boolean pause(Screen s) {
		try {
			s.controller.pause();
			return true;
		} catch (RuntimeException e) {
			return false; // as in close
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The dialog on top of the screen, if one is showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts the top screen shows, its dialog's last. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (top() != null)
			collect(top().getWindow().getDecorView(), out);
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the top screen (and its dialog) into a PNG file; needs GraphicsMode NATIVE. */
	public void screenshot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
