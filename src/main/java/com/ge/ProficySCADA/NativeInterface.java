/*
 * Bridges the app's Java code and a set of native libraries: it loads them, wraps native entry
 * points, and exposes static callbacks that native code calls to reach the UI, storage and device
 * settings. Input events (keys, touches, resolution and window changes) and channel events are
 * packed into Messages and queued on one lazily started HandlerThread. That thread's handler
 * unpacks each message by its what id and calls the matching native method, so native code
 * receives them one by one off the UI thread. UI work asked for by native code is posted to the
 * main thread, through runOnUiThread or Handlers on the main Looper. The message box, SSL dialog
 * and task-icon calls then block their caller by polling a volatile static every 500 ms until the
 * UI side sets it. Most callbacks dereference GoGlobalActivity.mainActivity or
 * HostScreenView.m_GlobalContextForNative without a null check, so these must be set before native
 * code calls in.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The callbacks are static so native code can reach them without an instance; only the start, stop
 * and session-instantiator wrappers are instance methods.
 */
public class NativeInterface
{
	/**
	 * Runs once when the class is initialized, so every library is loaded before any native method
	 * here can be bound; if one fails to load, System.loadLibrary throws UnsatisfiedLinkError and
	 * the class cannot be used.
	 */
	static 
	{
		System.loadLibrary("pbr");
		System.loadLibrary("jutl");
		System.loadLibrary("cs");
		System.loadLibrary("sc");
		System.loadLibrary("dc");
		System.loadLibrary("goprintclient");
	}
	private native int startSCAND( String commandLine, int a_Handle, String packageName );
	private native int stopSCAND( int threadId );	
	private native int createSessionInstantiatorAND();

	public int Native_createSessionInstantiator() {
		return createSessionInstantiatorAND();
	}

	/**
	 * Hands the native side the app's package name, taken from
	 * HostScreenView.m_GlobalContextForNative, so that context must already be set; the int from
	 * startSCAND is returned unchanged.
	 */
	public int Native_startSC( String commandLine, int a_Handle )  {
		return startSCAND( commandLine, a_Handle, HostScreenView.m_GlobalContextForNative.getPackageName() );
	}

	public int Native_stopSC( int threadId )  {
		return stopSCAND( threadId );
	}

	/**
	 * Queues the key on the native handler thread instead of calling native code directly. The
	 * down flag is packed inverted into arg2: keyDown true gives 0 and false gives 1, and
	 * processNativeThreadMessage turns 0 back into true before calling
	 * GOMAXsendKeyEventProcessorAND.
	 */
	public static void Native_GOMAXsendKeyEvent( int keyCode, boolean keyDown )
	{
		checkNativeThreadHandler();		
		
		// arg2 is 0 for key down, 1 for key up
		Message msg_kyEvntPrcr = Message.obtain( nativeThreadEventHandler, GOMAXKeyEventMessageId, keyCode, keyDown ? 0 : 1 );
		nativeThreadEventHandler.sendMessage(msg_kyEvntPrcr);
	}

