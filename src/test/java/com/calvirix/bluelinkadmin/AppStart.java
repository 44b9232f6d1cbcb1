package com.calvirix.bluelinkadmin;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the stand-in unit in range (README: mvn -q test -Dtest=AppStart):
 * the unit is listed and chosen, and both pages are printed as the screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Screens {

	@Test
	public void startsAndPrintsBothPages() {
		MainTabActivity tab = connect();
		ListView devices = main.findViewById(android.R.id.list);
		System.out.println("== " + main.getTitle() + ": devices\n" + devices.getAdapter().getItem(0));

		ViewPager pager = tab.findViewById(R.id.pager);
		int[] lists = {R.id.listViewConfig, R.id.listViewJbus};
		for (int page = 0; page < lists.length; page++) {
			pager.setCurrentItem(page);
			idle(0);
			System.out.println("\n== " + pager.getAdapter().getPageTitle(page));
			for (int row = 0; row < list(lists[page]).getAdapter().getCount(); row++) {
				System.out.println(shown(lists[page], row).trim() + "\n");
			}
		}
	}
}
