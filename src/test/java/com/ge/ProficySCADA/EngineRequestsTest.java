/*
 * Exercises the calls the engine makes into the app through NativeInterface: message boxes, the
 * reconnect box, SSL certificate prompts, printing, error texts and device facts. Calls that block
 * for an answer run on engineThread while the test idles the main looper. This lets the UI show
 * the dialog and the test press a button, after which await reads what the engine's call returned.
 * Most tests connect to a host first and disconnect at the end, so the session's views exist
 * during the calls.
 */
package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import engine.ShadowNativeInterface;

/** What the engine asks of the app from its own thread, answered through the dialogs' buttons. */
public class EngineRequestsTest extends AppTestBase
{
	/**
	 * Runs blocking engine calls off the main thread, one at a time, so the main looper stays free
	 * to show their dialogs.
	 */
	final ExecutorService engineThread = Executors.newSingleThreadExecutor();

	@After
	public void stopEngineThread()
	{
		// shutdownNow interrupts a call still blocked on a dialog, so it does not carry into the
		// next test.
		engineThread.shutdownNow();
	}

	/** Calls the app from the engine's side and waits until the UI has shown the given dialog. */
	<T> Future<T> fromEngine(Callable<T> call)
	{
		// Read before submitting, so the wait ends when a newer dialog appears, or when the call
		// returns without showing one.
		Dialog before = latestDialog();
		Future<T> result = engineThread.submit(call);
		waitFor("a dialog", () -> latestDialog() != before || result.isDone());
		return result;
	}

	static <T> T await(Future<T> result) throws Exception
	{
		// Keeps idling the main looper until the call is done, because the engine thread may need
		// the UI to finish handling the button before it returns.
		waitFor("the engine's call to return", result::isDone);
		return result.get();
	}

