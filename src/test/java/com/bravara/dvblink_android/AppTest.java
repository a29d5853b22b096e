package com.bravara.dvblink_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.launcher.AppLauncher;
import standin.launcher.Device;
import standin.tvserver.TvServer;

/**
 * Base of the job tests: a fresh stand-in server on a free loopback port, saved as the current
 * server, and the device that runs the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class AppTest {
	protected final Device device = new Device();
	protected int port;

	@Before
	public void startServer() throws Exception {
		TvServer.start(0);
		port = TvServer.getPort();
		AppLauncher.saveServer(port);
	}

	@After
	public void stopServer() {
		device.closeAll();
		TvServer.stop();
	}

	/** Starts an activity of the app with an intent, as the app or the launcher would. */
	protected Activity start(Class<? extends Activity> cls, Intent intent) {
		return device.start(intent.setClass(RuntimeEnvironment.getApplication(), cls));
	}

	/** Opens the guide as the splash screen does and waits until its start-up chain has loaded. */
	protected GuideActivity openGuide() {
		start(GuideActivity.class, new Intent());
		try {
			device.waitFor("the guide", 30000, () -> device.top() instanceof GuideActivity && loaded((GuideActivity) device.top()));
		} catch (AssertionError e) {
			throw new AssertionError("guide state " + ((GuideActivity) device.top()).state_, e);
		}
		return (GuideActivity) device.top();
	}

	private static boolean loaded(GuideActivity guide) {
		return guide.profiles != null && guide.profiles.size() > 1 && guide.state_ == EGuideActivityState.EGAS_READY;
	}

	/** Waits until the top screen is of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitForScreen(Class<T> cls) {
		device.waitFor(cls.getSimpleName(), 20000, () -> cls.isInstance(device.top()));
		return (T) device.top();
	}

	/** Clicks a view as a tap would, then lets the app react. */
	protected void click(View v) {
		v.performClick();
		device.run(0);
	}

	/** The alert dialog now showing, or an assertion error. */
	protected AlertDialog alert() {
		device.waitFor("a dialog", 20000, () -> Device.dialog() instanceof AlertDialog);
		return (AlertDialog) Device.dialog();
	}
}
