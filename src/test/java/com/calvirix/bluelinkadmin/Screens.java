package com.calvirix.bluelinkadmin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import bluelinkunit.BlueLinkUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: drives the app from its start to the tabbed screen of the stand-in unit, and reads
 * and taps its rows.
 */
abstract class Screens {
	static final int FRIENDLY_NAME = 0, FM_VERSION = 1, VIN = 2, UNIT_TIME = 3, JBUS_CONFIG = 4, ODOMETERS = 5, DEVELOPER_MODE = 6;
	static final int ENGINE_STATE = 0, RPM_AND_SPEED = 1;

	MainActivity main;
	ActivityController<MainTabActivity> tab;
	BlueLinkUnit unit;

	MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		unit = BlueLinkUnit.get();
		idle(0);
		return main;
	}

	/** Chooses the listed unit and waits until the tabbed screen has connected and read it. */
	MainTabActivity connect() {
		ListView devices = start().findViewById(android.R.id.list);
		shadowOf(devices).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		tab = Robolectric.buildActivity(MainTabActivity.class, next).setup();
		idle(BlueLinkUnit.CONNECT_MS);
		return tab.get();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	ListView list(int id) {
		return tab.get().findViewById(id);
	}

	View row(int listId, int position) {
		ListView list = list(listId);
		return list.getAdapter().getView(position, null, list);
	}

	/** What a row shows, as AppStart prints it. */
	String shown(int listId, int position) {
		StringBuilder text = new StringBuilder();
		shown(row(listId, position), text);
		return text.toString();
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

	/** Taps a row of the Configuration page and returns the dialog it opens. */
	AlertDialog tapConfig(int position) {
		ListView list = list(R.id.listViewConfig);
		list.performItemClick(row(R.id.listViewConfig, position), position, position);
		idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static EditText input(AlertDialog dialog) {
		return (EditText) shadowOf(dialog).getView();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}
