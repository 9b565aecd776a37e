/*
 * Starts the app as a device would, from the launcher activity named in the manifest, found
 * through the package manager and loaded by class name. It then runs the main looper for two
 * seconds and checks which activity was started next. With no saved state this is the guide; after
 * signIn it is the main screen.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Job: start. The launcher of the manifest, as the device starts the app. */
public class StartTest extends AppTest {

	private void launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(ReflectionHelpers.loadClass(getClass().getClassLoader(), launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void firstRunShowsGuide() {
		launch();
		assertEquals(ActivityGuide.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void savedSessionOpensMain() throws Exception {
		signIn("13800000001", "小明");
		launch();
		Intent main = nextStarted();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
	}
}
