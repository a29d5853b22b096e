/*
 * Stand-in for a phone's launcher: starts the stand-in TV server on 127.0.0.1 (port 8100, or
 * -Dport=N), saves it as the current server (unless -Dserver=none), launches SplashActivity as a
 * launcher does, lets the app run for -Dseconds=N (default 15), then prints the texts of the screen
 * it reached and saves its screenshot to target/screen.png. Run through the README's command.
 */
package standin.launcher;

import android.app.Activity;
import android.content.Intent;

import com.bravara.dvblink_android.SettingsManager;
import com.bravara.dvblink_android.SplashActivity;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.ServerSettingsList;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.tvserver.TvServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppLauncher {

	/** Saves 127.0.0.1:port as the current server, as the server form of the app would. */
	public static void saveServer(int port) {
		SettingsManager settings = new SettingsManager(Robolectric.buildActivity(Activity.class).get());
		ServerSettings ss = new ServerSettings();
		ss.serverId = java.util.UUID.randomUUID().toString();
		ss.serverName = "Stand-in TV server";
		ss.serverAddress = "127.0.0.1";
		ss.serverPort = port;
		ss.userName = "user";
		ss.password = "admin";
		settings.setServerSettings(ss);
		ServerSettingsList list = new ServerSettingsList();
		list.add(ss);
		settings.setServerSettingsList(list);
	}

	@Test
	public void launch() throws Exception {
		int port = Integer.getInteger("port", 8100);
		TvServer.start(port);
		try {
			if (!"none".equals(System.getProperty("server")))
				saveServer(port);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
					.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Device device = new Device();
			device.start(intent);
			device.run(Integer.getInteger("seconds", 15) * 1000L);
			System.out.println("Screen: " + device.top().getClass().getSimpleName());
			for (String text : device.texts())
				System.out.println("  " + text);
			File png = new File("target/screen.png");
			device.screenshot(png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			TvServer.stop();
		}
	}
}
