package com.ge.ProficySCADA;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the host does and drives it through its own views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	ActivityController<GoGlobalActivity> controller;
	GoGlobalActivity activity;

	/**
	 * Each test gets a new files folder, while FileProvider caches the first one it saw in a
	 * static map; on a device the folder never moves.
	 */
	@org.junit.Before
	public void forgetFileProviderRoots() throws Exception
	{
		// The cache sits in a private static field, reached by reflection. Clearing it makes roots
		// resolve against this test's files folder.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/** Starts GoGlobalActivity and waits past the splash for the connections screen. */
	GoGlobalActivity startApp()
	{
		// setup drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(GoGlobalActivity.class).setup();
		activity = controller.get();
		// 3100 ms of looper time must outlast the splash's delay, or the connections screen is not
		// yet showing.
		idle(3100);
		return activity;
	}

	/** Writes the stored connections file, one tab-separated entry a line, before the app starts. */
	static void storeConnections(String lines) throws java.io.IOException
	{
		// Mode 0 is MODE_PRIVATE, and the name matches DataStorage.FILE_NAME. This must run before
		// startApp, which reads the file.
		try (java.io.FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("CONNECTION_DATA", 0))
		{
			// Encoded with the platform charset while DataStorage reads UTF-8, so test lines
			// should stay ASCII.
			out.write(lines.getBytes());
		}
	}

	/** Adds a host entry through the connection dialog, then connects to it and waits for its window. */
	HostConnecter connect(String address, String user, String password, String application, String commandline)
	{
		item(activity.getString(R.string.add_connection)).performClick();
		ConnectionDialog dialog = (ConnectionDialog) latestDialog();
		dialog.name.setText(address);
		dialog.user.setText(user);
		dialog.password.setText(password);
		// The application text goes into the dialog's autoLaunch field.
		dialog.autoLaunch.setText(application);
		dialog.commandline.setText(commandline);
		dialog.rightButton.performClick();
		// With no description the new entry is labelled by its address. The right button of an
		// existing entry is Connect.
		item(address).performClick();
		dialog.rightButton.performClick();
		return awaitSession();
	}

	HostConnecter awaitSession()
	{
		// One task item means the engine opened its window.
		waitFor("the engine's window", () -> activity.m_TaskView.items.size() == 1);
		return activity.m_HostConnecter;
	}

	void disconnect()
	{
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the connections screen", () -> content() == activity.m_ConnectionsView);
	}

	/** Waits until the engine has received the given events, in order, and nothing else. */
	static void assertEvents(String... expected)
	{
		java.util.List<String> want = java.util.Arrays.asList(expected);
		// Waits only for the count, then demands an exact match, so an extra or reordered event
		// fails.
		waitFor("engine events " + want, () -> engine.ShadowNativeInterface.events.size() >= want.size());
		org.junit.Assert.assertEquals(want, new ArrayList<String>(engine.ShadowNativeInterface.events));
	}

	static void tap(View view)
	{
		view.dispatchTouchEvent(HostSessionTest.touch(android.view.MotionEvent.ACTION_DOWN, 0, 20, 10));
		view.dispatchTouchEvent(HostSessionTest.touch(android.view.MotionEvent.ACTION_UP, 40, 20, 10));
	}

	static void swipeRight(View view)
	{
		view.dispatchTouchEvent(HostSessionTest.touch(android.view.MotionEvent.ACTION_DOWN, 0, 10, 10));
		view.dispatchTouchEvent(HostSessionTest.touch(android.view.MotionEvent.ACTION_MOVE, 30, 200, 10));
		view.dispatchTouchEvent(HostSessionTest.touch(android.view.MotionEvent.ACTION_UP, 60, 400, 10));
	}

	static void idle(long millis)
	{
		// Advances the main looper's clock and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper while other threads work, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition)
	{
		// A 15 s wall-clock limit. Each round advances the looper 50 ms and sleeps 10 ms so
		// background threads make progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	View content()
	{
		// The screen set as content is the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The grid items of the connections screen, first to last. */
	List<ConnectionItem> items()
	{
		List<ConnectionItem> list = new ArrayList<ConnectionItem>();
		for (ViewGroup item : activity.m_ConnectionsView.grid.items)
			list.add((ConnectionItem) item);
		return list;
	}

	ConnectionItem item(String label)
	{
		for (ConnectionItem item : items())
			if (item.label.getText().toString().equals(label))
				return item;
		// null when no label matches, so a caller's performClick then throws.
		return null;
	}

	String string(int id)
	{
		return activity.getString(id);
	}

	static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** Finds the first view under root whose text is the given text. */
	static View viewWithText(View root, String text)
	{
		// Depth first, parent before children.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses a button of the latest alert dialog and lets its handler run. */
	static android.app.AlertDialog press(int which)
	{
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The idle lets the button's posted handler run before the caller checks results.
		alert.getButton(which).performClick();
		idle(10);
		return alert;
	}

	static void click(View root, String text)
	{
		View view = viewWithText(root, text);
		assertTrue("no view with text " + text, view != null);
		view.performClick();
		idle(10);
	}
}
