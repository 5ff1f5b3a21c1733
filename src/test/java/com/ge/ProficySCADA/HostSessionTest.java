package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import engine.ShadowNativeInterface;

/** A host session on the engine stand-in, started from the connections screen. */
public class HostSessionTest extends AppTestBase
{
	static MotionEvent touch(int action, long time, float... xy)
	{
		// xy holds one x,y pair per finger, and pointer ids are the pair indices. So
		// (100,100,300,100) gives pointer 0 at (100,100) and pointer 1 at (300,100).
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static float[] matrix()
	{
		float[] values = new float[9];
		// Indices 0, 2 and 5 are the x scale, x translation and y translation in Android's 3x3
		// matrix layout.
		HostConnecter.m_GGScreenView.m_Matrix.getValues(values);
		return values;
	}

	static void writeSettings(boolean autoHideToolbar, boolean autoConnect, String autoLaunch, int width, int height)
	{
		StartupSettings settings = new StartupSettings();
		settings.m_autoHideToolbar = autoHideToolbar;
		settings.m_autoConnect = autoConnect;
		settings.m_autoLaunch = autoLaunch;
		settings.m_resolutionWidth = width;
		settings.m_resolutionHeight = height;
		settings.writeSettings(org.robolectric.RuntimeEnvironment.getApplication());
	}

	@Test
	public void connectShowsTheSessionThatTheEnginePainted()
	{
		// The autolaunch name "Desk App" becomes the -a argument.
		writeSettings(false, false, "Desk App", 0, 0);
		startApp();
		item(string(R.string.add_connection)).performClick();
		ConnectionDialog dialog = (ConnectionDialog) latestDialog();
		dialog.name.setText("plant1");
		dialog.user.setText("bob smith");
		dialog.password.setText("p w");
		// Extra command-line text is appended at the end.
		dialog.commandline.setText("-k 1");
		dialog.rightButton.performClick();
		item("plant1").performClick();
		dialog.rightButton.performClick();
		HostConnecter host = activity.m_HostConnecter;
		assertTrue(host.m_ConnectingProgress.isShowing());

		awaitSession();
		assertEquals(host.m_RootView, content());
		assertNotNull(host.backgroundImage.getDrawable());
		assertEquals(host.m_HostPanel, HostConnecter.m_GGToolbarView.getParent());
		assertEquals(host.m_HostPanel, HostConnecter.m_GGScreenView.getParent());
		assertFalse(host.m_ConnectingProgress.isShowing());
		// User, password and app are wrapped in quotes, so values with spaces stay whole; the host
		// is not quoted.
		assertEquals("-h plant1 -u \"bob smith\" -p \"p w\" -hp 491 -a \"Desk App\" -k 1", ShadowNativeInterface.lastCommandLine);
		Bitmap session = HostConnecter.m_GGScreenView.getBitmap();
		assertEquals(ShadowNativeInterface.colorFor("plant1", "Desk App"), session.getPixel(session.getWidth() - 1, session.getHeight() - 1));
		assertEquals("Desk App", activity.m_TaskView.items.get(0).label.getText().toString());
		disconnect();
	}

	@Test
	public void logOffAndDoubleBackDisconnect()
	{
		startApp();
		connect("plant1", "", "", "", "");
		disconnect();
		assertEquals(0, activity.m_TaskView.items.size());
		assertNull(activity.m_HostConnecter);

		item("plant1").performClick();
		((ConnectionDialog) latestDialog()).rightButton.performClick();
		awaitSession();
		// The first back only shows a toast and keeps the session. A second back, after 1 s,
		// disconnects.
		activity.onBackPressed();
		assertEquals(string(R.string.host_connection_close), ShadowToast.getTextOfLatestToast());
		idle(1000);
		assertNotNull(activity.m_HostConnecter);
		activity.onBackPressed();
		waitFor("the connections screen", () -> content() == activity.m_ConnectionsView);
		assertEquals(0, activity.m_TaskView.items.size());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void tapScrollTextAndKeyboardExtensionReachTheEngine()
	{
		startApp();
		HostConnecter host = connect("plant1", "", "", "", "");
		HostScreenView view = HostConnecter.m_GGScreenView;
		// At xhdpi the initial scale is 2.
		assertEquals(2.0f, matrix()[0], 0.001);
		ShadowNativeInterface.events.clear();

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100, 60));
		// A tap at (100,60) on screen maps through the scale of 2 to (50,30) in session
		// coordinates, sent once for down and once for up.
		assertEvents("touch 1 50 30", "touch 2 50 30");

		ShadowNativeInterface.events.clear();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 300, 100));
		// Two fingers moving down together scroll: the scroll label appears and one scroll event
		// reaches the engine. The label goes away once the fingers lift and 3100 ms pass.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 100, 200, 300, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 100, 212, 300, 212));
		assertNotNull(viewWithText(host.m_HostPanel, string(R.string.scroll)));
		assertEvents("touch 6 0 1120");
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 100, 212, 300, 212));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100, 212));
		idle(3100);
		assertNull(viewWithText(host.m_HostPanel, string(R.string.scroll)));

		ShadowNativeInterface.events.clear();
		// The hidden text field is compared with its previous text. "ab" sends the new text.
		// Changing to "ac" sends Android key 67 (delete) and then "c", and the newline becomes key
		// 66 (Enter).
		host.m_HiddenTextView.setText("ab");
		host.m_HiddenTextView.setText("ac");
		host.m_HiddenTextView.setText("ac\n");
		assertEvents("key 9 1 2 0 0 ab", "key 67 1 2 0 9 ", "key 9 1 2 0 0 c", "key 66 1 2 0 10 ");

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		HostConnecter.m_GGToolbarView.m_KeyboardButton.performClick();
		idle(10);
		// The keyboard button toggles the soft keyboard and the extension bar together.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		KeyboardExtension extension = HostConnecter.m_GGKeyboardExtensionView;
		assertEquals(View.VISIBLE, extension.getVisibility());

		ShadowNativeInterface.events.clear();
		// The Ctrl code is sent before and after the page-up key, whose code has bit 0x10000 set.
		// After that key the toggle is no longer active.
		extension.m_CtrlButton.performClick();
		assertTrue(extension.isTogglesActive());
		click(extension, "pg up");
		assertFalse(extension.isTogglesActive());
		assertEvents("extkey 7441 1 0", "extkey " + (18721 | 0x10000) + " 0 0", "extkey 7441 1 1");

		HostConnecter.m_GGToolbarView.m_KeyboardButton.performClick();
		idle(10);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.GONE, extension.getVisibility());
		disconnect();
	}

	@Test
	public void zoomButtonZoomRectsOutlineAndClear()
	{
		startApp();
		connect("plant1", "", "", "", "");
		HostScreenView view = HostConnecter.m_GGScreenView;
		ToolbarView toolbar = HostConnecter.m_GGToolbarView;

		// With auto-zoom on, a zoom rect near the top-left zooms to scale 2 without panning, once
		// 600 ms have passed.
		NativeInterface.zoomRectFromNative(10, 10, 60, 40, false);
		idle(600);
		float[] zoomed = matrix();
		assertEquals(2.0f, zoomed[0], 0.001);
		assertEquals(0f, zoomed[2], 0.001);

		// Turning auto-zoom off resets the scale to 1, and later zoom rects have no effect.
		toolbar.m_AutoZoomButton.performClick();
		assertEquals(string(R.string.auto_zoom_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.zoom_disabled, shadowOf(toolbar.autoZoomImage.getDrawable()).getCreatedFromResId());
		assertEquals(1.0f, matrix()[0], 0.001);
		NativeInterface.zoomRectFromNative(10, 10, 60, 40, false);
		idle(600);
		assertEquals(1.0f, matrix()[0], 0.001);

		toolbar.m_AutoZoomButton.performClick();
		assertEquals(string(R.string.auto_zoom_on), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.zoom_enabled, shadowOf(toolbar.autoZoomImage.getDrawable()).getCreatedFromResId());
		// A rect further from the origin zooms and pans left, so the x translation becomes
		// negative.
		NativeInterface.zoomRectFromNative(100, 100, 160, 140, false);
		idle(600);
		assertEquals(2.0f, matrix()[0], 0.001);
		assertTrue(matrix()[2] < 0);

		NativeInterface.sizeMoveRectFromNative(5, 6, 50, 60);
		assertEquals(new Rect(5, 6, 50, 60), view.m_SizeMoveRect);

		// After clearing, the pixels read as 0 (transparent).
		NativeInterface.clearBitmapFromNative();
		idle(10);
		assertEquals(0, view.getBitmap().getPixel(1, 1));
		disconnect();
	}

	@Test
	public void tasksPanelActivatesAndClosesWindows()
	{
		startApp();
		HostConnecter host = connect("plant1", "", "", "Calc", "");
		TaskItemView task = activity.m_TaskView.items.get(0);
		// -1 means no window has been activated yet.
		assertEquals(-1, activity.m_TaskView.activeWindowIndex);
		task.layout(0, 0, 300, 100);
		// In a 300x100 item the icon is inset 10 px, giving an 80 px square.
		assertEquals(new Rect(10, 10, 90, 90), new Rect(task.icon.getLeft(), task.icon.getTop(), task.icon.getRight(), task.icon.getBottom()));

		HostConnecter.m_GGToolbarView.m_TasksButton.performClick();
		assertTrue(host.m_TaskViewShowing);
		assertEquals(View.VISIBLE, activity.m_TaskView.getVisibility());

		// Tapping a task hides the panel and activates that window.
		tap(task);
		assertFalse(host.m_TaskViewShowing);
		waitFor("the window's activation", () -> activity.m_TaskView.activeWindowIndex == 0);

		swipeRight(task);
		assertEquals(string(R.string.close_task), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the window's removal", () -> activity.m_TaskView.items.isEmpty());
		disconnect();
	}

	@Test
	public void sessionSizeFollowsViewSettingsOrGeometry()
	{
		startApp();
		connect("plant1", "", "", "", "");
		HostScreenView view = HostConnecter.m_GGScreenView;
		// With no size given, the session bitmap matches the view.
		assertEquals(view.getWidth(), view.getBitmap().getWidth());
		assertEquals(view.getHeight(), view.getBitmap().getHeight());

		ShadowNativeInterface.events.clear();
		view.draw(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// The session resizes after a delay: 1100 ms later the bitmap is 200 wide and a resolution
		// event reports 200x150.
		view.layout(0, 0, 200, 150);
		idle(1100);
		assertEquals(200, view.getBitmap().getWidth());
		assertEvents("resolution 200 150");
		disconnect();

		// -geometry on the command line sets the session size instead of the view size.
		connect("plant2", "", "", "", "-geometry 640x480");
		assertEquals(640, HostConnecter.m_GGScreenView.getBitmap().getWidth());
		assertEquals(480, HostConnecter.m_GGScreenView.getBitmap().getHeight());
		disconnect();

		// The resolution in the startup settings applies to the next connect when no -geometry is
		// given.
		writeSettings(false, false, "", 800, 600);
		item("plant1").performClick();
		((ConnectionDialog) latestDialog()).rightButton.performClick();
		awaitSession();
		assertEquals(800, HostConnecter.m_GGScreenView.getBitmap().getWidth());
		assertEquals(600, HostConnecter.m_GGScreenView.getBitmap().getHeight());
		disconnect();
	}

	@Test
	public void autoHideToolbarHidesAndATapShowsIt() throws Exception
	{
		writeSettings(true, false, "", 0, 0);
		startApp();
		connect("plant1", "", "", "", "");
		ToolbarView toolbar = HostConnecter.m_GGToolbarView;
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// With auto-hide on, the toolbar starts visible and then hides on its own.
		waitFor("the toolbar to hide", () -> toolbar.getVisibility() == View.INVISIBLE);

		HostScreenView view = HostConnecter.m_GGScreenView;
		// A 600 ms press and release shows the toolbar again. It is still visible after 2 s of
		// real time and hides later.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 30, 30));
		idle(600);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 600, 30, 30));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		Thread.sleep(2000);
		idle(10);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		waitFor("the toolbar to hide again", () -> toolbar.getVisibility() == View.INVISIBLE);
		disconnect();
	}

	@Test
	public void autoConnectStartsTheAutolaunchEntryUnlessTheSplashIsDoubleTapped()
	{
		startApp();
		connect("plant1", "", "", "", "");
		disconnect();
		writeSettings(false, true, "", 0, 0);

		controller = Robolectric.buildActivity(GoGlobalActivity.class).setup();
		activity = controller.get();
		// Two clicks on the splash cancel auto-connect, so after 3100 ms the connections list
		// shows with no session.
		content().performClick();
		content().performClick();
		idle(3100);
		assertNull(activity.m_HostConnecter);
		assertEquals(activity.m_ConnectionsView, content());

		// Without the double tap, auto-connect starts plant1, the entry connected earlier in this
		// test.
		startApp();
		awaitSession();
		assertTrue(ShadowNativeInterface.lastCommandLine.startsWith("-h plant1 "));
		disconnect();
	}

	@Test
	public void launchByUrl()
	{
		// hp=600 replaces 491, k=1 is appended as -k 1, and az=true turns auto-zoom on.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("remotesession://h=host1&u=bob&p=pw&a=Calc&hp=600&az=true&k=1&returnURL=finish"));
		controller = Robolectric.buildActivity(GoGlobalActivity.class, intent).setup();
		activity = controller.get();
		idle(3100);
		awaitSession();
		assertEquals("-h host1 -u \"bob\" -p \"pw\" -hp 600 -a \"Calc\" -k 1 ", ShadowNativeInterface.lastCommandLine);
		assertTrue(HostConnecter.m_GGScreenView.m_bIsAutoZoom);
		// Because a returnURL was given, disconnecting finishes the activity.
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the activity to finish", () -> activity.isFinishing());

		// An empty u and a missing p are left out of the command line, and the port falls back to
		// 491. az=false leaves auto-zoom off, and with no returnURL the activity keeps running
		// after disconnect.
		intent = new Intent().putExtra("URL", "h=host2&u=&az=false");
		controller = Robolectric.buildActivity(GoGlobalActivity.class, intent).setup();
		activity = controller.get();
		idle(3100);
		awaitSession();
		assertEquals("-h host2 -hp 491 ", ShadowNativeInterface.lastCommandLine);
		assertFalse(HostConnecter.m_GGScreenView.m_bIsAutoZoom);
		disconnect();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void engineRequestsToolbarsZoomKeysAndChannels()
	{
		startApp();
		HostConnecter host = connect("plant1", "", "", "", "");
		// Each new sub-toolbar hides the one below it, and while any sub-toolbar is shown the main
		// toolbar is hidden.
		ViewGroup first = host.requestToolbarView(1, 200);
		ViewGroup second = host.requestToolbarView(2, 200);
		ViewGroup third = host.requestToolbarView(3, 200);
		assertEquals(View.INVISIBLE, first.getVisibility());
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals(View.VISIBLE, third.getVisibility());
		assertEquals(View.INVISIBLE, HostConnecter.m_GGToolbarView.getVisibility());
		// Passing 3 removes only the third sub-toolbar. The no-argument form removes all of them
		// and shows the main toolbar again.
		host.removeSubToolbars(3);
		assertNull(third.getParent());
		assertEquals(host.m_HostPanel, second.getParent());
		host.removeSubToolbars();
		assertNull(first.getParent());
		assertNull(second.getParent());
		assertEquals(View.VISIBLE, HostConnecter.m_GGToolbarView.getVisibility());

		HostScreenView view = HostConnecter.m_GGScreenView;
		view.GOMAXFocusRect(new Rect(20, 20, 60, 40), new Rect(10, 10, 80, 50), false);
		// The scale is still 1 right after the call and reaches 2 only once 600 ms have passed.
		assertEquals(1.0f, matrix()[0], 0.001);
		idle(600);
		assertEquals(2.0f, matrix()[0], 0.001);
		// A focus rect further in pans the view by -120 on x.
		view.GOMAXFocusRect(new Rect(140, 140, 170, 170), new Rect(100, 100, 180, 180), false);
		idle(600);
		assertEquals(-120f, matrix()[2], 0.001);
		view.GOMAXFocusRect(new Rect(140, 140, 170, 170), new Rect(100, 100, 180, 180), true);
		idle(600);
		// A pan rect near the origin brings both translations back to 0.
		view.GOMAXPanRect(new Rect(20, 20, 30, 30));
		assertEquals(0f, matrix()[2], 0.001);
		assertEquals(0f, matrix()[5], 0.001);

		ShadowNativeInterface.events.clear();
		// Each key and channel callback logs one event, in call order. The 64-bit data callback
		// keeps its full 1 << 40 value, while the 32-bit variants log under their own names.
		view.sendKeyCode(65, true);
		NativeInterface.processDataAvailableFromNative(1L << 40, 2, 3, 4);
		NativeInterface.processChannelClosedFromNative(5, 6, 7);
		NativeInterface.processConnectionEndedFromNative(8, 9, 10);
		NativeInterface.channelProcessorQuitFromNative(11);
		NativeInterface.processDataAvailableFromNative32(12, 13, 14, 15);
		NativeInterface.processChannelClosedFromNative32(16, 17, 18);
		NativeInterface.processConnectionEndedFromNative32(19, 20, 21);
		NativeInterface.channelProcessorQuitFromNative32(22);
		assertEvents("gomaxkey 65 true", "data " + (1L << 40) + " 2 3 4", "closed 5 6 7", "ended 8 9 10", "quit 11",
				"data32 12 13 14 15", "closed32 16 17 18", "ended32 19 20 21", "quit32 22");
		disconnect();
	}
}