	@Test
	public void messageBoxReturnsTheAnswer() throws Exception
	{
		startApp();
		connect("plant1", "", "", "", "");
		// Flags 0x4 answered with the positive button return 0, flags 0x24 answered with the
		// negative button return 1, and flags 0 answered with the neutral button return 0.
		Future<Integer> answer = fromEngine(() -> NativeInterface.messageBoxFromNative("Title", "Save?", 0x4));
		assertEquals("Save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, (int) await(answer));

		answer = fromEngine(() -> NativeInterface.messageBoxFromNative("Title", "Save?", 0x24));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, (int) await(answer));

		answer = fromEngine(() -> NativeInterface.messageBoxFromNative("Title", "Done", 0));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, (int) await(answer));
		disconnect();
	}

	@Test
	public void reconnectBoxShowsOnceAndCancelsOnce()
	{
		startApp();
		connect("plant1", "", "", "", "");
		// Cleared so that only the reconnect request is checked.
		ShadowNativeInterface.events.clear();
		int shown = ShadowDialog.getShownDialogs().size();
		// Two calls in a row show a single dialog: the shown count grows by one.
		NativeInterface.reconnectMessageBoxFromNative("Reconnecting", true, 7, 8);
		NativeInterface.reconnectMessageBoxFromNative("Reconnecting", true, 7, 8);
		idle(10);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		Button cancel = box.getButton(DialogInterface.BUTTON_NEUTRAL);
		// Cancel sends one reconnect event carrying the two numbers given, then disables itself
		// and relabels itself as canceling while the box stays open.
		cancel.performClick();
		assertEvents("reconnect 7 8");
		assertEquals(string(R.string.warning_dialog_canceling), cancel.getText().toString());
		assertFalse(cancel.isEnabled());
		assertTrue(box.isShowing());

		// A call with false closes the box.
		NativeInterface.reconnectMessageBoxFromNative("", false, 0, 0);
		idle(10);
		assertFalse(box.isShowing());
		disconnect();
	}

	/**
	 * Laid out like a readable certificate dump; the issuer, validity and subject lines feed the
	 * dialog's summary fields.
	 */
	static final String READABLE = "Certificate:\n    Data:\n        Version: 3 (0x2)\n"
			+ "        Issuer: C=US, O=Test, CN=Test Root CA\n        Validity\n"
			+ "            Not Before: Jan  1 00:00:00 2026 GMT\n            Not After : Jan  1 00:00:00 2027 GMT\n"
			+ "        Subject: C=US, O=Test, CN=plant1.local\n    Signature Algorithm: sha256WithRSAEncryption\n";

	/**
	 * Returns the drawable resource of the image that is the first child of the given row of the
	 * alert layout.
	 */
	static int icon(LinearLayout alert, int row)
	{
		ImageView image = (ImageView) ((RelativeLayout) alert.getChildAt(row)).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void certificateAlertViewsAndInstallsCertificates() throws Exception
	{
		startApp();
		connect("plant1", "", "", "", "");
		String root = "cert1";
		// The dialog reads the files named by the root plus Readable0 and Data0 from the files
		// folder.
		Files.write(new File(activity.getFilesDir(), root + "Readable0").toPath(), READABLE.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(activity.getFilesDir(), root + "Data0").toPath(), "CERTDATA\n".getBytes(StandardCharsets.UTF_8));

		// The three flags map to the three row icons in order: true shows the v drawable, false
		// the x drawable.
		Future<Boolean> answer = fromEngine(() -> NativeInterface.showSSLDlgFromNative(true, false, true, root));
		UISSLDialog dialog = (UISSLDialog) latestDialog();
		assertEquals(R.drawable.v, icon(dialog.m_AlertLayout, 1));
		assertEquals(R.drawable.x, icon(dialog.m_AlertLayout, 2));
		assertEquals(R.drawable.v, icon(dialog.m_AlertLayout, 3));
		// No declines, so the call returns false.
		click(dialog.m_AlertLayout, "No");
		assertFalse(await(answer));

		answer = fromEngine(() -> NativeInterface.showSSLDlgFromNative(false, true, false, root));
		dialog = (UISSLDialog) latestDialog();
		assertEquals(R.drawable.x, icon(dialog.m_AlertLayout, 1));
		click(dialog.m_AlertLayout, "View Certificate");
		assertEquals("plant1.local", dialog.m_CertListAdapter.getItem(0));
		assertEquals("Issued To: plant1.local", dialog.m_IssuedTo.getText().toString());
		assertEquals("Issued By: Test Root CA", dialog.m_IssuedBy.getText().toString());
		assertEquals("Valid From: Jan  1 00:00:00 2026 GMT", dialog.m_ValidFrom.getText().toString());
		assertEquals("Valid To: Jan  1 00:00:00 2027 GMT", dialog.m_ValidTo.getText().toString());
		// Six name/value pairs at two cells each; position 2 is the name cell of the second pair.
		assertEquals(12, dialog.m_CertGridAdapter.getCount());
		assertEquals("Issuer", ((android.widget.TextView) dialog.m_CertGridAdapter.getView(2, null, dialog.m_GridView)).getText().toString());
		// Position 3 is the value cell of the Issuer pair, and pressing it shows that value in the
		// detail text.
		dialog.DataGridPressed(3);
		assertEquals("C=US, O=Test, CN=Test Root CA", dialog.m_DataText.getText().toString());
		// OK goes back to the alert layout, attached again; Yes then accepts, and the call returns
		// true.
		click(dialog.m_CertLayout, "OK");
		assertNotNull(dialog.m_AlertLayout.getParent());
		click(dialog.m_AlertLayout, "Yes");
		assertTrue(await(answer));

		answer = fromEngine(() -> NativeInterface.showSSLDlgFromNative(false, false, false, root));
		dialog = (UISSLDialog) latestDialog();
		click(dialog.m_AlertLayout, "View Certificate");
		// Installing writes the certificate data to GGPrivateCertFile.cer and shows a message; its
		// neutral button lets the call return true.
		click(dialog.m_CertLayout, "Install Certificate");
		waitFor("the installed message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The certificate was installed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(await(answer));
		assertEquals("CERTDATA\n", new String(Files.readAllBytes(new File(activity.getFilesDir(), "GGPrivateCertFile.cer").toPath())));

		// The SSL path is the files folder. GGGlobalCertFile.cer there starts with the begin
		// marker, splits on it into more than ten parts, and ends with the installed data.
		assertEquals(activity.getFilesDir().getAbsolutePath(), NativeInterface.getSSLFilePathFromNative());
		String global = new String(Files.readAllBytes(new File(activity.getFilesDir(), "GGGlobalCertFile.cer").toPath()));
		assertTrue(global.startsWith(UISSLDialog.BEGIN_CERT));
		assertTrue(global.split(UISSLDialog.BEGIN_CERT).length > 10);
		assertTrue(global.endsWith(UISSLDialog.END_CERT + "CERTDATA\n"));
		disconnect();
	}

	@Test
	public void printOpensAChooserForThePdfAndClearEmptiesTheFolder() throws Exception
	{
		startApp();
		connect("plant1", "", "", "", "");
		File pdf = new File(NativeInterface.getPrintFilePathFromNative(), "job1.pdf");
		// The bundled user guide PDF is copied into the print folder as the print job.
		Files.write(pdf.toPath(), activity.getResources().openRawResource(R.raw.android_client_user_guide).readAllBytes());
		NativeInterface.printFromNative(pdf.getAbsolutePath());

		// Printing starts a chooser around a VIEW intent for the file as a content URI with read
		// permission granted, so another app can open a file in the app's private storage.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(string(R.string.print_preview), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Clearing leaves the print folder empty.
		NativeInterface.clearPrintFilesFromNative();
		assertEquals(0, new File(NativeInterface.getPrintFilePathFromNative()).list().length);
		disconnect();
	}

	@Test
	public void everyErrorCodeHasItsOwnText()
	{
		startApp();
		int[] texts = { R.string.ec_session_shadow_version_not_compatible, R.string.ec_session_shadow_rqst_rsp_no_tmout,
				R.string.ec_session_shadow_rqst_rsp_no_sdown_soon, R.string.ec_session_shadow_rqst_rps_no_sdown_now,
				R.string.ec_session_shadow_rqst_rsp_no_pgm, R.string.ec_session_shadow_rqst_rsp_no_dcon,
				R.string.ec_session_shadow_rqst_rsp_no, R.string.ec_session_owner_disconnect_terminate,
				R.string.ec_session_owner_disconnect_suspend, R.string.ec_pta_failed, R.string.ec_local_pta_not_supported,
				R.string.ec_no_dependent_servers, R.string.ec_pta_not_supported, R.string.ec_connection_not_allowed,
				R.string.ec_disconnected, R.string.ec_authentication_failed, R.string.ec_session_creation_failure,
				R.string.ec_admin_shutdown, R.string.ec_max_users_exceeded, R.string.ec_oidc_browser_required };
		// Codes 1 to 20 map in order to the texts array, and code 21 gives Default Error.
		for (int code = 1; code <= 20; code++)
			assertEquals("code " + code, string(texts[code - 1]), NativeInterface.getErrorStringFromNative(code));
		assertEquals("Default Error", NativeInterface.getErrorStringFromNative(21));
	}

	@Test
	public void deviceFacts()
	{
		startApp();
		connect("plant1", "", "", "", "");
		// Manufacturer and model are joined by a hyphen, with the first letter upper-cased and
		// punctuation dropped: acme and X.1 give Acme-X1. An empty manufacturer with model ? falls
		// back to the default name.
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("X.1");
		assertEquals("Acme-X1", NativeInterface.getDeviceNameFromNative());
		ShadowBuild.setManufacturer("");
		ShadowBuild.setModel("?");
		assertEquals(string(R.string.default_device_name), NativeInterface.getDeviceNameFromNative());
		android.content.ContentResolver resolver = activity.getContentResolver();
		// A device_name setting takes precedence, with spaces turned into hyphens and brackets
		// dropped; a bluetooth_name then takes precedence over it, and the machine name is the
		// same.
		Settings.System.putString(resolver, "device_name", "Lab [A]");
		assertEquals("Lab-A", NativeInterface.getDeviceNameFromNative());
		Settings.Secure.putString(resolver, "bluetooth_name", "Bob's Phone (2)");
		assertEquals("Bobs-Phone-2", NativeInterface.getDeviceNameFromNative());
		assertEquals("Bobs-Phone-2", NativeInterface.getMachineNameFromNative());

		// The UUID is 36 characters long and is the same on a second call.
		String uuid = NativeInterface.getUUIDFromNative();
		assertEquals(36, uuid.length());
		assertEquals(uuid, NativeInterface.getUUIDFromNative());

		File logs = new File(NativeInterface.getLogDirectoryFromNative());
		assertTrue(logs.isDirectory());

		DhcpInfo dhcp = new DhcpInfo();
		// The address int is read low byte first, so 0x0100007f becomes 127.0.0.1.
		dhcp.ipAddress = 0x0100007f;
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		assertEquals("127.0.0.1", NativeInterface.getIPAddressFromNative());
		disconnect();
	}
}
