/*
 * Drives the settings dialog in the running activity and checks what each way of closing it leaves
 * in storage. Each test starts the app and opens a SettingsDialog from the footer, the options
 * menu or showSettings. It edits the dialog's widgets directly, then closes it by button, back
 * press, apply() or reset. A fresh StartupSettings shows the stored values, and the files
 * STARTUP_DATA and GGPrivateCertFile.cer show what was written or deleted. A second startApp call
 * acts as a restart, so the test can check what the dialog reloads.
 */
package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings dialog and reset. */
public class SettingsTest extends AppTestBase
{
	/**
	 * Relies on the settings button being the footer's second child; if the footer order changes,
	 * the cast of the latest dialog fails before any assertion runs.
	 */
	SettingsDialog openFromButton()
	{
		activity.m_ConnectionsView.footer.getChildAt(1).performClick();
		return (SettingsDialog) latestDialog();
	}

	/**
	 * At xhdpi the scale-resolution row is visible, while the default configuration in the next
	 * test hides it, so screen density decides whether that row shows.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void applyStoresEveryOptionAndARestartShowsIt()
	{
		startApp();
		SettingsDialog dialog = openFromButton();
		assertTrue(dialog.m_PinToolbar.isChecked());
		assertEquals(View.VISIBLE, dialog.m_ScaleSessionResolutionRow.getVisibility());
		dialog.m_PinToolbar.setChecked(false);
		dialog.m_AutoConnect.setChecked(true);
		dialog.m_AutoLaunch.setText("Notepad");
		dialog.m_ScaleSessionResolution.setChecked(false);
		dialog.m_ResolutionWidth.setText("1280");
		dialog.m_ResolutionHeight.setText("");
		dialog.m_AutoKeyboard.setChecked(false);
		click(dialog.getWindow().getDecorView(), string(R.string.apply));
		assertFalse(dialog.isShowing());

		StartupSettings stored = new StartupSettings();
		stored.readSettings(activity);
		// The checkbox is inverted when stored: unchecking pin toolbar stores m_autoHideToolbar as
		// true.
		assertTrue(stored.m_autoHideToolbar);
		assertTrue(stored.m_autoConnect);
		assertEquals("Notepad", stored.m_autoLaunch);
		assertFalse(stored.m_scaleSessionResolution);
		assertEquals(1280, stored.m_resolutionWidth);
		// An empty height field is stored as 0, and after the restart below a stored 0 comes back
		// as an empty field rather than "0".
		assertEquals(0, stored.m_resolutionHeight);
		assertFalse(stored.m_autoKeyboard);

		startApp();
		dialog = openFromButton();
		assertFalse(dialog.m_PinToolbar.isChecked());
		assertTrue(dialog.m_AutoConnect.isChecked());
		assertEquals("Notepad", dialog.m_AutoLaunch.getText().toString());
		assertFalse(dialog.m_ScaleSessionResolution.isChecked());
		assertEquals("1280", dialog.m_ResolutionWidth.getText().toString());
		assertEquals("", dialog.m_ResolutionHeight.getText().toString());
		assertFalse(dialog.m_AutoKeyboard.isChecked());
	}

	@Test
	public void cancelAndBackStoreNothingAndTheMenuOpensSettings()
	{
		startApp();
		SettingsDialog dialog = openFromButton();
		assertEquals(View.GONE, dialog.m_ScaleSessionResolutionRow.getVisibility());
		dialog.m_AutoConnect.setChecked(true);
		dialog.m_ResolutionWidth.setText("wide");
		click(dialog.getWindow().getDecorView(), string(R.string.cancel));
		assertFalse(dialog.isShowing());
		// Cancel writes nothing: STARTUP_DATA, the file that apply creates, still does not exist.
		assertFalse(new File(activity.getFilesDir(), "STARTUP_DATA").exists());

		shadowOf(activity).clickMenuItem(0);
		SettingsDialog fromMenu = (SettingsDialog) latestDialog();
		// The menu builds a new dialog rather than reusing the cancelled one, and its unchecked
		// auto-connect confirms that the cancelled change was dropped.
		assertTrue(fromMenu != dialog && fromMenu.isShowing());
		assertFalse(fromMenu.m_AutoConnect.isChecked());
		fromMenu.m_ResolutionWidth.setText("wide");
		fromMenu.onBackPressed();
		assertFalse(new File(activity.getFilesDir(), "STARTUP_DATA").exists());

		fromMenu.show();
		// apply() is called directly after the back press; with the width last set to "wide", the
		// stored width is 0.
		fromMenu.apply();
		StartupSettings stored = new StartupSettings();
		stored.readSettings(activity);
		assertEquals(0, stored.m_resolutionWidth);
	}

	@Test
	public void resetRestoresInitialHostsAndDeletesSettingsAndCertificates() throws Exception
	{
		startApp();
		item(string(R.string.add_connection)).performClick();
		((ConnectionDialog) latestDialog()).name.setText("plant1");
		((ConnectionDialog) latestDialog()).rightButton.performClick();
		// An empty file under this name is enough for reset to delete it.
		new FileOutputStream(new File(activity.getFilesDir(), "GGPrivateCertFile.cer")).close();
		SettingsDialog dialog = openFromButton();
		dialog.apply();
		assertTrue(new File(activity.getFilesDir(), "STARTUP_DATA").exists());

		activity.showSettings();
		SettingsDialog settings = (SettingsDialog) latestDialog();
		click(settings.getWindow().getDecorView(), string(R.string.reset));
		assertEquals(string(R.string.reset_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Confirming reset also closes the settings dialog behind the alert.
		press(DialogInterface.BUTTON_POSITIVE);

		assertFalse(settings.isShowing());
		// The one remaining item is the add button, because stored data returns to the single
		// hidden Demo Gateway, the same state a first start creates.
		assertEquals(1, items().size());
		assertNull(item("plant1"));
		assertEquals(1, DataStorage.readStoredData().size());
		assertEquals("Demo Gateway", DataStorage.readStoredData().get(0).name);
		assertFalse(new File(activity.getFilesDir(), "STARTUP_DATA").exists());
		assertFalse(new File(activity.getFilesDir(), "GGPrivateCertFile.cer").exists());
	}
}
