package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.ShadowNativeInterface;
import gateway.GatewayStandIn;

/** The gateway against its stand-in, reached by URL as a user reaches it. */
public class GatewayTest extends AppTestBase
{
	GatewayStandIn gateway;
	Properties config = new Properties();

	@Before
	public void startGateway() throws Exception
	{
		// One account and two items. Only the first item has an icon, so the list shows one bitmap
		// and one placeholder. awaitApplications waits for exactly these two items.
		config.setProperty("user.alice", "secret");
		config.setProperty("item.1.name", "Calculator");
		config.setProperty("item.1.path", "C:\\Apps\\calc.exe");
		config.setProperty("item.1.icon", "stubs/gateway/calculator.png");
		config.setProperty("item.2.name", "Notes");
		config.setProperty("item.2.path", "C:\\Apps\\notes.exe");
		gateway = new GatewayStandIn(config, 0);
	}

	@After
	public void stopGateway()
	{
		gateway.stop();
	}

	void launch(String url)
	{
		// The URL goes in the "URL" extra in the form g=gateway&hp=port&u=user&p=password.
		controller = Robolectric.buildActivity(GoGlobalActivity.class, new Intent().putExtra("URL", url)).setup();
		activity = controller.get();
		// Gives the activity 3100 ms of idle time before the caller starts polling it.
		idle(3100);
	}

	ApplicationsView login(String user, String password)
	{
		launch("g=localhost&hp=" + gateway.getPort() + "&u=" + user + "&p=" + password);
		return awaitApplications();
	}

	ApplicationsView awaitApplications()
	{
		// The screen is ready only when a gateway connector exists, no host session is open, both
		// items are in the grid and the progress dialog has closed. Checking the item count alone
		// could match while loading is still on screen.
		waitFor("the applications", () -> activity.m_GatewayConnecter != null && activity.m_HostConnecter == null
				&& activity.m_GatewayConnecter.appView.grid.items.size() == 2 && !activity.m_GatewayConnecter.appView.m_ProgressDlg.isShowing());
		return activity.m_GatewayConnecter.appView;
	}

	/**
	 * Finds an item by its visible label. It returns null when no item has that name, so a
	 * misspelt name fails later at the call site.
	 */
	ConnectionItem application(ApplicationsView view, String name)
	{
		for (ViewGroup item : view.grid.items)
			if (((ConnectionItem) item).label.getText().toString().equals(name))
				return (ConnectionItem) item;
		return null;
	}

	/** Launches the calculator and disconnects, leaving its session on the gateway. */
	void runCalculator(ApplicationsView view)
	{
		// Counting windows first lets the wait work even when earlier sessions have already added
		// windows to the task view.
		int windows = activity.m_TaskView.items.size();
		application(view, "Calculator").performClick();
		waitFor("the calculator's window", () -> activity.m_TaskView.items.size() == windows + 1);
		// Disconnecting the host session returns to the application list but leaves the session on
		// the gateway for a later resume.
		disconnectFromGatewaySession(view);
	}

