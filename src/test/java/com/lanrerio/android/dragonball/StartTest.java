/*
 * Launches the app under Robolectric and checks what a start shows: the main screen with its five
 * tabs, the guide screen on the first launch only, and where a guest ends up after tapping the
 * message tab and backing out.
 */
package com.lanrerio.android.dragonball;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lanrerio.android.dragonball.activity.GuideActivity;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.LogInActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

import host.Host;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheMainScreenWithItsFiveTabs() {
		MainActivity main = (MainActivity) host.launch();
		// The tab bar's texts, read in layout order, must match the five tab strings in exactly
		// this order.
		assertEquals(Arrays.asList(main.getString(R.string.near), main.getString(R.string.discovery),
				main.getString(R.string.message), main.getString(R.string.contact), main.getString(R.string.mine)),
				Host.texts(main.findViewById(R.id.tab)));
	}

	@Test
	public void guideOpensOncePerVersionAndItsLastPageButtonClosesIt() {
		host.launch();
		// Advancing the main looper by one second lets posted or delayed start work run before the
		// top screen is looked up as the guide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.pump();
		GuideActivity guide = host.top(GuideActivity.class);
		View start = guide.findViewById(R.id.start);
		// The start button stays hidden until the pager reaches index 2, its third page.
		assertEquals(View.INVISIBLE, start.getVisibility());
		((android.support.v4.view.ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		host.pump();
		host.top(MainActivity.class).finish();
		host.pump();

		// On the second launch the top screen must be MainActivity, so the guide is not shown
		// again.
		host.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.pump();
		host.top(MainActivity.class);
	}

	@Test
	public void guestTappingTheMessageTabIsSentToLogInAndStaysOnTheLastTabAfterBack() {
		MainActivity main = (MainActivity) host.launch();
		TabView tabs = (TabView) main.findViewById(R.id.tab);
		tabs.getChildAt(2).performClick();
		host.pump();
		host.top(LogInActivity.class);
		host.back();
		assertEquals(main, host.top());
		// Index 0 shows the guest was not left on the message tab, index 2, after backing out of
		// login.
		assertEquals(0, tabs.getCurrentIndex());
	}
}
