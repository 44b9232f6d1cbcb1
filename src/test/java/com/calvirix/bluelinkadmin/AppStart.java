package com.calvirix.bluelinkadmin;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric with the stand-in unit in range (README: mvn -q test -Dtest=AppStart):
 * the unit is listed and chosen, and both pages are printed as the screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView devices = (ListView) main.findViewById(android.R.id.list);
		System.out.println("== " + main.getTitle() + ": devices\n" + devices.getAdapter().getItem(0));

		shadowOf(devices).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlueLinkUnit.CONNECT_MS));
		ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
		int[] lists = {R.id.listViewConfig, R.id.listViewJbus};
		for (int page = 0; page < lists.length; page++) {
			pager.setCurrentItem(page);
			ShadowLooper.idleMainLooper();
			System.out.println("\n== " + pager.getAdapter().getPageTitle(page));
			ListView list = (ListView) tab.findViewById(lists[page]);
			for (int row = 0; row < list.getAdapter().getCount(); row++) {
				StringBuilder text = new StringBuilder();
				shown(list.getAdapter().getView(row, null, list), text);
				System.out.println(text.toString().trim() + "\n");
			}
		}
	}

	/** The text of each shown view: a check box or radio button with its state, [x] or [ ]. */
	static void shown(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CompoundButton) {
			text.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
		}
		if (view instanceof TextView && (view instanceof CompoundButton || ((TextView) view).getText().length() > 0)) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