	/**
	 * arg1 and arg2 carry the key and the modifier; the state does not fit a Message's two int
	 * args, so it travels in the Bundle under "state" and is read back under the same key.
	 */
	public static void Native_sendExtendedKeyEvent( int nSKey, int evntModifier, int keyState )
	{
		checkNativeThreadHandler();		
		
		Message msg_kyEvntPrcr = Message.obtain( nativeThreadEventHandler, ExtendedKeyEventMessageId, nSKey, evntModifier );
		Bundle bundleData = new Bundle();
		
		bundleData.putInt( "state", keyState );
		msg_kyEvntPrcr.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_kyEvntPrcr);
	}
	
	/**
	 * Key code and action ride in arg1/arg2, while flags, meta state, Unicode value and character
	 * string go in the Bundle; these keys must match the ones read in processNativeThreadMessage,
	 * or the native call receives 0 or null for any key that is missing.
	 */
	public static void Native_sendKeyEvent( int keyCode, int keyAction, int keyFlags, int keyMetaState, int UnicodeChar, String charString )
	{
		checkNativeThreadHandler();		
		Message msg_kyEvntPrcr = Message.obtain( nativeThreadEventHandler, KeyEventMessageId, keyCode, keyAction );
		Bundle bundleData = new Bundle();
		bundleData.putInt("flags",keyFlags);
		bundleData.putInt("metaState",keyMetaState);
		bundleData.putInt("UnicodeChar",UnicodeChar);
		bundleData.putString("charString",charString);
		msg_kyEvntPrcr.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_kyEvntPrcr);
	}
	/**
	 * Native receivers for the queued events; in this class they are called only from
	 * processNativeThreadMessage, on the handler thread.
	 */
	private static native void sendKeyEventAND( int keyCode, int keyAction, int keyFlags, int keyMetaState, int UnicodeChar, String charString );
	private static native void GOMAXsendKeyEventProcessorAND( int nSKey, boolean down );
	private static native void sendExtendedKeyEventAND( int nSKey, int evntModifier, int keyState );
	private static native void sendResolutionChangedAND( int width, int height );
	private static native void sendWindowEventAND( int event, int windowId );
	
	/**
	 * x and y travel in arg1/arg2 and the point count goes in the Bundle under "flags", the same
	 * key name the key event uses for its flags; the two never mix because each message id is
	 * unpacked by its own branch.
	 */
	public static void Native_sendTouchEvent( int nPointCount, int x, int y )
	{
		checkNativeThreadHandler();
		
		Message msg_TsvEvnPrc = Message.obtain( nativeThreadEventHandler, TouchEventMessageId, x, y );
		Bundle bundleData = new Bundle();
		bundleData.putInt( "flags", nPointCount );
		msg_TsvEvnPrc.setData( bundleData );		
		nativeThreadEventHandler.sendMessage( msg_TsvEvnPrc );
	}
	/**
	 * Width and height both fit in the Message args, so no Bundle is needed.
	 */
	public static void Native_sendResolutionChangedEvent( int width, int height )
	{
		checkNativeThreadHandler();
		
		Message msg_ReChandEvnPrc = Message.obtain( nativeThreadEventHandler, ResolutionChangedMessageId, width, height );
		nativeThreadEventHandler.sendMessage( msg_ReChandEvnPrc );
	}
	/**
	 * The order is swapped: arg1 is the event and arg2 the window id, the reverse of this method's
	 * parameters, and sendWindowEventAND takes (event, windowId), so the values reach the native
	 * call in that order.
	 */
	public static void Native_sendWindowEvent( int windowId, int event )
	{
		checkNativeThreadHandler();
		Message msg_WinEvnPrc = Message.obtain( nativeThreadEventHandler, WindowEventMessageId, event, windowId );
		nativeThreadEventHandler.sendMessage( msg_WinEvnPrc );
	}
	private static native void sendTouchEventAND( int nPointCount, int x, int y );

	/**
	 * Runs on the UI thread through runOnUiThread and returns at once. If a task item with this
	 * window and session id already exists, only its text changes; otherwise a new item is built,
	 * stamped with a copy of the activity's current host id, and added, so repeated calls for one
	 * window add no duplicate items.
	 */
	public static void addTaskFromNative( final String taskText, final int windowId, final int sessionId )
	{
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
	        	TaskItemView tiv = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);            	
	        	if (tiv != null)
	        	{
	        		tiv.setText(taskText);
	        	}
	        	else
	        	{
	                TaskItemView tv = new TaskItemView(GoGlobalActivity.mainActivity);
	                tv.windowId = windowId;
	                tv.sessionId = sessionId;
	                tv.hostId = new String(GoGlobalActivity.mainActivity.currentHostId);
	                tv.setText(taskText);
	                GoGlobalActivity.mainActivity.m_TaskView.addTaskItem(tv);
	        	}     
            }
        });
	}
	/**
	 * Posted to the UI thread; a window and session pair with no item is ignored.
	 */
	public static void removeTaskFromNative( final int wId, final int sId )
	{
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
	        	TaskItemView tiv = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(wId, sId);            	
	        	if (tiv != null)
	        		GoGlobalActivity.mainActivity.m_TaskView.removeTaskItem(tiv);
            }
        });
	}

	/**
	 * Runs on the calling thread and reads the activity's pending fields directly. Only the first
	 * call for the matching window returns the pending event, because both fields are then reset
	 * to 0. For example, pending window 42 with event 3 gives 3, and a second call for 42 gives 0.
	 */
	public static int checkForTaskEventFromNative( final int wId, final int sId )
	{
		// check to see if the last activated task needs to be activated by the host
		int result = 0;
		if (wId == GoGlobalActivity.mainActivity.pendingActionWindowId)
		{
			result = GoGlobalActivity.mainActivity.pendingActionEvent;
			GoGlobalActivity.mainActivity.pendingActionWindowId = 0;
			GoGlobalActivity.mainActivity.pendingActionEvent = 0;
		}
		return(result);
	}
	
	/**
	 * Synchronous for the caller: it clears the shared static result, posts the bitmap request to
	 * the UI thread, and polls iconCreated every 500 ms. The UI runnable sets iconCreated whether
	 * or not the task item was found, so the wait ends either way, and the result is null when no
	 * item matches.
	 */
	public static Bitmap changeTaskImageFromNative ( final int windowId, final int sessionId, final int width, final int height )
	{
		// These two statics are the only link between the UI runnable and this thread, which is
		// why both are volatile. They must be reset before posting, or a true left from an earlier
		// call would end the wait at once.
		iconBitmap = null;
		iconCreated = false;
		// create a bitmap for that task with the proper size
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
	        	TaskItemView tiv = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);            	
	        	if (tiv != null)
	        		iconBitmap = tiv.getBitmap(width, height); 
	        	iconCreated = true;
            }
        });
        
        // BLOCK until thread has run
        while (iconCreated == false)
        {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		return(iconBitmap);
	}
	
	/**
	 * Posted to the UI thread apart from changeTaskImageFromNative, so the item shows its bitmap
	 * only when native code makes this second call.
	 */
	public static void setTaskImageFromNative ( final int windowId, final int sessionId )
	{
		// we are ready to display the bitmap on the UI thread
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
	        	TaskItemView tiv = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);            	
	        	if (tiv != null)
	        		tiv.displayBitmap();
            }
        });
	}
	
	/**
	 * Posted to the UI thread; the task view picks the item by window and session id.
	 */
	public static void activateTaskFromNative(final int windowId, final int sessionId)
	{
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	GoGlobalActivity.mainActivity.m_TaskView.activateWithWindowId(windowId, sessionId);
            }
        });
	}
	
	/**
	 * Runs on the native caller's thread and is not posted to the UI thread; nothing happens when
	 * no HostConnecter is attached.
	 */
	public static void sessionConnectedFromNative()
	{
		if (GoGlobalActivity.mainActivity.m_HostConnecter != null)
			GoGlobalActivity.mainActivity.m_HostConnecter.sessionConnected();
	}

	// Retrieves the error strings from Android string resources
	public static String getErrorStringFromNative( int errorCode )
	{
		// Codes outside 1 to 20 fall through to the default branch and keep this fixed English
		// text instead of a resource string; for example, 16 yields the ec_authentication_failed
		// resource and 99 yields "Default Error".
		String returnString = "Default Error";

		// Each case maps one AND_EC_ constant to one string resource; the constants are declared
		// at the end of the class, and their values have to agree with the codes that native code
		// sends.
		switch (errorCode)
		{
		case AND_EC_SESSION_SHADOW_VERSION_NOT_COMPATIBLE:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_version_not_compatible);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO_TMOUT:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_tmout);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_SOON:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_sdown_soon);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_NOW:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rps_no_sdown_now);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO_PGM:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_pgm);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO_DCON:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_dcon);
			break;
		case AND_EC_SESSION_SHADOW_RQST_RSP_NO:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no);
			break;
		case AND_EC_SESSION_OWNER_DISCONNECT_TERMINATE:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_owner_disconnect_terminate);
			break;
		case AND_EC_SESSION_OWNER_DISCONNECT_SUSPEND:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_owner_disconnect_suspend);
			break;
		case AND_EC_PTA_FAILED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_pta_failed);
			break;
		case AND_EC_LOCAL_PTA_NOT_SUPPORTED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_local_pta_not_supported);
			break;
		case AND_EC_NO_DEPENDENT_SERVERS:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_no_dependent_servers);
			break;
		case AND_EC_PTA_NOT_SUPPORTED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_pta_not_supported);
			break;
		case AND_EC_CONNECTION_NOT_ALLOWED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_connection_not_allowed);
			break;
		case AND_EC_SERVER_DISCONNECTED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_disconnected);
			break;
		case AND_EC_AUTHENTICATION_FAILED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_authentication_failed);
			break;
		case AND_EC_SESSION_CREATION_FAILURE:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_creation_failure);
			break;
		case AND_EC_ADMIN_SHUTDOWN:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_admin_shutdown);
			break;
		case AND_EC_MAX_USERS_EXCEEDED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_max_users_exceeded);
			break;
		case AND_EC_OIDC_BROWSER_REQUIRED:
			returnString = GoGlobalActivity.mainActivity.getString(R.string.ec_oidc_browser_required);
			break;
		default:
			break;
		}

		return returnString;
	}

	// SSL DIALOG BOX SUPPORT
	public static String getSSLFilePathFromNative()
	{
		// intializeSSLCertificateFile runs before the path is returned, so it happens on every
		// call; the returned path is the app's private files directory.
		UISSLDialog.intializeSSLCertificateFile(HostScreenView.m_GlobalContextForNative);
		String filesPath = HostScreenView.m_GlobalContextForNative.getFilesDir().getAbsolutePath();
		return filesPath;
	}

	/**
	 * Picks the same directory as getPrintFilePathFromNative: external storage under the app name
	 * below API 23 (M), and the private files directory from 23 on. The directory is created if
	 * missing, then each entry is deleted; File.delete fails on a non-empty subdirectory, so only
	 * files and empty folders are removed.
	 */
	public static void clearPrintFilesFromNative()
	{
		// clear the Print File Path from previous files
		String printPath = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			printPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/" + HostScreenView.m_GlobalContextForNative.getString(R.string.app_name) + "/print";
			File file = new File(printPath);
			file.mkdirs();
		}
		else {
			printPath = HostScreenView.m_GlobalContextForNative.getFilesDir().getAbsolutePath() + "/print";
			File file = new File(printPath);
			file.mkdirs();
		}
		File file = new File(printPath);
		File [] list = file.listFiles();
		// listFiles returns null when the path is not a readable directory, for example if mkdirs
		// failed, and then nothing is deleted.
		if (list != null)
		{
			for (int i=0;i<list.length;i++)
			{
				File currFile = list[i];
				currFile.delete();
			}
		}
	}
	
	/**
	 * Must stay in step with clearPrintFilesFromNative, which builds the same path; on API 23 and
	 * later a files directory of ".../files" gives ".../files/print". The result of mkdirs is
	 * ignored, so the path is returned even if the folder could not be created.
	 */
	public static String getPrintFilePathFromNative()
	{
		// Determine the root path for storing the print files
		String printPath = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			printPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/" + HostScreenView.m_GlobalContextForNative.getString(R.string.app_name) + "/print";
			File file = new File(printPath);
			file.mkdirs();
		}
		else
		{
			printPath = HostScreenView.m_GlobalContextForNative.getFilesDir().getAbsolutePath() + "/print";
			File file = new File(printPath);
			file.mkdirs();
		}
		return printPath;
	}
	
	/**
	 * Blocks the native caller until the user answers the certificate dialog. The handler is built
	 * lazily on the main Looper, so the dialog opens on the UI thread. A result of 1 returns
	 * false; 2 and 3 first show a follow-up message box, which also blocks, and return true, as
	 * does any other value.
	 */
	public static boolean showSSLDlgFromNative( boolean bIssuerCheckFailed, boolean bDateCheckFailed, boolean bHostCheckFailed, String fileRoot )
	{
		if( null == sslDlgEventHandler ) {
			
			Looper messageBoxLooper = null;		
			messageBoxLooper = Looper.getMainLooper();
			
			sslDlgEventHandler = new Handler( messageBoxLooper ) {
				public void handleMessage( Message msg )
				{
					// Process message from the UI event handler
					processSSLDlgMessage( msg );
					msg = null;
				}				
			};
		}
		
		// Reset before sending so the loop below waits for the new answer; the dialog side has to
		// store a value other than -1 in this public volatile field, or the loop keeps polling.
		sslDlgResult = -1;
		// Build a message to start the event handler on the UI thread
		Message msg_sslDlg = Message.obtain( sslDlgEventHandler, SSL_DLG_EVENT_ID, 0, 0 );		
		Bundle bundleData = new Bundle();
		bundleData.putString("FileRoot",fileRoot);
		bundleData.putBoolean("Issuer", bIssuerCheckFailed);
		bundleData.putBoolean("Date", bDateCheckFailed);
		bundleData.putBoolean("Name", bHostCheckFailed);
		msg_sslDlg.setData( bundleData );
		sslDlgEventHandler.sendMessage(msg_sslDlg);

		// BLOCK until the user makes a selection
		while (sslDlgResult == -1)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (sslDlgResult == 2)
			messageBoxFromNative("Certificate Installation","The certificate was installed.",0);
		else if (sslDlgResult == 3)
			messageBoxFromNative("Certificate Installation","ERROR: Did not install certificate.",0);
		
		// For example, a result of 2 shows "The certificate was installed." and returns true,
		// while 1 shows nothing and returns false.
		return !(sslDlgResult == 1);
	}	

	/**
	 * Runs on the main thread through sslDlgEventHandler; it only unpacks the Bundle and opens a
	 * UISSLDialog with the two drawables, and does not set sslDlgResult itself.
	 */
	public static void processSSLDlgMessage( Message msg )
	{
		// extract the string and define the parsings
		Bundle bundleData = msg.getData();
		String fileRoot = bundleData.getString("FileRoot");
		boolean bIssuerCheckFailed = bundleData.getBoolean("Issuer");
		boolean bDateCheckFailed = bundleData.getBoolean("Date");
		boolean bHostCheckFailed = bundleData.getBoolean("Name");
		
		new UISSLDialog(HostScreenView.m_GlobalContextForNative).init( bIssuerCheckFailed, bDateCheckFailed, bHostCheckFailed, fileRoot, 
				com.ge.ProficySCADA.R.drawable.v, com.ge.ProficySCADA.R.drawable.x );
	}

	/**
	 * Holds the one reconnect dialog being shown; processReconnectMessageBoxMessage reads and
	 * writes it, and that runs only on the main thread, so it needs no locking.
	 */
	private static UIMessageBox reconnectMessageBox = null;
	
	/**
	 * Calls the native method directly on the caller's thread instead of queuing it through the
	 * native handler thread.
	 */
	public static void Native_sendReconnectMessageCallbackAND( int nSKey, int evntModifier )
	{
		sendReconnectMessageCallbackAND( nSKey, evntModifier );
	}	 
	private static native void sendReconnectMessageCallbackAND( int nSKey, int evntModifier );
	
	/**
	 * Unlike messageBoxFromNative, this does not block: it posts a show request (arg1 1) or a hide
	 * request (arg1 0) to the main thread and returns. The two callback values reach the dialog
	 * unchanged.
	 */
	public static void reconnectMessageBoxFromNative( String message, boolean bShowDialog, int cb1, int cb2 )
	{
		if( null == reconnectMessageBoxEventHandler ) {
			
			Looper messageBoxLooper = null;		
			messageBoxLooper = Looper.getMainLooper();
			
			reconnectMessageBoxEventHandler = new Handler( messageBoxLooper ) {
				public void handleMessage( Message msg )
				{
					// Process message from the UI event handler
					processReconnectMessageBoxMessage( msg );
					msg = null;
				}				
			};
		}
		
		// Build a message to start the event handler on the UI thread
		Message msg_mbox = Message.obtain( reconnectMessageBoxEventHandler, MESSAGE_BOX_EVENT_ID, bShowDialog ? 1 : 0, 0 );		
		Bundle bundleData = new Bundle();
		bundleData.putString("Message",message);
		bundleData.putInt("Callback1",cb1);
		bundleData.putInt("Callback2",cb2);
		msg_mbox.setData( bundleData );
		reconnectMessageBoxEventHandler.sendMessage(msg_mbox);
	}
	public static void processReconnectMessageBoxMessage( Message msg )
	{
		// extract the string and define the parsings
		Bundle bundleData = msg.getData();
		String message = bundleData.getString("Message");
		int cb1 = bundleData.getInt("Callback1");
		int cb2 = bundleData.getInt("Callback2");

		// These guards make show and hide repeatable: a second show while a dialog is up, or a
		// hide when none is up, is dropped. For example, show, show, hide creates one dialog and
		// then dismisses it.
		if (msg.arg1 == 1 && reconnectMessageBox != null)
		{
			// don't show multiple dialogs
			return;
		}
		else if (msg.arg1 == 0 && reconnectMessageBox == null)
		{
			// don't try to dismiss if no dialog
			return;
		}

		if (msg.arg1 == 1) // show
		{
			reconnectMessageBox = new UIMessageBox(HostScreenView.m_GlobalContextForNative);

			reconnectMessageBox.initReconnectDlg(message, cb1, cb2 );
		}
		else // hide
		{
			// Cleared after dismissing so the next show request builds a fresh dialog.
			reconnectMessageBox.dismiss();
			reconnectMessageBox = null;
		}
	}
	
	// MessageBox SUPPORT
	public static int messageBoxFromNative( String title, String message, int type )
	{
		if( null == messageBoxEventHandler ) {
			
			Looper messageBoxLooper = null;		
			messageBoxLooper = Looper.getMainLooper();
			
			messageBoxEventHandler = new Handler( messageBoxLooper ) {
				public void handleMessage( Message msg )
				{
					// Process message from the UI event handler
					processMessageBoxMessage( msg );
					msg = null;
				}				
			};
		}
		
		// Reset before the post so a value left from an earlier box cannot end this wait; the
		// field is public and volatile so dialog code on the UI thread can set it and this thread
		// sees the change.
		messageBoxResult = -1;
		// Build a message to start the event handler on the UI thread
		Message msg_mbox = Message.obtain( messageBoxEventHandler, MESSAGE_BOX_EVENT_ID, type, 0 );		
		Bundle bundleData = new Bundle();
		bundleData.putString("Title",title);
		bundleData.putString("Message",message);
		msg_mbox.setData( bundleData );
		messageBoxEventHandler.sendMessage(msg_mbox);

		// BLOCK until they click on an option
		while (messageBoxResult == -1)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return messageBoxResult;
	}	
	/**
	 * Runs on the main thread; it opens the box and returns, and does not set messageBoxResult
	 * itself.
	 */
	public static void processMessageBoxMessage( Message msg )
	{
		// extract the string and define the parsings
		Bundle bundleData = msg.getData();
		String title = bundleData.getString("Title");
		String message = bundleData.getString("Message");
		
		new UIMessageBox(HostScreenView.m_GlobalContextForNative).init( title, message, msg.arg1 );
	}

	/**
	 * The three dialog handlers never look at msg.what, so these ids, both 0 and also used for the
	 * reconnect box, only tag the message and need not differ.
	 */
	static final int MESSAGE_BOX_EVENT_ID = 0;
	static final int SSL_DLG_EVENT_ID = 0;
	/**
	 * Each is created on the main Looper by the first call of its dialog method and is not reset
	 * anywhere in this class.
	 */
	private static Handler messageBoxEventHandler = null;	
	private static Handler reconnectMessageBoxEventHandler = null;
	private static Handler sslDlgEventHandler = null;
	/**
	 * A value of -1 means no answer yet; the blocking methods keep polling while it holds.
	 */
	public static volatile int messageBoxResult = -1;
	public static volatile int sslDlgResult = -1;
	
	/**
	 * The drawing callbacks are dropped when no screen view is attached, so native code can call
	 * them before or after a session view exists.
	 */
	public static void invalidateRectFromNative( int x1, int y1, int x2, int y2 )
	{
		if( null != HostConnecter.m_GGScreenView )
			HostConnecter.m_GGScreenView.invalidateFromHost( x1, y1, x2, y2 );		 
	}
	public static void zoomRectFromNative( int x, int y, int w, int h, boolean bScrolling )
	{
		if( null != HostConnecter.m_GGScreenView )
			HostConnecter.m_GGScreenView.zoomRectFromHost( x, y, w, h, bScrolling );
	}
	public static void sizeMoveRectFromNative( int x, int y, int w, int h )
	{
		if( null != HostConnecter.m_GGScreenView )
			HostConnecter.m_GGScreenView.sizeMoveRectFromHost( x, y, w, h );
	}
	/**
	 * Shared between changeTaskImageFromNative and the runnable it posts to the UI thread.
	 */
	public static volatile Bitmap iconBitmap = null;
	public static volatile boolean iconCreated = false;
	/**
	 * Returns null when no screen view is attached.
	 */
	public static Bitmap getDrawingBitmapFromNative()
	{
		if( null != HostConnecter.m_GGScreenView )
			return HostConnecter.m_GGScreenView.getBitmap();
		
		return null;
	}

	/**
	 * Returns 0 for width, as the height getter does, when no screen view is attached, so callers
	 * have to treat 0 as no session.
	 */
	public static int getSessionWidthFromNative()
	{
		if( null != HostConnecter.m_GGScreenView )
			return HostConnecter.m_GGScreenView.getSessionWidth();
		
		return 0;
	}
	public static int getSessionHeightFromNative()
	{
		if( null != HostConnecter.m_GGScreenView )
			return HostConnecter.m_GGScreenView.getSessionHeight();
		
		return 0;
	}
	/**
	 * Reads the address from the Wi-Fi DHCP info as an int and lets HostDiscoverer turn it into
	 * text; WifiManager is looked up from the global native context on each call.
	 */
	public static String getIPAddressFromNative()
	{
		WifiManager wm = (WifiManager)HostScreenView.m_GlobalContextForNative.getSystemService(Context.WIFI_SERVICE);
		return HostDiscoverer.Dhcp_ulong_to_ip_address(wm.getDhcpInfo().ipAddress);

	}
	
	/**
	 * Tries sources in order until one gives a non-empty name: the secure Bluetooth name, the
	 * system Bluetooth name, the system device name, then manufacturer plus model. Each settings
	 * read sits inside a try, so a failure only moves on to the next source.
	 */
	public static String getDeviceNameFromNative()
	{
		String returnStr = null;
    	
		 // First try to get the device name as reported by the OS.
    	// This will be sent as the computer name when we pair and print.
		
    	try
    	{
    		// try to get the name set with the bluetooth secure setting
        	returnStr = Settings.Secure.getString(GoGlobalActivity.mainActivity.getContentResolver(), "bluetooth_name");
    		// then try the name set with the bluetooth system setting
        	if (returnStr == null || returnStr.isEmpty())
        		returnStr = Settings.System.getString(GoGlobalActivity.mainActivity.getContentResolver(), "bluetooth_name");
    	}
    	catch (Exception e)
    	{
    	}
    	try
    	{
    		// try to get the name set with the old device name system setting
        	if (returnStr == null || returnStr.isEmpty())
        		returnStr = Settings.System.getString(GoGlobalActivity.mainActivity.getContentResolver(), "device_name");
    	}
    	catch (Exception e)
    	{
    	}
    	
    	// if we still get no name, build one from the manufacturer and model
    	if (returnStr == null || returnStr.isEmpty())
    	{
        	// The manufacturer's first letter is upper-cased and the model is added after a space;
        	// if only the model is present, it is used alone.
        	String mDeviceVendor = android.os.Build.MANUFACTURER; 
        	if (!(mDeviceVendor == null || mDeviceVendor.isEmpty()))
        	{
        		returnStr = mDeviceVendor.substring(0,1).toUpperCase();
        		if(mDeviceVendor.length()>1)
        		{
        			returnStr = returnStr.concat(mDeviceVendor.substring(1));
        		}
        	}    	
        	String mDeviceName = android.os.Build.MODEL;
			if (!(mDeviceName == null || mDeviceName.isEmpty()))
        	{
        		if (returnStr == null)
    				returnStr = new String(mDeviceName);
    			else
    				returnStr = returnStr.concat(" " + mDeviceName);
        	}
    	}
		// Strips the punctuation the regex lists, then square brackets and double quotes in
		// separate passes, then turns spaces into hyphens. For example, manufacturer "vendor" and
		// model "Model X(2)" give "Vendor Model X(2)", then "Vendor Model X2", then
		// "Vendor-Model-X2".
		if (!(returnStr == null || returnStr.isEmpty()))
        {
        	// Clean unwanted characters from the computer name
        	returnStr = returnStr.replaceAll("[,~:!@#$%^&'{}*?<>|\\/()\\\\.]", "");
        	if (!(returnStr == null || returnStr.isEmpty()))
        	{
        		returnStr = returnStr.replaceAll("\\[","");
        	}
        	if (!(returnStr == null || returnStr.isEmpty()))
        	{
        		returnStr = returnStr.replaceAll("\\]", "");
        	}
        	if (!(returnStr == null || returnStr.isEmpty()))
        	{
        		returnStr = returnStr.replaceAll("\"","");
        	}
        }
		
		if (!(returnStr == null || returnStr.isEmpty()))
		{
			returnStr = returnStr.replaceAll(" ", "-");
		}
		
		// If cleaning left nothing, for example a name made only of symbols such as "(?)", the
		// default_device_name resource is returned instead.
		if (returnStr == null || returnStr.isEmpty()) // if we still don't have a name yet
		{
			// use the default name
			returnStr = GoGlobalActivity.mainActivity.getString(R.string.default_device_name);
		}
		
		return returnStr;
	}

	/**
	 * Both are created once by checkNativeThreadHandler and are not cleared anywhere in this
	 * class.
	 */
	private static HandlerThread nativeHandlerThread = null;
	private static Handler nativeThreadEventHandler = null;

	/**
	 * This lazily starts one HandlerThread, and every native event is sent through it. Messages
	 * are therefore delivered to native code one at a time, in the order they were sent, on a
	 * thread that is not the UI thread. The null check is synchronized, so one thread is started.
	 */
	static synchronized void checkNativeThreadHandler ()
	{
		if( null == nativeThreadEventHandler )
		{
			nativeHandlerThread = new HandlerThread("NativeHandlerThread");
			nativeHandlerThread.start();
			
			Looper nativeThreadEventLooper = nativeHandlerThread.getLooper();
			nativeThreadEventHandler = new Handler( nativeThreadEventLooper ) {
				public void handleMessage( Message msg )
				{
					// Process message on the native handler thread
					processNativeThreadMessage( msg );
				}				
			};
		}		
	}

	/**
	 * Runs on the native handler thread, one message at a time. The 64-bit channel ids carry
	 * handles as longs in the Bundle. The 32-bit ones carry ints, and for channel-closed and
	 * connection-ended the channel and parent ride in arg1/arg2 with only the processor in the
	 * Bundle. An id that matches no branch is ignored.
	 */
	static void processNativeThreadMessage( Message msg )
	{
		int msg_id = msg.what;
		long channelProcessor;
		long channel;
		long parent;	
		Bundle bundleData = msg.getData();
		
		if( DataAvailableMessageId == msg_id  )
		{
			channelProcessor = bundleData.getLong("ChannelProcessor");						
			channel = bundleData.getLong("Channel");
			parent = bundleData.getLong("Parent");
			int packetLengthUnsigned = bundleData.getInt("Size");				
			processDataAvailableAND( channelProcessor, channel, parent, packetLengthUnsigned );
		}
		else if( ChannelClosedMessageId == msg_id )
		{			
			channelProcessor = bundleData.getLong("ChannelProcessor");						
			channel = bundleData.getLong("Channel");
			parent = bundleData.getLong("Parent");		
				
			processChannelClosedAND( channelProcessor, channel, parent );
		}
		else if( ConnectionEndedMessageId == msg_id )
		{			
			// For a connection end, the Bundle keys are "Connection" and "Signal"; their values
			// are loaded into the channel and parent locals only for reuse and are passed in that
			// order.
			channelProcessor = bundleData.getLong("ChannelProcessor");						
			channel = bundleData.getLong("Connection");
			parent = bundleData.getLong("Signal");
		
			processConnectionEndedAND( channelProcessor, channel, parent );
		}
		else if( ChannelProcessorQuitMessageId == msg_id )
		{			
			channelProcessor = bundleData.getLong("ChannelProcessor");						
			channelProcessorQuitAND( channelProcessor );
		}
		else if( DataAvailableMessageId32 == msg_id  )
		{
			int channelProcessor32 = bundleData.getInt("ChannelProcessor");						
			int channel32 = bundleData.getInt("Channel");
			int parent32 = bundleData.getInt("Parent");
			int packetLengthUnsigned = bundleData.getInt("Size");				
			processDataAvailableAND32( channelProcessor32, channel32, parent32, packetLengthUnsigned );
		}
		else if( ChannelClosedMessageId32 == msg_id )
		{			
			// Reads arg1/arg2 to match processChannelClosedFromNative32, which puts channel and
			// parent there, while the 32-bit data-available message keeps them in the Bundle.
			int channelProcessor32 = bundleData.getInt("ChannelProcessor");						
			int channel32 = msg.arg1;
			int parent32 = msg.arg2;		
				
			processChannelClosedAND32( channelProcessor32, channel32, parent32 );
		}
		else if( ConnectionEndedMessageId32 == msg_id )
		{			
			int channelProcessor32 = bundleData.getInt("ChannelProcessor");						
			int channel32 = msg.arg1;
			int parent32 = msg.arg2;
		
			processConnectionEndedAND32( channelProcessor32, channel32, parent32 );
		}
		else if( ChannelProcessorQuitMessageId32 == msg_id )
		{			
			int channelProcessor32 = bundleData.getInt("ChannelProcessor");						
			channelProcessorQuitAND32( channelProcessor32 );
		}
		else if (TouchEventMessageId == msg_id )
		{
			int nPointCount = bundleData.getInt("flags");
			sendTouchEventAND( nPointCount, msg.arg1, msg.arg2 );
		}
		else if (KeyEventMessageId == msg_id )
		{
			int keyFlags = bundleData.getInt("flags");
			int keyMetaState = bundleData.getInt("metaState");
			int UnicodeChar = bundleData.getInt("UnicodeChar");
			String charString = bundleData.getString("charString");
			sendKeyEventAND(msg.arg1,msg.arg2,keyFlags,keyMetaState,UnicodeChar,charString);
		}
		else if (GOMAXKeyEventMessageId == msg_id )
		{
			// An arg2 of 0 means key down, undoing the inversion done in Native_GOMAXsendKeyEvent.
			GOMAXsendKeyEventProcessorAND(msg.arg1,(0==msg.arg2)?true:false);
		}
		else if (ExtendedKeyEventMessageId == msg_id )
		{
			int state = bundleData.getInt("state");
			sendExtendedKeyEventAND(msg.arg1,msg.arg2,state);
		}
		else if (ResolutionChangedMessageId == msg_id )
		{
			sendResolutionChangedAND(msg.arg1,msg.arg2);
		}
		else if (WindowEventMessageId == msg_id )
		{
			sendWindowEventAND(msg.arg1,msg.arg2);
		}
	}
	/**
	 * Each channel method below follows one pattern: make sure the handler thread exists, pack the
	 * arguments, and queue them, so the matching native method runs later on the handler thread
	 * and not inside this call.
	 */
	static void processDataAvailableFromNative( long channelProcessor, long channel, long parent, int packetLengthUnsigned )
	{
		checkNativeThreadHandler();
		
		Message msg_dataAvail = Message.obtain( nativeThreadEventHandler, DataAvailableMessageId, 0, 0 );
		Bundle bundleData = new Bundle();
		
		bundleData.putLong("ChannelProcessor",channelProcessor);
		bundleData.putLong("Channel",channel);
		bundleData.putLong("Parent",parent);
		// Java has no unsigned int, so a length above 2147483647 shows up negative here; it is
		// stored and read back with putInt and getInt, so native code gets the same bits.
		bundleData.putInt("Size",packetLengthUnsigned);
		msg_dataAvail.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_dataAvail);
	}	
	private static native void processDataAvailableAND( long channelProcessor, long channel, long parent, int packetLengthUnsigned );	
	
	static void processChannelClosedFromNative( long channelProcessor, long channel, long parent )
	{
		checkNativeThreadHandler();
		
		Message msg_chClo = Message.obtain( nativeThreadEventHandler, ChannelClosedMessageId, 0, 0 );
		Bundle bundleData = new Bundle();
		bundleData.putLong("ChannelProcessor", channelProcessor);
		bundleData.putLong("Channel",channel);
		bundleData.putLong("Parent",parent);
		msg_chClo.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_chClo);		
	}
	
	private static native void processChannelClosedAND( long channelProcessor, long channel, long parent );

	static void processConnectionEndedFromNative( long channelProcessor, long connection, long signal )
	{
		checkNativeThreadHandler();
		
		Message msg_conEnd = Message.obtain( nativeThreadEventHandler, ConnectionEndedMessageId, 0, 0 );
		Bundle bundleData = new Bundle();
		bundleData.putLong("ChannelProcessor", channelProcessor );
		bundleData.putLong("Connection", connection );
		bundleData.putLong("Signal", signal );
		msg_conEnd.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_conEnd);		
	}
	private static native void processConnectionEndedAND( long channelProcessor, long connection, long signal );
	static void channelProcessorQuitFromNative( long channelProcessor )		
	{
		checkNativeThreadHandler();
		
		Message msg_ChProQuit = Message.obtain( nativeThreadEventHandler, ChannelProcessorQuitMessageId, 0, 0 );
		Bundle bundleData = new Bundle();
		bundleData.putLong("ChannelProcessor", channelProcessor);
		msg_ChProQuit.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_ChProQuit);
	}
	private static native void channelProcessorQuitAND( long channelProcessor );

	/**
	 * 32-bit variants of the methods above, with handles as ints; they use ids 10 to 13 so their
	 * messages are unpacked with getInt rather than getLong.
	 */
	static void processDataAvailableFromNative32( int channelProcessor, int channel, int parent, int packetLengthUnsigned )
	{
		checkNativeThreadHandler();
		
		Message msg_dataAvail = Message.obtain( nativeThreadEventHandler, DataAvailableMessageId32, 0, 0 );
		Bundle bundleData = new Bundle();
		
		bundleData.putInt("ChannelProcessor",channelProcessor);
		bundleData.putInt("Channel",channel);
		bundleData.putInt("Parent",parent);
		bundleData.putInt("Size",packetLengthUnsigned);
		msg_dataAvail.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_dataAvail);
	}	
	private static native void processDataAvailableAND32( int channelProcessor, int channel, int parent, int packetLengthUnsigned );	
	
	static void processChannelClosedFromNative32( int channelProcessor, int channel, int parent )
	{
		checkNativeThreadHandler();
		
		Message msg_chClo = Message.obtain( nativeThreadEventHandler, ChannelClosedMessageId32, channel, parent );
		Bundle bundleData = new Bundle();
		bundleData.putInt("ChannelProcessor", channelProcessor);
		msg_chClo.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_chClo);		
	}	
	private static native void processChannelClosedAND32( int channelProcessor, int channel, int parent );

	static void processConnectionEndedFromNative32( int channelProcessor, int connection, int signal )
	{
		checkNativeThreadHandler();
		
		Message msg_conEnd = Message.obtain( nativeThreadEventHandler, ConnectionEndedMessageId32, connection, signal );
		Bundle bundleData = new Bundle();
		bundleData.putInt("ChannelProcessor", channelProcessor );
		msg_conEnd.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_conEnd);		
	}
	private static native void processConnectionEndedAND32( int channelProcessor, int connection, int signal );
	static void channelProcessorQuitFromNative32( int channelProcessor )		
	{
		checkNativeThreadHandler();
		
		Message msg_ChProQuit = Message.obtain( nativeThreadEventHandler, ChannelProcessorQuitMessageId32, 0, 0 );
		Bundle bundleData = new Bundle();
		bundleData.putInt("ChannelProcessor", channelProcessor);
		msg_ChProQuit.setData( bundleData );
		nativeThreadEventHandler.sendMessage(msg_ChProQuit);
	}
	private static native void channelProcessorQuitAND32( int channelProcessor );
	
	/**
	 * All ids from 0 to 13 go to one handler, and processNativeThreadMessage tells them apart only
	 * by value, so each must stay distinct.
	 */
	static final int DataAvailableMessageId32	= 10;
	static final int ChannelClosedMessageId32	= 11;
	static final int ConnectionEndedMessageId32	= 12;
	static final int ChannelProcessorQuitMessageId32 = 13;
	
	static final int DataAvailableMessageId	= 0;
	static final int ChannelClosedMessageId	= 1;
	static final int ConnectionEndedMessageId	= 2;
	static final int ChannelProcessorQuitMessageId = 3;
	static final int TouchEventMessageId  = 4;
	static final int KeyEventMessageId = 5;
	static final int GOMAXKeyEventMessageId = 6;
	static final int ExtendedKeyEventMessageId = 7;
	static final int ResolutionChangedMessageId = 8;
	static final int WindowEventMessageId = 9;
	
	/**
	 * Like the other drawing callbacks, this does nothing when no screen view is attached.
	 */
	static void clearBitmapFromNative()
	{
		if( null != HostConnecter.m_GGScreenView )
			HostConnecter.m_GGScreenView.clearBitmap();		 
	}
	/**
	 * Opens the PDF at filePath in a viewer the user picks from a chooser, and returns 0 whether
	 * or not a viewer started. Below API 23 it passes a file Uri; from 23 on, the FileProvider
	 * authority is the package name plus ".fileprovider", so a provider has to be declared with
	 * that authority.
	 */
	static int printFromNative(String filePath)
	{
		File file = new File( filePath );
		Uri path;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			path = Uri.fromFile(file);
		}
		else
		{
			// On API level 23 and higher the viewer gets a "content://" uri from the FileProvider
			// instead of a "file://" uri, together with read permission on it.
			path = FileProvider.getUriForFile(HostScreenView.m_GlobalContextForNative, 
					HostScreenView.m_GlobalContextForNative.getPackageName() + ".fileprovider", file);
			
			flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
		}
		intent.setDataAndType(path, "application/pdf");
        intent.setFlags(flags);
    
		Intent chooser = Intent.createChooser(intent,GoGlobalActivity.mainActivity.getResources().getString(R.string.print_preview));		
		try
        {
			// Hides the soft keyboard before the chooser opens if the screen view reports it
			// showing.
			if (HostConnecter.m_GGScreenView != null && HostConnecter.m_GGScreenView.m_bIsKeyboardShowing == true)
			{
				HostConnecter.m_GGScreenView.toggleKeyboard();
			}
			HostScreenView.m_GlobalContextForNative.startActivity(chooser);
        } 
        catch (ActivityNotFoundException e) 
        {
        	// When no app handles the intent, a plain dialog with a dismiss button that does
        	// nothing explains that no PDF viewer is present.
        	AlertDialog.Builder dialog = new AlertDialog.Builder(HostScreenView.m_GlobalContextForNative);
		    
		    // create occurs before setting the neutral button
		    dialog.create();       
		    
       	    dialog.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() 
       	    {
                public void onClick(DialogInterface dialog, int which) 
                {
                }
            });
       	    
       	    dialog.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.no_pdf));
		    dialog.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_viewer));
		    dialog.show();
		} 
		catch (Exception e2) 
		{
			// Any other exception from hiding the keyboard or starting the chooser shows its
			// message in an error dialog; the FileProvider call sits above the try, so its
			// exceptions are not caught here.
			AlertDialog.Builder dialog = new AlertDialog.Builder(HostScreenView.m_GlobalContextForNative);
		    
		    // create occurs before setting the neutral button
		    dialog.create();       
		    
       	    dialog.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() 
       	    {
                public void onClick(DialogInterface dialog, int which) 
                {
                }
            });
       	    
       	    dialog.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error_string)+" : "+e2.getMessage());
		    dialog.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error));
		    dialog.show();

		}
		return 0;
	}

	/**
	 * Tests whether external storage is writable by creating TestFile.txt there. If the file
	 * exists afterwards, it is deleted and the log folder goes under external storage; otherwise
	 * it goes under the app's files folder, both as app name plus "/logs". An IOException only
	 * means the test failed.
	 */
	public static String getLogDirectoryFromNative()
	{
    	// Determine if we can write to external storage (SDCARD)
		File testFile = new File(Environment.getExternalStorageDirectory(), "TestFile.txt");
		try {
			testFile.createNewFile();			
		} catch (IOException e) {
		}

		String logPath;

		if(testFile.isFile())
		{
			// If we can write to the external storage (SDCARD)
			testFile.delete();

			// Determine the root path for storing the Log File here
			logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/" + HostScreenView.m_GlobalContextForNative.getString(R.string.app_name) + "/logs";
		}
		else
		{
			// If can't write to the Sdcard.  Put log file in a folder under the app's files folder
			logPath = HostScreenView.m_GlobalContextForNative.getFilesDir().getAbsolutePath() + 
					"/" + HostScreenView.m_GlobalContextForNative.getString(R.string.app_name) + "/logs";
		}

		File file = new File(logPath);
		boolean isDir = file.isDirectory();
		// A missing folder is created. An existing folder that is empty, or whose listing returns
		// null, is deleted and created again; a folder that already holds files is left as it is.
		if (!isDir)
			file.mkdirs();
		else
		{
			File list[] = file.listFiles();
			if(list != null)
			{
				if(list.length == 0)
				{
					file.delete();
					file.mkdirs();
				}
			}
			else
			{
				file.delete();
				file.mkdirs();
			}
		}

		return logPath;
	}
	
	/**
	 * Returns the same UUID across launches: the first call makes a random one and stores it in
	 * the private "ClientData" preferences under "PrintingUUID", and later calls read it back.
	 * commit writes synchronously, so the value is saved before it is returned.
	 */
	public static String getUUIDFromNative()
	{
		// Find the device UUID if we saved before
		SharedPreferences pref = GoGlobalActivity.mainActivity.getSharedPreferences("ClientData",Context.MODE_PRIVATE);
		String device_uuid = pref.getString("PrintingUUID", "");
		if (device_uuid == null || device_uuid.isEmpty())
		{
			// if no uuid then generate a new one, save it and use it
			device_uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("PrintingUUID", device_uuid);
			editor.commit();
		}
		return device_uuid;
	}	
	
	/**
	 * Same value as getDeviceNameFromNative, worked out again on each call.
	 */
	public static String getMachineNameFromNative()
	{
		return (getDeviceNameFromNative());
	}

	/**
	 * Error codes known to getErrorStringFromNative, each value with exactly one case there; any
	 * other code gets the default text.
	 */
	public static final int AND_EC_SESSION_SHADOW_VERSION_NOT_COMPATIBLE=	1;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_TMOUT=	2;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_SOON=	3;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_NOW=	4;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_PGM=	5;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_DCON=	6;
	public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO=	7;
	public static final int AND_EC_SESSION_OWNER_DISCONNECT_TERMINATE=	8;
	public static final int AND_EC_SESSION_OWNER_DISCONNECT_SUSPEND=	9;
	public static final int AND_EC_PTA_FAILED=	10;
	public static final int AND_EC_LOCAL_PTA_NOT_SUPPORTED=	11;
	public static final int AND_EC_NO_DEPENDENT_SERVERS=	12;
	public static final int AND_EC_PTA_NOT_SUPPORTED=	13;
	public static final int AND_EC_CONNECTION_NOT_ALLOWED=	14;
	public static final int AND_EC_SERVER_DISCONNECTED=	15;
	public static final int AND_EC_AUTHENTICATION_FAILED=	16;
	public static final int AND_EC_SESSION_CREATION_FAILURE=	17;
	public static final int AND_EC_ADMIN_SHUTDOWN=	18;
	public static final int AND_EC_MAX_USERS_EXCEEDED=	19;
	public static final int AND_EC_OIDC_BROWSER_REQUIRED=	20;
}