	void logout(ApplicationsView view, int button)
	{
		// Back on the application list asks how to leave. BUTTON_NEUTRAL suspends the sessions and
		// BUTTON_POSITIVE closes them, as closeDestroysTheSessionsAndSuspendKeepsThem checks.
		activity.onBackPressed();
		assertEquals(string(R.string.logout_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(button);
		// Logout is complete only once the connections list is showing and the gateway connector
		// has been released.
		waitFor("the connections screen", () -> content() == activity.m_ConnectionsView && activity.m_GatewayConnecter == null);
	}

	@Test
	public void loginListsThePublishedApplications()
	{
		ApplicationsView view = login("alice", "secret");
		assertEquals(view, content());
		// The header shows the gateway host taken from the g parameter.
		assertEquals("localhost", view.header.title_text_view_.getText().toString());
		// Calculator has an icon path and gets a decoded bitmap. Notes has none and falls back to
		// the server placeholder resource.
		assertTrue(application(view, "Calculator").icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.server_placeholder, shadowOf(application(view, "Notes").icon.getDrawable()).getCreatedFromResId());
		assertTrue(gateway.isLoggedIn("alice"));
	}

	@Test
	public void wrongPasswordOrNoGatewayShowsTheLoginError() throws Exception
	{
		launch("g=localhost&hp=" + gateway.getPort() + "&u=alice&p=wrong");
		waitFor("the error", () -> content() == activity.m_ConnectionsView && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(string(R.string.gateway_error_login_failed) + " : 401",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		int closedPort;
		// Binding to port 0 and closing the socket at once yields a port that very likely has no
		// listener, so the login attempt fails to connect.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// Clears the first error dialog so that the wait below can't match it again.
		ShadowAlertDialog.reset();
		launch("g=localhost&hp=" + closedPort + "&u=alice&p=secret");
		waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// A connect failure puts the exception text after the prefix. Its wording varies, so the
		// test only checks that something follows the prefix.
		assertTrue(message, message.startsWith(string(R.string.gateway_error_login_exception) + " : "));
		assertTrue(message, message.length() > (string(R.string.gateway_error_login_exception) + " : ").length());
		assertEquals(activity.m_ConnectionsView, content());
	}

	@Test
	public void launchingAnItemStartsItsSessionAndKeepsItsWindows()
	{
		ApplicationsView view = login("alice", "secret");
		application(view, "Calculator").performClick();
		awaitSession();
		String session = gateway.sessions().get(0);
		assertTrue(session.startsWith("alice host1 "));
		String sessionId = session.split(" ")[2];
		String command = ShadowNativeInterface.lastCommandLine;
		// The engine command line carries the gateway host, an authority and credentials built
		// from the session id, then the same id, port 491 and the item's path.
		assertTrue(command, command.startsWith("-h localhost -authority authority" + sessionId + " -credentials "));
		assertTrue(command, command.endsWith(" -sessionid " + sessionId + " -hp 491 -a C:\\Apps\\calc.exe "));

		// Disconnecting from the host keeps the window. The task view moves under the application
		// list and still lists the calculator by its path.
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the applications screen", () -> content() == view);
		assertEquals(view, activity.m_TaskView.getParent());
		assertEquals(1, activity.m_TaskView.items.size());
		assertEquals("C:\\Apps\\calc.exe", activity.m_TaskView.items.get(0).label.getText().toString());
	}

	@Test
	public void nextLoginResumesTheSessionsWindows()
	{
		runCalculator(login("alice", "secret"));
		// Suspend logs the user out but leaves the calculator session on the gateway.
		logout(activity.m_GatewayConnecter.appView, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(gateway.isLoggedIn("alice"));
		assertEquals(1, gateway.sessions().size());

		ApplicationsView view = login("alice", "secret");
		// The next login resumes the suspended session, which brings back its one window.
		waitFor("the resumed window", () -> activity.m_TaskView.items.size() == 1);
		TaskItemView task = activity.m_TaskView.items.get(0);
		// The footer's second child opens the task panel on the application list.
		view.footer.getChildAt(1).performClick();
		assertTrue(view.m_TaskViewShowing);
		// Tapping a resumed window reconnects to its host session and activates window 0.
		tap(task);
		waitFor("the window's activation", () -> activity.m_HostConnecter != null && activity.m_TaskView.activeWindowIndex == 0);
		assertEquals(activity.m_HostConnecter.m_RootView, content());
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the applications screen", () -> content() == view && activity.m_HostConnecter == null);

		// Swiping right asks to close the window, and confirming removes it. The session is then
		// left through disconnectFromGatewaySession.
		swipeRight(task);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the window's removal", () -> activity.m_TaskView.items.isEmpty());
		disconnectFromGatewaySession(view);
	}

	@Test
	public void failedResumeStillListsTheApplications()
	{
		runCalculator(login("alice", "secret"));
		logout(activity.m_GatewayConnecter.appView, DialogInterface.BUTTON_NEUTRAL);
		config.setProperty("host", "");
		login("alice", "secret");
		assertEquals(0, activity.m_TaskView.items.size());
	}

	void disconnectFromGatewaySession(ApplicationsView view)
	{
		// Waits for the host session and its toolbar first, because the toolbar field is null
		// until the session view exists.
		waitFor("the session", () -> activity.m_HostConnecter != null && HostConnecter.m_GGToolbarView != null);
		HostConnecter.m_GGToolbarView.m_DisconnectButton.performClick();
		waitFor("the applications screen", () -> content() == view && activity.m_HostConnecter == null);
	}

	@Test
	public void closeDestroysTheSessionsAndSuspendKeepsThem()
	{
		runCalculator(login("alice", "secret"));
		logout(activity.m_GatewayConnecter.appView, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, gateway.sessions().size());

		ApplicationsView view = login("alice", "secret");
		waitFor("the resumed window", () -> activity.m_TaskView.items.size() == 1);
		// A second calculator run adds a second session next to the resumed one.
		runCalculator(view);
		assertEquals(2, gateway.sessions().size());
		// Closing ends both sessions on the gateway, logs out and empties the task view.
		logout(view, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, gateway.sessions().size());
		assertFalse(gateway.isLoggedIn("alice"));
		assertEquals(0, activity.m_TaskView.items.size());
	}

	@Test
	public void gatewayEntryWithoutUserAsksForCredentials() throws Exception
	{
		storeConnections("Plant Gateway\ttrue\tlocalhost\thttp://\t\t\t" + gateway.getPort() + "\t\t\tfalse\ttrue\n");
		startApp();
		item("Plant Gateway").performClick();
		((ConnectionDialog) latestDialog()).rightButton.performClick();
		TempCredentialsDialog credentials = (TempCredentialsDialog) latestDialog();
		// Connecting with an empty user name shows the missing-name message and keeps the
		// credentials dialog open.
		click(credentials.m_Layout, string(R.string.connect));
		assertEquals(string(R.string.username_missing_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(credentials.isShowing());

		credentials.userName.setText("alice");
		credentials.password.setText("secret");
		click(credentials.m_Layout, string(R.string.connect));
		assertFalse(credentials.isShowing());
		awaitApplications();
		assertTrue(gateway.isLoggedIn("alice"));
		// Credentials typed into this dialog serve this login only; the stored entry keeps its
		// empty user and password.
		assertEquals("", DataStorage.readStoredData().get(0).user);
		assertEquals("", DataStorage.readStoredData().get(0).password);
		assertNotNull(activity.m_GatewayConnecter.appView);
	}
}
