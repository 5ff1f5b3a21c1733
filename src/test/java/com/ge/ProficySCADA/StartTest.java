/*
 * Checks the activity from launch to exit: the splash giving way to the connections grid,
 * first-start defaults, the shared connection dialog, the footer's settings and help buttons, and
 * the double back press. Tests drive views by clicking, then inspect DataStorage, started intents
 * and Robolectric's latest dialog, popup and toast.
 */
package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, first start, the connection dialog, help and settings, back. */
public class StartTest extends AppTestBase
{
	@Test
	public void startShowsSplashThenStoredConnections() throws Exception
	{
		// The record is one tab-separated line; its first field becomes the item's label and its
		// third the data's url, as the asserts below show.
		storeConnections("Plant Host\tfalse\tplant1\thttp://\t\t\t491\t\t\tfalse\ttrue\n");
		// The activity is set up by hand so that its first content can be checked before any
		// idling.
		controller = org.robolectric.Robolectric.buildActivity(GoGlobalActivity.class).setup();
		activity = controller.get();
		assertTrue(content() instanceof SplashView);

		// After idle(3100) the content has switched from the splash to the ConnectionsView.
		idle(3100);
		ConnectionsView view = activity.m_ConnectionsView;
		assertEquals(view, content());
		assertTrue(view.getChildAt(0) instanceof HeaderView);
		assertTrue(view.getChildAt(1) instanceof GridView);
		assertEquals(2, items().size());
		assertEquals(2, view.connections.size());
		assertEquals("plant1", item("Plant Host").data.url);
		assertNotNull(item("Plant Host").icon.getDrawable());
		assertTrue(item(string(R.string.add_connection)).data.isAddButton);
		assertNotNull(item(string(R.string.add_connection)).icon.getDrawable());
	}

	@Test
	public void firstStartStoresInitialHostsAndKeepsHiddenDemoGateway()
	{
		startApp();
		// A first start stores the initial hosts, but the grid shows only the add button, so Demo
		// Gateway stays hidden.
		assertEquals(1, items().size());
		assertEquals("Demo Gateway", DataStorage.readStoredData().get(0).name);

		item(string(R.string.add_connection)).performClick();
		ConnectionDialog dialog = (ConnectionDialog) latestDialog();
		dialog.name.setText("plant2");
		dialog.rightButton.performClick();

		assertEquals(2, DataStorage.readStoredData().size());
		// The text typed in the dialog's name field is stored as the url, and the new host goes
		// ahead of Demo Gateway, at index 0.
		assertEquals("plant2", DataStorage.readStoredData().get(0).url);
		assertEquals("Demo Gateway", DataStorage.readStoredData().get(1).name);

		startApp();
		assertEquals(2, items().size());
		assertNotNull(item("plant2"));
		// After a restart Demo Gateway is still stored yet not shown.
		assertNull(item("Demo Gateway"));
	}

	@Test
	public void tappingAnItemOpensTheConnectionDialogOnIt()
	{
		startApp();
		item(string(R.string.add_connection)).performClick();
		ConnectionDialog dialog = (ConnectionDialog) latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.add_connection), dialog.title.getText().toString());
		dialog.name.setText("plant3");
		dialog.rightButton.performClick();
		assertTrue(!dialog.isShowing());

		item("plant3").performClick();
		// Tapping an existing item reopens the same ConnectionDialog object, loaded with that
		// item's data and with its left button relabelled Edit.
		assertTrue(dialog.isShowing());
		assertEquals(item("plant3").data, dialog.data);
		assertEquals("plant3", dialog.name.getText().toString());
		assertEquals(string(R.string.edit), dialog.leftButton.getText().toString());
	}

	@Test
	public void settingsAndHelpButtons() throws Exception
	{
		startApp();
		activity.m_ConnectionsView.footer.getChildAt(1).performClick();
		assertTrue(latestDialog() instanceof SettingsDialog);
		assertTrue(latestDialog().isShowing());
		latestDialog().dismiss();

		click(activity.m_ConnectionsView.footer, string(R.string.help));
		InfoPanel panel = (InfoPanel) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		panel.helpButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		assertEquals("content", intent.getData().getScheme());
		assertEquals("com.ge.ProficySCADA.fileprovider", intent.getData().getAuthority());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Opening the guide first copies the raw resource byte for byte into files/help, named
		// after the app, then shares it as a file-provider content URI with read permission.
		File copy = new File(activity.getFilesDir(), "help/" + string(R.string.app_name) + "_UserGuide.pdf");
		InputStream guide = activity.getResources().openRawResource(R.raw.android_client_user_guide);
		assertTrue(java.util.Arrays.equals(guide.readAllBytes(), Files.readAllBytes(copy.toPath())));

		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// resolves the intent, and the app answers that with the no_pdf alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		panel.helpButton.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.no_pdf), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void backTwiceWithinFiveSecondsFinishes()
	{
		startApp();
		// The first back press only shows the close toast; the second, with no idling between
		// them, finishes the activity.
		activity.onBackPressed();
		assertEquals(string(R.string.main_activity_close), ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
