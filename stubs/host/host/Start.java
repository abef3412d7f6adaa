package host;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.GuideActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app under Robolectric as Android would (the real Application, then the
 * manifest's LAUNCHER activity), prints the texts on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host.servers();
		// Golfers near the default location fix, registered from their own phones.
		Host.golfer("13900000001", "golf01", "老张", 22.545, 114.065);
		Host.golfer("13900000002", "golf02", "小李", 22.56, 114.08);
		Host host = new Host();
		Activity screen = host.launch();
		// The welcome picture fades out after a second or two, as on a device.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			host.pump();
			Thread.sleep(100);
		}
		screen = host.top();
		if (screen instanceof GuideActivity) {
			// A first start shows the guide: page to its end and tap its button, as a person would.
			print(screen);
			((ViewPager) screen.findViewById(R.id.guide_pager)).setCurrentItem(2);
			screen.findViewById(R.id.start).performClick();
			host.pump();
			screen = host.top();
		}
		print(screen);
		File png = new File("target/start.png");
		Host.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(Activity screen) {
		System.out.println("On screen: " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
