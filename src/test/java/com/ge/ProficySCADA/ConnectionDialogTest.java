/*
 * Drives the connection dialog after a fresh app start through each of its modes. These are adding
 * with only a Save button, viewing a stored entry with Edit and Connect, editing with Delete and
 * Save, and confirming a deletion. Each check reads the grid labels through item and the stored
 * file through DataStorage, so it verifies both the screen and the saved entries. The connect test
 * also waits for the engine's command line and then ends the session, so the connections screen
 * comes back.
 */
package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.ShadowNativeInterface;

/** Adding, editing, deleting and connecting entries through the connection dialog. */
public class ConnectionDialogTest extends AppTestBase
{
	/**
	 * Clicking a grid item opens its dialog; the newest dialog Robolectric has recorded is
	 * returned.
	 */
	ConnectionDialog open(String label)
	{
		item(label).performClick();
		return (ConnectionDialog) latestDialog();
	}

	/**
	 * Fills in only the address and the description, then presses the right button, which is Save
	 * in add mode.
	 */
	ConnectionDialog addHost(String address, String description)
	{
		ConnectionDialog dialog = open(string(R.string.add_connection));
		dialog.name.setText(address);
		dialog.description.setText(description);
		dialog.rightButton.performClick();
		return dialog;
	}

	/**
	 * Looks entries up by address, because the label and the stored name may be the description
	 * instead; returns null when no entry has that address.
	 */
	static ConnectionData stored(String url)
	{
		for (ConnectionData data : DataStorage.readStoredData())
			if (data.url.equals(url))
				return data;
		return null;
	}

	@Test
	public void addHostWithSaveOnly()
	{
		startApp();
		ConnectionDialog dialog = open(string(R.string.add_connection));
		assertEquals(View.INVISIBLE, dialog.leftButton.getVisibility());
		assertEquals(string(R.string.save), dialog.rightButton.getText().toString());
		assertTrue(dialog.name.isEnabled());
		// The surrounding spaces must be trimmed, since the entry is then found as plant1.
		dialog.name.setText("  plant1 ");
		dialog.user.setText("op");
		dialog.rightButton.performClick();

		assertFalse(dialog.isShowing());
		assertNotNull(item("plant1"));
		ConnectionData data = stored("plant1");
		// No port was entered, so the stored port is the default 491.
		assertEquals("491", data.port);
		assertEquals("op", data.user);
		assertFalse(data.isGateway);

		addHost("plant2", "Boiler room");
		assertNotNull(item("Boiler room"));
		assertEquals("Boiler room", stored("plant2").name);
	}

	@Test
	public void editedGatewayEntryKeepsTheChosenSsl() throws Exception
	{
		// One gateway entry over http on port 8080, with autolaunch false and auto zoom true in
		// the last two fields.
		storeConnections("Plant Gateway\ttrue\tgateway1\thttp://\t\t\t8080\t\t\tfalse\ttrue\n");
		startApp();
		ConnectionDialog dialog = open("Plant Gateway");
		dialog.leftButton.performClick();
		assertEquals(View.VISIBLE, dialog.sslRow.getVisibility());
		dialog.ssl.setChecked(true);
		dialog.rightButton.performClick();
		assertEquals("https://", stored("gateway1").protocol);
	}

	@Test
	public void blankAddressIsRefused()
	{
		startApp();
		// A whitespace-only address counts as missing: an alert appears, the grid keeps only the
		// add entry, and the file keeps its one entry.
		addHost("   ", "");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.data_missing), shadowOf(alert).getTitle().toString());
		assertEquals(string(R.string.connection_missing_msg), shadowOf(alert).getMessage().toString());
		assertEquals(1, items().size());
		assertEquals(1, DataStorage.readStoredData().size());
	}

	@Test
	public void viewThenEditAndSave()
	{
		startApp();
		addHost("plant1", "Press");
		ConnectionDialog dialog = open("Press");
		// An existing entry opens read-only, with Edit and Connect.
		assertFalse(dialog.name.isEnabled());
		assertEquals(string(R.string.edit), dialog.leftButton.getText().toString());
		assertEquals(string(R.string.connect), dialog.rightButton.getText().toString());

		dialog.leftButton.performClick();
		assertTrue(dialog.name.isEnabled());
		assertEquals(string(R.string.delete), dialog.leftButton.getText().toString());
		assertEquals(string(R.string.save), dialog.rightButton.getText().toString());
		dialog.description.setText("Press line 2");
		dialog.port.setText("4000");
		dialog.rightButton.performClick();

		// Saving relabels the same grid item rather than adding one, so two items remain: the add
		// entry and this host.
		assertNull(item("Press"));
		assertNotNull(item("Press line 2"));
		assertEquals("Press line 2", stored("plant1").name);
		assertEquals("4000", stored("plant1").port);
		assertEquals(2, items().size());
	}

	@Test
	public void deleteAsksAndOnlyConfirmationDeletes()
	{
		startApp();
		addHost("plant1", "");
		ConnectionDialog dialog = open("plant1");
		dialog.leftButton.performClick();
		// In edit mode the left button is Delete, and it asks before deleting.
		dialog.leftButton.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.delete_connection), shadowOf(ask).getTitle().toString());
		// The negative answer keeps both the grid item and the stored entry.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(item("plant1"));
		assertNotNull(stored("plant1"));

		dialog.leftButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(item("plant1"));
		assertNull(stored("plant1"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void connectStartsTheSessionAndMakesTheEntryAutolaunch()
	{
		startApp();
		addHost("plant1", "");
		addHost("plant2", "");
		ConnectionDialog dialog = open("plant2");
		// In view mode the right button is Connect.
		dialog.rightButton.performClick();

		assertFalse(dialog.isShowing());
		assertNotNull(activity.m_HostConnecter);
		// Once the session runs, the engine's command line starts with -h followed by the address.
		waitFor("the session", () -> ShadowNativeInterface.lastCommandLine != null
				&& ShadowNativeInterface.lastCommandLine.startsWith("-h plant2 "));
		List<ConnectionData> all = DataStorage.readStoredData();
		assertTrue(stored("plant2").autolaunch);
		assertFalse(stored("plant1").autolaunch);
		// The hidden Demo Gateway is written after the visible entries, so it is the last entry
		// read back.
		assertEquals("Demo Gateway", all.get(all.size() - 1).name);

		// Ends the session, so the app is back on the connections screen before the test finishes.
		activity.m_HostConnecter.terminateConnection(0);
		waitFor("the connections screen", () -> content() == activity.m_ConnectionsView);
	}

	@Test
	public void backClosesOnlyTheOpenDialog()
	{
		startApp();
		ConnectionDialog dialog = open(string(R.string.add_connection));
		// Back closes only the open dialog, here and for settings, and does not finish the
		// activity.
		activity.onBackPressed();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.showSettings();
		activity.onBackPressed();
		assertFalse(latestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}
