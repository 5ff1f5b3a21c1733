/*
 * Drives a remote-session client's main screen: a splash view stays up until a delayed main-looper
 * message finds onPostCreate done, then a connections list is built from stored connection data
 * and an intent URL or an autolaunch entry may be opened at once. A connection opens either
 * directly to a host through HostConnecter or through a GatewayConnection, from which host
 * sessions are launched in turn. Boolean flags record which screen is current, and the connect and
 * return methods flip them in pairs. onBackPressed, ActivateTask and CloseTask branch on these
 * flags, and the task methods stash a pending window, event and host/session id when another
 * gateway session must be opened first. Closing the app or a host session takes two back presses
 * within five seconds.
 */
package com.ge.ProficySCADA;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GoGlobalActivity extends Activity
{
	// Constants
	static final int SPLASH_EVENT_ID = 1;
	/**
	 * Delay in milliseconds between splash checks; with the first check plus up to five retries
	 * the splash can stay for about 18 s (3 s + 5 × 3 s) before moving on anyway.
	 */
	static final int SPLASH_TIMER = 3000;
	
	/**
	 * Retries already made while waiting for onPostCreate; handleAppEvent stops retrying once this
	 * reaches 5.
	 */
	private int m_numSplashScreen;
	/**
	 * Set only by onPostCreate; the splash event keeps waiting until it is true or the retries run
	 * out.
	 */
	private boolean m_bPostCreateCalled;
    private Handler m_EventHandler;
    private SplashView m_SplashView;
    private SettingsDialog m_Settings = null;
    private ConnectionDialog m_ConnectionsDlg = null;
    public ConnectionsView m_ConnectionsView = null;
    public TaskView m_TaskView;

    public HostConnecter m_HostConnecter = null;
    public GatewayConnection m_GatewayConnecter = null;

    /**
     * This flag and the next three record the current screen; onBackPressed, ActivateTask and
     * CloseTask test them in a fixed order, so the first true flag in that order decides the
     * branch.
     */
    private boolean m_bShowingHost = false;
    private boolean m_bShowingGateway = false;
    private boolean m_bShowingHostFromGateway = false;
    private boolean m_bShowingConnections = false;
    /**
     * Armed by the first back press; cleared by resetBackButtonTask after 5 s, by onStart, or
     * after a host session is terminated by a second press.
     */
    boolean firstBackPressed = false;
    private Toast appToast;
    /**
     * This id and the one below identify the host session opened from the gateway; "0" means none,
     * and returnFromHostSession restores that value.
     */
    public String currentHostId = "0";
    public String currentGatewaySessionId = "0";
    /**
     * Window id and event code (1 = activate, 2 = close, the same codes sent to
     * Native_sendWindowEvent) to apply once the session being launched is up; this class only sets
     * them.
     */
    public int pendingActionWindowId = 0;
    public int pendingActionEvent = 0;
    /**
     * Host and session to launch through the gateway after the current host-from-gateway session
     * ends; consumed and cleared in returnFromHostSession.
     */
    public String pendingHostId = null;
    public String pendingHostSessionId = null;

    /**
     * When true, connect2GatewayHost leaves the screen flags and soft-input mode unchanged, so the
     * gateway screen stays current.
     */
    public boolean launchSessionInBackground = false;
    /**
     * Set from the stored autoconnect setting; it blocks only the autolaunch entry, not a URL
     * passed in the intent.
     */
    public boolean preventAutoLaunch = false;

    /**
     * Static counter shared by all instances; every list rebuild hands out fresh ids, so a
     * connection's id changes after settingsChange or resetApp.
     */
    private static int connectionId = 1;
    
    /**
     * Status bar height in pixels, or 0 when the framework resource is absent.
     */
    public int statusBarHeight = 0;
    
    static public GoGlobalActivity mainActivity;
    
    /**
     * A stored "Demo Gateway" entry kept out of the visible list when gateway connections are
     * disallowed; it is passed to each writeStoredData call along with the visible list.
     */
    private ConnectionData hiddenDemoGateway = null;
    
    /**
     * One-shot timer task that disarms the double back press five seconds after the first press.
     */
    class resetBackButtonTask extends TimerTask 
    {
    	Timer timer;

    	public resetBackButtonTask(Timer timer)
    	{ 
    		this.timer = timer;
    	}

    	public void run() 
    	{
    		// Runs on the Timer's own thread, not the main thread.
    		resetBackButton();
    		// the timer's thread ends with its one task
    		timer.cancel();
    	}
    } 

   	/** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// GoGlobal - store reference to main activity
    	mainActivity = this;

    	// Hide action bar
    	ActionBar actionBar = getActionBar();
    	// getActionBar returns null when the window has no action bar, for example with a no-title
    	// theme.
    	if (actionBar != null)
    		actionBar.hide();
    	
        super.onCreate(savedInstanceState);
        
        // read settings for use before creation of views
        StartupSettings settings = new StartupSettings();
        settings.readSettings(this);
        // preventAutoLaunch is fixed here from the stored settings.
        preventAutoLaunch = !settings.m_autoConnect;

        m_SplashView = new SplashView(this);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Splash is sized to the full default display in pixels, before any other view exists.
        m_SplashView.init(display.getWidth(),display.getHeight());
        setContentView(m_SplashView);

        m_bPostCreateCalled = false;
        
        /* Create an event handler on the main looper for receiving and processing events. */
        Looper looper = Looper.getMainLooper();
        // Bound to the main looper so handleAppEvent runs on the UI thread, where setContentView
        // and view changes are allowed.
        m_EventHandler = new Handler(looper)
        {
            public void handleMessage(Message msg)
            {
                handleAppEvent(msg);
            }
        };
        
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Clearing the adjust bits before OR-ing in PAN is needed because the adjust modes share
        // one bit field; OR alone could leave a resize bit set. switchToPan repeats these steps.
        lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        getWindow().setAttributes(lp);

        m_numSplashScreen = 0;
        // Starts the splash wait; the first check happens 3 s from now.
        m_EventHandler.sendEmptyMessageDelayed(SPLASH_EVENT_ID, SPLASH_TIMER);

        // These dialogs are created once and reused; onOptionsItemSelected builds its own separate
        // SettingsDialog instead.
        m_Settings = new SettingsDialog(this);
        m_Settings.initialize();
        m_TaskView = new TaskView(this);
        
        m_ConnectionsDlg = new ConnectionDialog(this);
        
        calcStatusBarHeight();
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		m_bPostCreateCalled = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		firstBackPressed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * True when Build.DEVICE ends in "_cheets" or starts with "cheets_" with at least one other
	 * character; connectToURL uses it to turn auto zoom off by default.
	 */
	public static boolean isChromeDevice() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /**
     * Processes app events received on the event handler. 
     */
    public void handleAppEvent(Message msg)
    {
        // Only SPLASH_EVENT_ID is handled; any other message code is ignored.
        switch(msg.what)
        {
            case SPLASH_EVENT_ID:
            {
            	// Check requirements before showing main window
            	if (!m_bPostCreateCalled && m_numSplashScreen < 5)
            	{
            		m_numSplashScreen++;
            		m_EventHandler.sendEmptyMessageDelayed(SPLASH_EVENT_ID, SPLASH_TIMER);
            		
            		return;
            	}
                
                // see if we have a URL passed to us
                String urlToLaunch = null;
                Intent appIntent = getIntent();
                if (appIntent != null)
                {
                    // An explicit "URL" extra takes priority; only when it is missing is the
                    // intent's data URI used.
                    urlToLaunch = appIntent.getStringExtra("URL");
                    if (urlToLaunch == null)
                    {
                        Uri data = getIntent().getData();
                        if (data != null)
                        {
                            String sdata = data.toString();
                            int index = sdata.indexOf("://");
                            if (index != -1)
                            {
                                urlToLaunch = sdata.substring(index+3);
                            }
                        }
                    }
                }

                // move on to show the connections view
                m_bShowingConnections = true;
                // The connections view replaces the splash, and the splash bitmap and reference
                // are dropped so the image can be freed.
                m_ConnectionsView = new ConnectionsView(GoGlobalActivity.this);
                setContentView(m_ConnectionsView);
                m_SplashView.setImageBitmap(null);
                m_SplashView = null;
                                
                // always add the add button
                ConnectionData newEntry = new ConnectionData();
                newEntry.setAddButton();
                m_ConnectionsView.addConnection(newEntry);

                // read settings that might affect connections
                StartupSettings settings = new StartupSettings();
                settings.readSettings(GoGlobalActivity.this);
                
                // we might need to hide the Proficy demo gateway
                hiddenDemoGateway = null;
                // hiddenDemoGateway was just set to null, so this rewrites the stored list as
                // read, with no hidden entry added.
                DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);
                
                // add in connections, keeping track of autolaunch
                ConnectionData autoLaunchConnection = null;

                List<ConnectionData> savedConnsData = DataStorage.readStoredData();
                for (int i = 0; i < savedConnsData.size(); i++)
                {
                	ConnectionData conn = savedConnsData.get(i);
                	// Each entry gets a fresh id from the shared counter; these ids are what
                	// updateAutoLaunchItem and saveData match on.
                	conn.id = connectionId++;

                	// add the connection to the view
                	if (settings.m_allowGatewayConnections || conn.name.compareToIgnoreCase("Demo Gateway") != 0)
                		m_ConnectionsView.addConnection(conn);
                	else
                		hiddenDemoGateway = conn;
                	
                	// keep track of the autolaunch connection
                	if (conn.autolaunch && (conn != hiddenDemoGateway))
                		autoLaunchConnection = conn;
                }
                
                // did we have a url to launch?
                if (urlToLaunch != null)
                {
                    // A URL from the intent is launched instead of the autolaunch entry, even when
                    // preventAutoLaunch is set.
                    connectToURL(urlToLaunch);
                }
                else if (autoLaunchConnection != null && !preventAutoLaunch)
                {
                    // we do have an autolaunch connection, we need to launch it now
                    if (autoLaunchConnection.isGateway)
                    {
                        // The gateway path does not switch the soft-input mode to resize, unlike
                        // the host path through connect2Host.
                        m_bShowingGateway = true;
                        m_bShowingConnections = false;
                        m_GatewayConnecter = new GatewayConnection();
                        m_GatewayConnecter.initDataWithGateway(autoLaunchConnection);
                        
                        // log the event
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put("Gateway Name", autoLaunchConnection.url);
                        logEvent("Gateway auto launch", articleParams);
                    }
                    else
                    {
                        m_bShowingHost = true;
                        m_bShowingConnections = false;
                        m_HostConnecter = new HostConnecter();
                        m_HostConnecter.init(GoGlobalActivity.this);
                        m_HostConnecter.connectHostFromData(autoLaunchConnection);
                        
                        // log the event
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put("Host Name", autoLaunchConnection.url);
                        logEvent("Host auto launch", articleParams);
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Parses an "&"-separated list of key=value pairs and opens a host when a host key is present,
     * otherwise a gateway when a gateway key is present; with neither, nothing opens.
     */
    public void connectToURL(String urlToLaunch)
    {
    	// A null or empty URL is ignored.
    	if (urlToLaunch == null || urlToLaunch.length() <= 0)
    		return;
    	
    	// skip past a leading '?' if it's there
        String hosturl = urlToLaunch;
        // A leading '?' is dropped, so "?h=alpha" and "h=alpha" parse the same.
        if (urlToLaunch.charAt(0) == '?')
        {
            hosturl = urlToLaunch.substring(1);
        }

        // these will hold the URL data supplied
        String userData = null;
        String passwordData = null;
        String appNameData = null;
        String gatewayName = null;
        String hostData = null;
        String otherData = null;
		// Defaults used when the URL omits them: http scheme, port "491", and auto zoom on except
		// on devices matched by isChromeDevice.
		String schemeData = "http://";
        String portData = "491";
        String returnPackageData = null;
        boolean autoZoomData = !isChromeDevice();
        
        // parse the hosturl into connection fields
        String[] componentKey = hosturl.split("&");
        for (int i=0; i<componentKey.length; ++i)
        {
            String piece = componentKey[i];
            // Limit 2 keeps later '=' signs in the value ("p=a=b" gives "a=b"); each matched
            // prefix contains '=', so splitPiece[1] exists in those branches, and "h=" gives an
            // empty value.
            String[] splitPiece = piece.split("=", 2);

            // The prefixes include '=', so "hp=", "port=", "app=" and "az=" never match the
            // shorter "h=", "p=" and "a=" tests.
            if (piece.startsWith("h=") || piece.startsWith("host="))
                hostData = URLDecoder.decode(new String(splitPiece[1]));
            else if (piece.startsWith("g="))
                gatewayName = URLDecoder.decode(new String(splitPiece[1]));
			else if (piece.startsWith("ssl="))
			{
				// The ssl flag changes only the gateway scheme; the host branch passes a null
				// scheme.
				if (splitPiece[1].compareToIgnoreCase("true") == 0)
					schemeData = "https://";
			}
            else if (piece.startsWith("u=") || piece.startsWith("user="))
                userData = URLDecoder.decode(new String(splitPiece[1]));
            else if (piece.startsWith("p=") || piece.startsWith("password="))
                passwordData = URLDecoder.decode(new String(splitPiece[1]));
            else if (piece.startsWith("a=") || piece.startsWith("app="))
                appNameData = URLDecoder.decode(new String(splitPiece[1]));
            else if (piece.startsWith("hp=") || piece.startsWith("port="))
                portData = new String(splitPiece[1]);
            else if (piece.startsWith("returnURL="))
                returnPackageData = URLDecoder.decode(new String(splitPiece[1]));
            else if (piece.startsWith("az="))
			    autoZoomData = (splitPiece[1].compareToIgnoreCase("true") == 0);
            else
            {
                // Unrecognised keys are gathered into a single string of "-key value " pairs; a
                // key without '=' adds only "-key ".
                if (otherData == null)
                    otherData = new String();
                otherData = otherData.concat("-" + splitPiece[0] + " ");
                if (splitPiece.length > 1)
                    otherData = otherData.concat(URLDecoder.decode(splitPiece[1]) + " ");
            }
        }

        // pass gateway info to the proper connection
        if (hostData != null)
        {
            // we have a host connection to launch
            ConnectionData hostConnData = new ConnectionData();
            hostConnData.setData(hostData, false,
            					 hostData,
                                 null,
                                 userData,
                                 passwordData,
                                 portData,
                                 appNameData,
                                 otherData,
                                 false, true, autoZoomData);
            
            // launch the host right away
            m_bShowingHost = true;
            m_bShowingConnections = false;
            m_HostConnecter = new HostConnecter();
            m_HostConnecter.init(GoGlobalActivity.this);
            // returnPackageData is null unless the URL has a returnURL key.
            m_HostConnecter.setReturnPackage(returnPackageData);
            m_HostConnecter.connectHostFromData(hostConnData);

            // log the event
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("Host Name", hostConnData.url);
            logEvent("Host url launch", articleParams);
        }
        else if (gatewayName != null)
        {
            // we have a gateway connection to launch
            ConnectionData gatewayConnData = new ConnectionData();
            gatewayConnData.setData(gatewayName, true,
            						gatewayName,
									schemeData,
                                    userData,
                                    passwordData,
                                    portData,
                                    appNameData,
                                    otherData,
                                    false, true, autoZoomData);
            
            // launch the gateway right away
            m_bShowingGateway = true;
            m_bShowingConnections = false;
            m_GatewayConnecter = new GatewayConnection();
            m_GatewayConnecter.initDataWithGateway(gatewayConnData);

            // log the event
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("Gateway Name", gatewayConnData.url);
            logEvent("Gateway url launch", articleParams);
        }
    }
    
    /**
     * Rebuilds the visible list after a settings change, using the same filtering as startup but
     * without choosing or launching an autolaunch entry.
     */
    public void settingsChange()
    {
        // clear our current list of connections
        m_ConnectionsView.removeAllConnections();
        
        // always add the add button
        ConnectionData newEntry = new ConnectionData();
        newEntry.setAddButton();
        m_ConnectionsView.addConnection(newEntry);

        // read settings that might affect connections
        StartupSettings settings = new StartupSettings();
        settings.readSettings(this);
        
        // we might need to hide the Proficy demo gateway
        hiddenDemoGateway = null;
        // As at startup, this rewrites the stored list with no hidden entry before reading it
        // back.
        DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);

        // add in connections
        List<ConnectionData> savedConnsData = DataStorage.readStoredData();
        for (int i = 0; i < savedConnsData.size(); i++)
        {
        	ConnectionData conn = savedConnsData.get(i);
        	// The ids given out before this rebuild are not reused; each entry gets a new one.
        	conn.id = connectionId++;

        	// add the connection to the view
        	if (settings.m_allowGatewayConnections || conn.name.compareToIgnoreCase("Demo Gateway") != 0)
        		m_ConnectionsView.addConnection(conn);
        	else
        		hiddenDemoGateway = conn;
        }
    }
    
    /**
     * Clears stored data, rebuilds the list as settingsChange does, then deletes two files and
     * closes the shared settings dialog.
     */
    public void resetApp()
    {
        // clear our current list of connections
    	DataStorage.resetData();
        m_ConnectionsView.removeAllConnections();
        
        // always add the add button
        ConnectionData newEntry = new ConnectionData();
        newEntry.setAddButton();
        m_ConnectionsView.addConnection(newEntry);

        // read settings that might affect connections
        StartupSettings settings = new StartupSettings();
        settings.readSettings(this);
        
        // we might need to hide the Proficy demo gateway
        hiddenDemoGateway = null;
        DataStorage.writeStoredData(DataStorage.readStoredData(), hiddenDemoGateway);

        // add in connections
        List<ConnectionData> savedConnsData = DataStorage.readStoredData();
        for (int i = 0; i < savedConnsData.size(); i++)
        {
        	ConnectionData conn = savedConnsData.get(i);
        	conn.id = connectionId++;

        	// add the connection to the view
        	if (settings.m_allowGatewayConnections || conn.name.compareToIgnoreCase("Demo Gateway") != 0)
        		m_ConnectionsView.addConnection(conn);
        	else
        		hiddenDemoGateway = conn;
        }
        
        // Reset files
        mainActivity.deleteFile("STARTUP_DATA");
    	mainActivity.deleteFile("GGPrivateCertFile.cer");
    	
    	// dismiss the dialog
        m_Settings.dismiss();
    }
    
    public void showSettings()
    {
    	// we need to determine the size we want
        int requestedWidth = 0;
  
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Aims for three inches of horizontal pixels; if that is wider than the screen, a tenth of
        // an inch is taken off the screen width instead. Example: xdpi 160 and width 400 px gives
        // 480, which is too wide, so 400 − 16 = 384.
        requestedWidth = (int)(3.0 * metrics.xdpi);
        if (requestedWidth > metrics.widthPixels)
        	requestedWidth = (int)(metrics.widthPixels - (0.10 * metrics.xdpi));
       
        m_Settings.getWindow().setLayout(requestedWidth,ViewGroup.LayoutParams.WRAP_CONTENT);

        m_Settings.show();
    }
    
    /**
     * The dialog's data is set before it is sized and shown, and uses the same width rule as
     * showSettings.
     */
    public void showConnectionDialog(ConnectionData data)
    {
    	// set the correct fields
    	m_ConnectionsDlg.setData(data);
    	
    	// set the dialog window size
        int requestedWidth = 0;
  
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        requestedWidth = (int)(3.0 * metrics.xdpi);
        if (requestedWidth > metrics.widthPixels)
        	requestedWidth = (int)(metrics.widthPixels - (0.10 * metrics.xdpi));
       
        m_ConnectionsDlg.getWindow().setLayout(requestedWidth,ViewGroup.LayoutParams.WRAP_CONTENT);

        // show the dialog
    	m_ConnectionsDlg.show();
    }
    
    /**
     * An id of 0 or less marks a new entry, which gets a fresh id and is added; otherwise the
     * existing entry is updated. The whole visible list, plus any hidden entry, is then saved.
     */
    public void saveData(final ConnectionData data)
    {
    	// this connection data might be a new connection
    	if (data.id <= 0)
    	{
    		data.id = connectionId++;
        	m_ConnectionsView.addConnection(data);
    	}
    	else
    	{
    		m_ConnectionsView.updateConnection(data);
    	}
    	
    	// save the new list to file
    	DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);
    	
    	// close the edit dialog
    	closeConnectionDialog();
    }

    // update autolauch based on an added or edited item
    public void updateAutoLaunchItem(ConnectionData pickedData)
    {
        // Clears autolaunch on every visible entry and sets it only on the one whose id matches;
        // if none matches, no entry is left flagged, and the hidden entry is not touched.
        Iterator<ConnectionData> iter = m_ConnectionsView.connections.iterator();
        while (iter.hasNext())
        {
        	ConnectionData conn = iter.next();
        	
        	// we only have one autolaunch
        	conn.autolaunch = false;
        	if (conn.id == pickedData.id)
        		conn.autolaunch = true;
        }
    	
    	// save the new list to file
    	DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);
    }
    
    /**
     * Removes the entry from the view, saves the remaining list, then closes the dialog.
     */
    public void deleteData(final ConnectionData data)
    {
    	// delete the item
    	m_ConnectionsView.removeConnection(data);
    	
    	// save the new list to file
    	DataStorage.writeStoredData(m_ConnectionsView.connections, hiddenDemoGateway);
    	
    	// close the edit dialog
    	closeConnectionDialog();
    }
    
    public void closeConnectionDialog()
    {
    	m_ConnectionsDlg.dismiss();
    }
    
    /**
     * Opening any host makes it the autolaunch entry through updateAutoLaunchItem, which also
     * saves the list.
     */
    public void connect2Host(final ConnectionData data)
    {
        closeConnectionDialog();
   
        // switch to resize mode since the host window uses that
        switchToResize();

        m_bShowingHost = true;
        m_bShowingConnections = false;
        m_HostConnecter = new HostConnecter();
        m_HostConnecter.init(GoGlobalActivity.this);
        m_HostConnecter.connectHostFromData(data);
        
        // log the event
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Host Name", data.url);
        logEvent("Host launch", articleParams);
        
        updateAutoLaunchItem(data);
    }
    
    /**
     * Opening a gateway also makes it the autolaunch entry; unlike connect2Host, it leaves the
     * soft-input mode unchanged.
     */
    public void connect2Gateway(final ConnectionData data)
    {
        closeConnectionDialog();
        
        m_bShowingGateway = true;
        m_bShowingConnections = false;
        m_GatewayConnecter = new GatewayConnection();
        m_GatewayConnecter.initDataWithGateway(data);

        // log the event
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Host Name", data.url);
        logEvent("Gateway launch", articleParams);

        updateAutoLaunchItem(data);
    }
    
    public void connect2GatewayHost(GatewayConnection.GatewayHostData data)
    {
    	// Copies of the ids are kept so ActivateTask and CloseTask can tell whether a request
    	// targets this session.
    	currentHostId = new String(data.hostId);
    	currentGatewaySessionId = new String(data.sessionId);
    	
    	// For a background launch the screen flags stay on the gateway, so returnFromHostSession
    	// later falls into its last branch.
    	if (!launchSessionInBackground) {
    	// switch to resize mode since the host window uses that
    	    switchToResize();

    	    m_bShowingHostFromGateway = true;
    	    m_bShowingGateway = false;
    	}

        m_HostConnecter = new HostConnecter();
        m_HostConnecter.init(GoGlobalActivity.this);
        m_HostConnecter.connectHostFromGateway(data, launchSessionInBackground);
        
        // log the event
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Host Address", data.hostAddr);
        articleParams.put("Background", launchSessionInBackground ? "true" : "false");
        logEvent("Gateway host launch", articleParams);
    }
    
    /**
     * Resets the session ids and restores the screen for whichever flag is set: a direct host
     * returns to the connections list, and a host from a gateway returns to the gateway view.
     */
    public void returnFromHostSession() {
    	currentHostId = "0";
    	currentGatewaySessionId = "0";

    	if (m_bShowingHost)	{
    		switchToPan();

    		m_bShowingHost = false;
    		m_bShowingConnections = true;
    		setContentView(m_ConnectionsView);
    		m_TaskView.clearTaskView();
    		m_HostConnecter = null;
    	}
    	else if (m_bShowingHostFromGateway)	{
    		switchToPan();
    		m_bShowingHostFromGateway = false;
    		m_bShowingGateway = true;
    		setContentView(m_GatewayConnecter.appView);
    		m_GatewayConnecter.appView.restoreTaskView();
    		m_HostConnecter = null;
    		// A session requested by ActivateTask or CloseTask while another was open is launched
    		// now that the earlier one has ended.
    		if (pendingHostId != null) {
    			m_GatewayConnecter.launchHostSession(pendingHostId, pendingHostSessionId);
    			pendingHostId = null;
    			pendingHostSessionId = null;
    		}
    	}
    	else {
    		// This cleanup must be done if we are launching multiple sessions without leaving the first
    		// and we launch a second session from Gateway.
    		
    		if (m_GatewayConnecter != null)
    			m_GatewayConnecter.suspendedSessionsLock.open();
    	
    		// Reached when neither host flag is set, as after a background launch; the gateway's
    		// suspendedSessionsLock is opened when a gateway exists.
    		m_HostConnecter = null;
    	}
    }
    
    /**
     * Drops the gateway connection and returns to the connections list.
     */
    public void returnFromGateway()
    {
        m_bShowingGateway = false;
        m_bShowingConnections = true;
        setContentView(m_ConnectionsView);
        m_TaskView.clearTaskView();
        m_GatewayConnecter = null;
    }
    
    /**
     * Pan mode is used by the connections and gateway screens, and resize mode by the host window;
     * both clear the adjust bits first.
     */
    public void switchToPan()
    {
    	WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    	lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    	lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    	getWindow().setAttributes(lp);
    }
    
    public void switchToResize()
    {
    	WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    	lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    	lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    	getWindow().setAttributes(lp);
    }
    
    /**
     * Event code 1. On the gateway screen, the session is launched and the window action stored as
     * pending; in a direct host, the window event is sent at once.
     */
    public void ActivateTask(String hostId, String gatewaySessionId, int windowId)
    {
    	if (m_bShowingGateway)
    	{
    		pendingActionWindowId = windowId;
			pendingActionEvent = 1;
    		m_GatewayConnecter.launchHostSession(hostId, gatewaySessionId);
    	}
    	else if (m_bShowingHost)
    		NativeInterface.Native_sendWindowEvent(windowId, 1);
    	else if (m_bShowingHostFromGateway)
    	{
    		// When the request targets the current gateway session, the event is sent directly;
    		// otherwise the target is stored and the current session is terminated, and
    		// returnFromHostSession launches the stored one.
    		if (hostId.compareTo(currentHostId) == 0 && gatewaySessionId.compareTo(currentGatewaySessionId) == 0)
    			NativeInterface.Native_sendWindowEvent(windowId, 1);
    		else
    		{
    			// This cleanup must be done if we are launching multiple sessions without leaving the first
    	    	// and we launch a second session from Gateway.
    			
    			pendingActionWindowId = windowId;
    			pendingActionEvent = 1;
    			pendingHostId = new String(hostId);
    			pendingHostSessionId = new String(gatewaySessionId);
    			
    			// shut down the selected session
    			m_HostConnecter.terminateConnection(0);
    		}
    	}
    }
    
    /**
     * Same routing as ActivateTask, but with event code 2.
     */
    public void CloseTask(String hostId, String gatewaySessionId, int windowId)
    {
    	if (m_bShowingGateway)
    	{
    		pendingActionWindowId = windowId;
			pendingActionEvent = 2;
    		m_GatewayConnecter.launchHostSession(hostId, gatewaySessionId);
    	}
    	else if (m_bShowingHost)
    		NativeInterface.Native_sendWindowEvent(windowId, 2);
    	else if (m_bShowingHostFromGateway)
    	{
    		if (hostId.compareTo(currentHostId) == 0 && gatewaySessionId.compareTo(currentGatewaySessionId) == 0)
    			NativeInterface.Native_sendWindowEvent(windowId, 2);
    		else
    		{
    			pendingActionWindowId = windowId;
    			pendingActionEvent = 2;
    			pendingHostId = new String(hostId);
    			pendingHostSessionId = new String(gatewaySessionId);
    			
    			m_HostConnecter.terminateConnection(0);
    		}
    	}
    }
    
    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onRestart()
    {
    	super.onRestart();
    }
    
    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // set our settings label in the menu
        MenuItem settingsItem = menu.add("Settings");
        // setShowAsAction exists only from API 11, so it is applied only above GINGERBREAD_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        	settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        settingsItem.setIcon(R.drawable.settings);
     
        // we want the menu displayed
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	// bring up our new settings
    	SettingsDialog settings = new SettingsDialog(this);
    	settings.initialize();
    	settings.show();

    	// we handled the action
    	return true;
    }
    
    /**
     * Looks up the framework dimen by name; getIdentifier returns 0 when it is not found, leaving
     * the height at 0.
     */
    private void calcStatusBarHeight()
    {
    	// default to 0
    	statusBarHeight = 0;
    	
    	// resource api
    	int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if (resId > 0)
    		statusBarHeight = getResources().getDimensionPixelSize(resId);
    }
        
    public void resetBackButton()
    {
    	firstBackPressed = false;
    }
    
    @Override
    public void onBackPressed()
    {
        // Open dialogs are closed first; the screen flags are checked only when neither dialog is
        // showing.
        if (m_ConnectionsDlg.isShowing())
        	closeConnectionDialog();
        else if (m_Settings.isShowing())
        	m_Settings.dismiss();
        else if (m_bShowingConnections)
        {
    		// A second press within 5 s finishes the activity; the hint toast is cancelled first
    		// so it does not linger.
    		if (firstBackPressed)
    		{    	
    			if (appToast != null)
    			{
    				appToast.cancel();
    				appToast = null;
    			}
    			
    			finish();
    		}
    		else
    		{
    			// The toast is kept in appToast so the closing press can cancel it.
    			appToast = Toast.makeText(this, getResources().getString(R.string.main_activity_close),Toast.LENGTH_SHORT);
    			appToast.show();
    			Timer timer = new Timer();
    			// Each first press starts its own Timer, which the task cancels after it runs.
    			timer.schedule(new resetBackButtonTask(timer), 5 * 1000);

    			firstBackPressed = true;
    		}
        }
        else if (m_bShowingHost || m_bShowingHostFromGateway)
        {
    		if (firstBackPressed)
    		{    	
    			// A second press within 5 s terminates the host session and disarms the back
    			// press.
    			m_HostConnecter.terminateConnection(0);
    			firstBackPressed = false;
    		}
    		else
    		{
    			Toast.makeText(this, getResources().getString(R.string.host_connection_close),Toast.LENGTH_SHORT).show();
    			Timer timer = new Timer();
    			timer.schedule(new resetBackButtonTask(timer), 5 * 1000);
    			
    			firstBackPressed = true;
    		}
        }
        else if (m_bShowingGateway)
        {
        	// On the gateway screen, back acts like the left footer button.
        	m_GatewayConnecter.appView.leftFooterButtonPressed();
        }
    }
    
    /**
     * Does nothing; the parameter maps its callers build are discarded.
     */
    public static void logEvent(String eventID, Map<String, String> articleParams)
    {
        // events are not recorded
    }
}
