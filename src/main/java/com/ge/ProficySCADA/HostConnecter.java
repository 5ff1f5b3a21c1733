/*
 * Builds and drives the on-screen shell for one remote host session: a root container holds a
 * background, a watermark and a host panel, and the host panel stacks the remote screen view, a
 * bottom toolbar, an optional keyboard-extension strip, stacked sub-toolbars and a 1-pixel hidden
 * text field that turns soft-keyboard edits into key events for the native session. The expected
 * order is init, then connectHostFromData or connectHostFromGateway (which build commandLine and
 * call initViews), then StartConnectionThread, which runs the native session on a worker thread.
 * When that native call returns, NotifySessionClosed posts handleSessionClosed to the main looper,
 * which tears down the views and either returns to the activity or finishes it. Toolbar
 * visibility, sub-toolbar stacking and keyboard-extension placement share the flags m_hideToolbar,
 * m_toolbarIsShowing and m_bKeyboardExtensionVisible, the list subToolbarList, and an auto-hide
 * Timer whose task hops back to the UI thread.
 */
package com.ge.ProficySCADA;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ge.ProficySCADA.GatewayConnection.GatewayHostData;
import com.ge.ProficySCADA.TaskView.TaskBackground;
import com.ge.ProficySCADA.gomax.GOMAXNativeInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the task view's delegate; the latest instance is reachable through the static
 * m_GGHostConnecter, and the toolbar, keyboard extension and screen view are static fields too, so
 * one session's views are held at a time.
 */
public class HostConnecter implements TaskView.TaskViewDelegate {
	/**
	 * Sub-toolbar view ids are this value plus their level, so level 1 gets 43 and level 2 gets
	 * 44; each level above the first is anchored ABOVE the id of the level below it.
	 */
	private static final int SUB_TOOLBAR_ID_START = 42;
	/**
	 * Set by init to the most recently initialised instance.
	 */
	public static HostConnecter m_GGHostConnecter; 
    public String commandLine;
    /**
     * Native session handle stored by hostConnectionWorker from Native_createSessionInstantiator
     * and passed to Native_stopSC by terminateConnectionWorker; it stays 0 until the worker sets
     * it.
     */
    public int SessionId = 0;
    LayoutTransition m_AlphaTransition;
    private Context m_Context;
    public RelativeLayout m_HostPanel;
    static KeyboardExtension m_GGKeyboardExtensionView;
    static ToolbarView m_GGToolbarView;
    public static HostScreenView m_GGScreenView;    
    ImageView backgroundImage;   
    ContainerView m_RootView;
    public HiddenTextClass m_HiddenTextView;
    /**
     * Open sub-toolbars in level order, so index 0 is level 1; created in init, so init must run
     * before any toolbar call.
     */
    List<ViewGroup> subToolbarList;
    ProgressDialog m_ConnectingProgress;
    TextView m_ScrollingNotification;
    boolean m_bKeyboardExtensionVisible = false;
    /**
     * Guards showScrollingNotification so the notification view is added to the host panel at most
     * once.
     */
    boolean m_bScrollingNotificationShowing;
    /**
     * True only while the connecting dialog is shown; connected and handleSessionClosed dismiss it
     * only when this is set.
     */
    boolean m_bConnectingProgressDlgVisible;
    /**
     * Flipped at the end of each toggleTaskView; while true, hideToolbar leaves the toolbar up.
     */
    boolean m_TaskViewShowing = false;
    ImageView backgroundWatermark = null;
    /**
     * Side of the square watermark in pixels; initViews replaces the placeholder 1 with the
     * display's horizontal dpi, which is one inch.
     */
    private int backgroundWatermarkSize = 1;
    
    /**
     * Child ids that ContainerView and the RelativeLayout rules use to find and anchor each view.
     */
    private static final int HOST_PANEL_ID = 2;
    private static final int TOOLBAR_PANEL_ID = 3;
    private static final int KEYBOARD_EXTENSIONS_ID = 4;    
    private static final int BACKGROUND_IMAGE_ID = 5;
    private static final int BACKGROUND_WATERMARK_IMAGE_ID = 6;
    private static final int HIDDEN_TEXT_ID = 7;
    /**
     * Copied from the auto-hide-toolbar startup setting; when false the hide timer is never
     * scheduled and the screen view ends at the toolbar instead of running under it.
     */
    boolean m_hideToolbar = false;
    boolean m_toolbarIsShowing;
    /**
     * Height in pixels of the toolbars, the keyboard extension and the hidden text field: a
     * quarter inch, set in initViews.
     */
    int toolbarHeight;
    /**
     * Replaced by a fresh Timer after every cancel, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    Timer m_hideToolbarTimer = null;
    /**
     * When set, handleSessionClosed finishes the activity instead of returning to it, launching
     * this package first unless it is "finish".
     */
    private String returnPackage = null;
    /**
     * True for an invisible session that is stopped automatically after it connects.
     */
    private boolean backgroundSession = false;
        
    /**
     * Must run before initViews and the toolbar methods: it stores the context, publishes this
     * instance and creates the sub-toolbar list they use.
     */
    public void init(Context context)
    {
    	m_Context = context;
    	m_GGHostConnecter = this;
    	subToolbarList = new ArrayList<ViewGroup>();
    }
    
    /**
     * Auto-hide step that hideToolbarTask runs on the UI thread. It does nothing unless auto-hide
     * is on, the toolbar exists (it is null after session teardown), no sub-toolbars are open and
     * the task view is closed, so open menus keep the toolbar up.
     */
    private void hideToolbar()
    {
    	if (!m_hideToolbar)
    		return;
    	if (m_GGToolbarView == null)
    		return;
    	if (subToolbarList.size() > 0)
    		return;
    	if (m_TaskViewShowing)
    		return;

    	m_GGToolbarView.setVisibility(View.INVISIBLE);
    	
    	m_toolbarIsShowing = false;
    }
    
	/**
	 * Brings a hidden toolbar back for three seconds. bringChildToFront is needed because the
	 * screen view, added to the host panel after the toolbar and filling it down to the bottom
	 * under auto-hide, would otherwise draw over it.
	 */
	public void showToolbar()
	{
		if (m_hideToolbar && !m_toolbarIsShowing)
		{
			m_hideToolbarTimer.cancel();
			m_hideToolbarTimer = new Timer();
			m_toolbarIsShowing = true; 
			m_GGToolbarView.setVisibility(View.VISIBLE);
			m_HostPanel.bringChildToFront(m_GGToolbarView);
			// Hide the toolbar again after 3 seconds.
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
		}
    }
        
    /**
     * Timer callbacks run on the Timer's own thread, so the view change is posted to the main
     * activity's UI thread.
     */
    class hideToolbarTask extends TimerTask
    {
        public void run()
        {
        	GoGlobalActivity.mainActivity.runOnUiThread(
        		new Runnable()
        		{
	            	public void run()
	            	{
	            		hideToolbar();
	            	}
        		}
        	);    		
        }
    }
    
    /**
     * Returns the toolbar's m_MaxButtons container after first showing the toolbar, so callers
     * placing buttons there find it visible.
     */
    public RelativeLayout getGOMaxToolbarContainer() 
	{ 
		// Call showToolbar to make sure the host toolbar is showing.
		// That call will keep it showing for another 3 seconds.
		showToolbar();
		return m_GGToolbarView.m_MaxButtons;
	}
    
    /**
     * Creates an empty sub-toolbar at the given level and returns it for the caller to fill.
     * Existing levels at or above toolbarLevel are dropped first; e.g. with levels 1 to 3 open and
     * toolbarLevel 2, the loop runs for r=2 and r=3, removes the last two, and the new view
     * becomes level 2. At most the two newest levels stay visible: the older takes the main
     * toolbar's slot and the newest sits above it.
     */
    public ViewGroup requestToolbarView(int toolbarLevel, int width)
    {
    	// Stop the hide toolbar timer while
    	// the sub toolbars are in use
    	if (m_hideToolbar)
    	{
	    	// The timer is cancelled and not rescheduled here; the removeSubToolbars methods
	    	// restart the countdown.
	    	m_hideToolbarTimer.cancel();
	    	m_hideToolbarTimer = new Timer();
    	}

    	int count = subToolbarList.size();
    	// Pops from the end until toolbarLevel-1 entries remain; when toolbarLevel exceeds the
    	// count nothing is removed.
    	if (count >= toolbarLevel)
    	{
    		for (int r=toolbarLevel;r<=count;r++)
			{
				ViewGroup removedView = subToolbarList.remove(subToolbarList.size()-1); 
				m_HostPanel.removeView(removedView);
			}
    		// Stacked levels hid the main toolbar; a new first level rests on it again.
    		if (count > 1 && toolbarLevel == 1)
    			m_GGToolbarView.setVisibility(View.VISIBLE);
    	}
    	
    	// Width comes from the caller and height matches the main toolbar. Level 1 anchors above
    	// the main toolbar, higher levels above the view whose id is one less, e.g. level 3 (id
    	// 45) above id 44.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, toolbarHeight);
    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	if (toolbarLevel > 1)
    	{
    		lp.addRule(RelativeLayout.ABOVE, SUB_TOOLBAR_ID_START + toolbarLevel-1);
    	}
    	else
    	{
    		lp.addRule(RelativeLayout.ABOVE, TOOLBAR_PANEL_ID);
    	}
		RelativeLayout rl = new RelativeLayout(m_Context);
    	rl.setId(SUB_TOOLBAR_ID_START + toolbarLevel);
    	rl.setBackgroundColor(Color.argb(255, 29, 80, 145));
    	m_HostPanel.addView(rl, lp);    
    	// Brought to front so the new strip draws over the screen view.
    	m_HostPanel.bringChildToFront(rl);
    	subToolbarList.add(rl);
    	// With two or more levels the main toolbar is hidden and the previous level moves down
    	// into its slot, at the bottom or above the keyboard extension when that is showing,
    	// keeping the width from its old layout params.
    	if (subToolbarList.size() > 1)
    	{
    		m_GGToolbarView.setVisibility(View.INVISIBLE);
    		ViewGroup subToolbar = subToolbarList.get(subToolbarList.size()-2);
    		subToolbar.setVisibility(View.VISIBLE);
	    	RelativeLayout.LayoutParams subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
	    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	if (m_bKeyboardExtensionVisible)
	    	{
	    		subLP.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
	    	} 
	    	else
	    	{
	    		subLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	}    		
	    	subToolbar.setLayoutParams(subLP);
    	}
		// Levels older than the last two are hidden, e.g. with four levels, indices 0 and 1.
		for (int r=0;r<subToolbarList.size()-2;r++)
		{
    		ViewGroup subToolbar = subToolbarList.get(r);
    		subToolbar.setVisibility(View.INVISIBLE); 
		}
    	return rl;
    }
    
    /**
     * Closes every sub-toolbar, shows the main toolbar again and restarts the three-second
     * auto-hide countdown that requestToolbarView stopped.
     */
    public void removeSubToolbars()
    {
		int count = subToolbarList.size();
		// count is read once because each remove(0) shrinks the list.
		for (int r=0;r<count;r++)
		{
			ViewGroup removedView = subToolbarList.remove(0); 
			m_HostPanel.removeView(removedView);
		}
		m_GGToolbarView.setVisibility(View.VISIBLE);
    	if (m_hideToolbar)
    	{
	    	m_hideToolbarTimer.cancel();
	    	m_hideToolbarTimer = new Timer();
	    	m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
    	}
    }
    
    /**
     * Closes levels toolbarLevel and up, then re-lays what remains with the same rules as
     * requestToolbarView. E.g. with four levels and toolbarLevel 3, two are removed; level 1 (id
     * 43) goes to the bottom, level 2 sits above id 43, and the main toolbar stays hidden. The
     * countdown restarts only when level 1 is closed, which leaves no sub-toolbar open.
     */
    public void removeSubToolbars(int toolbarLevel)
    {
    	int count = subToolbarList.size();
    	if (count >= toolbarLevel)
    	{
    		for (int r=toolbarLevel;r<=count;r++)
			{
				ViewGroup removedView = subToolbarList.remove(subToolbarList.size()-1); 
				m_HostPanel.removeView(removedView);
			}
    	}
    	// Fewer than two levels means no sub-toolbar occupies the main toolbar's slot.
    	if (subToolbarList.size() < 2)
    	{
    		m_GGToolbarView.setVisibility(View.VISIBLE);
    	}
		// A single remaining level goes back above the visible main toolbar.
		if (subToolbarList.size() == 1)
		{
			ViewGroup subToolbar = subToolbarList.get(subToolbarList.size()-1);
			subToolbar.setVisibility(View.VISIBLE);
	    	RelativeLayout.LayoutParams subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
	    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		subLP.addRule(RelativeLayout.ABOVE, TOOLBAR_PANEL_ID);
	    	subToolbar.setLayoutParams(subLP);
		}
		else 
		if (subToolbarList.size() > 1)
		{
			// The second-to-last level takes the bottom slot, or the slot above the keyboard
			// extension, as in requestToolbarView.
			ViewGroup subToolbar = subToolbarList.get(subToolbarList.size()-2);
			subToolbar.setVisibility(View.VISIBLE);
	    	RelativeLayout.LayoutParams subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
	    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	if (m_bKeyboardExtensionVisible)
	    	{
	    		subLP.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
	    	} 
	    	else
	    	{
	    		subLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	}    		
	    	subToolbar.setLayoutParams(subLP);
	    	
			subToolbar = subToolbarList.get(subToolbarList.size()-1);
			subToolbar.setVisibility(View.VISIBLE);
	    	subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
	    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		// SUB_TOOLBAR_ID_START + size - 1 is the id of the level just below the last, since
    		// level n has id SUB_TOOLBAR_ID_START + n.
    		subLP.addRule(RelativeLayout.ABOVE, SUB_TOOLBAR_ID_START + subToolbarList.size() - 1);
	    	subToolbar.setLayoutParams(subLP);
		}
		
		if (toolbarLevel == 1)
		{
	    	if (m_hideToolbar)
	    	{
		    	m_hideToolbarTimer.cancel();
		    	m_hideToolbarTimer = new Timer();
		    	m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
	    	}
		}
    }
        
    /**
     * Hides the keyboard-extension strip and re-anchors what sat on it: the main toolbar, the
     * bottom sub-toolbar when two or more levels exist, and, under auto-hide, the screen view,
     * which otherwise is anchored above the toolbar and follows it. Does nothing if the strip is
     * already hidden.
     */
    public void hideKeyboardExtension()
    {
		if (m_bKeyboardExtensionVisible == true)
		{
			// LayoutTransition exists only from API 11, hence the version check; clearing the
			// panel's transition keeps these re-anchoring changes from being animated.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
					m_HostPanel.setLayoutTransition(null);
			}
		
			m_bKeyboardExtensionVisible = false;
	    	m_GGKeyboardExtensionView.setVisibility(View.GONE);
	    	
	    	// Fresh params are built so the ABOVE rule from the shown state does not carry over.
	    	RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
	    	toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	m_GGToolbarView.setLayoutParams(toolbarLayoutParams);
	    	
	    	// Move the sub toolbar back to the bottom.
	    	if (subToolbarList.size() > 1)
	    	{
				ViewGroup subToolbar = subToolbarList.get(subToolbarList.size()-2);
				subToolbar.setVisibility(View.VISIBLE);
		    	RelativeLayout.LayoutParams subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
		    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		subLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	subToolbar.setLayoutParams(subLP);
	    	}
	    	
	    	if (m_hideToolbar && m_GGScreenView != null)
	    	{
		    	RelativeLayout.LayoutParams remoteScreenLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    	remoteScreenLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	m_GGScreenView.setLayoutParams(remoteScreenLayoutParams);
	    	}
		}
    }

    
    /**
     * Mirror of hideKeyboardExtension: re-anchors the toolbar, the bottom sub-toolbar and, under
     * auto-hide, the screen view above the strip before making it visible, then closes an open
     * task view, whose position was computed from the toolbar's old top.
     */
    public void showKeyboardExtension()
    {
		if (m_bKeyboardExtensionVisible == false)
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
					m_HostPanel.setLayoutTransition(null);
			}

			RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
			toolbarLayoutParams.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
			m_GGToolbarView.setLayoutParams(toolbarLayoutParams);
			
	    	// Move the sub toolbar above the keyboard extension.
	    	if (subToolbarList.size() > 1)
	    	{
				ViewGroup subToolbar = subToolbarList.get(subToolbarList.size()-2);
				subToolbar.setVisibility(View.VISIBLE);
		    	RelativeLayout.LayoutParams subLP = new RelativeLayout.LayoutParams(subToolbar.getLayoutParams().width, toolbarHeight);
		    	subLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		subLP.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
		    	subToolbar.setLayoutParams(subLP);
	    	}

	    	if (m_hideToolbar && m_GGScreenView != null)
	    	{
		    	RelativeLayout.LayoutParams remoteScreenLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    	remoteScreenLayoutParams.addRule(RelativeLayout.ABOVE, KEYBOARD_EXTENSIONS_ID);
		    	m_GGScreenView.setLayoutParams(remoteScreenLayoutParams);
	    	}
	    	
			m_bKeyboardExtensionVisible = true;
			m_GGKeyboardExtensionView.setVisibility(View.VISIBLE);
			
			if (m_TaskViewShowing)
			{
				toggleTaskView();
			}
		} 
    }
    
    /**
     * Builds the whole view tree for a session, after init; it also creates the hide timer the
     * toolbar methods cancel, so they must not run before it. invisible marks a background
     * session: the tree is never set as content, no connecting dialog appears, and it is measured
     * and laid out by hand. enableAutoZoom goes to both the toolbar and the screen view.
     */
    public void initViews(boolean invisible, boolean enableAutoZoom)
    {
    	StartupSettings settings = new StartupSettings();
    	settings.readSettings(m_Context);
    	
    	m_hideToolbar = settings.m_autoHideToolbar;
    	m_toolbarIsShowing = true;
    	m_hideToolbarTimer = new Timer();
		// The first auto-hide waits six seconds; later ones wait three.
		if (m_hideToolbar)
		{
			m_hideToolbarTimer.schedule(new hideToolbarTask(), 6000);
		}
    	backgroundSession = invisible;
    	 
	    DisplayMetrics dm = new DisplayMetrics();
	    GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);        	    
        // A quarter inch in pixels, e.g. ydpi 320 gives 80.
        toolbarHeight = (int)(0.25*dm.ydpi);
        
    	m_RootView = new ContainerView(m_Context);
    	android.view.ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	// A background session never attaches the root to the activity window.
    	if (!invisible)
    		GoGlobalActivity.mainActivity.setContentView(m_RootView, lp);

    	// The background image view
    	backgroundImage = new ImageView(m_Context);
    	// If decoding the background drawable runs out of memory, a solid color is used instead.
    	try{
    		backgroundImage.setImageResource(R.drawable.background);
    	}
    	catch (OutOfMemoryError e)
    	{
    		backgroundImage.setBackgroundColor(Color.argb(255, 29, 80, 145));
    	}
    	backgroundImage.setScaleType(ScaleType.FIT_XY);
    	backgroundImage.setId(BACKGROUND_IMAGE_ID);
    	m_RootView.addView(backgroundImage);

    	// The background watermark
    	backgroundWatermark = new ImageView(m_Context);
    	backgroundWatermark.setScaleType(ScaleType.FIT_XY);
    	backgroundWatermark.setId(BACKGROUND_WATERMARK_IMAGE_ID);
    	m_RootView.addView(backgroundWatermark);
    	// One inch square, e.g. xdpi 320 gives 320 pixels; ContainerView sizes and places the
    	// watermark with this value.
    	backgroundWatermarkSize = (int)(dm.xdpi);
    	
    	// Create the host panel
    	m_HostPanel = new RelativeLayout(m_Context);
    	m_HostPanel.setId(HOST_PANEL_ID);
    	m_HostPanel.setGravity(Gravity.CENTER);
    	m_RootView.addView(m_HostPanel);
    	
    	// This is a hidden, 1 pixel text view.  It exists
    	// as the view that receives focus and the key strokes
    	// from the device's onboard keyboard.  It captures the
    	// keys and sends them to the host.  The key strokes
    	// won't actually show up anywhere except in the
    	// underlying application.
    	m_HiddenTextView = new HiddenTextClass(m_Context);
    	m_HiddenTextView.setId(HIDDEN_TEXT_ID);
    	m_HiddenTextView.setTextColor(Color.TRANSPARENT);
    	m_HiddenTextView.setBackgroundColor(Color.TRANSPARENT);
		// Keep the soft keyboard out of fullscreen and extract mode.
		int options = m_HiddenTextView.getImeOptions();
		options |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		m_HiddenTextView.setImeOptions(options);
		// Multi-line makes the enter key insert a newline, which onTextChanged detects and sends
		// as an enter key event.
		m_HiddenTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	// One pixel wide and toolbar-high, centered vertically in the host panel.
    	RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(1, toolbarHeight);
    	layout.addRule(RelativeLayout.CENTER_VERTICAL);
    	m_HostPanel.addView(m_HiddenTextView, layout);
    	
    	// Call this after the hidden text has been added
    	// to the host panel view.  THen force focus to the
    	// hidden text field.
    	m_HiddenTextView.requestFocus();
    	// Clears any text so the diffing in onTextChanged starts from empty.
    	m_HiddenTextView.reset();

    	// Should be attached to only one view at a time
    	GoGlobalActivity.mainActivity.m_TaskView.delegate = this;
    	// A view can have only one parent, so the shared task view is detached from any earlier
    	// root before being added here; it starts invisible and toggleTaskView positions it.
    	if (GoGlobalActivity.mainActivity.m_TaskView.getParent() != null)
    	{
    		ViewGroup temp = (ViewGroup)GoGlobalActivity.mainActivity.m_TaskView.getParent();
    		temp.removeView(GoGlobalActivity.mainActivity.m_TaskView);
    	}
    	m_RootView.addView(GoGlobalActivity.mainActivity.m_TaskView);
    	GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.INVISIBLE);
    	
    	// Create the keyboard extensions
    	
    	m_GGKeyboardExtensionView = new KeyboardExtension(m_Context);
    	m_GGKeyboardExtensionView.init( this);
	    m_GGKeyboardExtensionView.setId(KEYBOARD_EXTENSIONS_ID);    	    	
    	layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
    	layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	// Starts GONE; showKeyboardExtension reveals it and moves the toolbar above it.
    	m_GGKeyboardExtensionView.setVisibility(View.GONE);
    	m_HostPanel.addView(m_GGKeyboardExtensionView, layout);
		
    	// Add the toolbar
	    m_GGToolbarView = new ToolbarView(m_Context);
	    m_GGToolbarView.init(this);
	    m_GGToolbarView.setId(TOOLBAR_PANEL_ID);  
	    m_GGToolbarView.setAutoZoomEnabled(enableAutoZoom);
    	layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
    	layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	m_HostPanel.addView(m_GGToolbarView, layout);
    	
    	// Add the host screen view
    	layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	// Under auto-hide the screen view fills the panel to the bottom and the toolbar overlays
    	// it; otherwise the screen ends at the toolbar's top.
    	if (m_hideToolbar)
    		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	else
    		layout.addRule(RelativeLayout.ABOVE, m_GGToolbarView.getId());
    	m_GGScreenView = new HostScreenView(m_Context);
    	m_GGScreenView.init(enableAutoZoom, this);
    	m_HostPanel.addView(m_GGScreenView, layout);
    	
	    m_bKeyboardExtensionVisible = false; 
	    
	    // Create the scrolling notification view
	    m_ScrollingNotification = new TextView(m_Context);
	    m_ScrollingNotification.setTextColor(Color.WHITE);
	    m_ScrollingNotification.setBackgroundColor(0x50000000);
	    m_ScrollingNotification.setTypeface(Typeface.DEFAULT_BOLD);
	    m_ScrollingNotification.setTextSize(30.0f);
	    m_bScrollingNotificationShowing = false;
	    
	    // Create the progress dialog displayed to the user while connecting
	    OnCancelListener cancel_warning =
	    new OnCancelListener()
	    {
	    	// Cancelling the connecting dialog, by back button or its own button, stops the
	    	// session after a two-second delay on a worker thread.
	    	public void onCancel(DialogInterface dialog)
	    	{
	    		terminateConnection(2000);
	    	}
	    };
	    
		DialogInterface.OnClickListener cancel_listener =
		new DialogInterface.OnClickListener()
		{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			terminateConnection(2000);
    		}
		};


		// m_AlphaTransition is a 750 ms fade in for appearing children and fade out for
		// disappearing ones, built only where LayoutTransition exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// Fade in/out layout transition.
			m_AlphaTransition = new LayoutTransition();		
			ObjectAnimator fullFade = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f);
			ObjectAnimator fullFadeSolid = ObjectAnimator.ofFloat(null, "alpha", 1f, 0f);
			fullFade.setDuration(750);
			fullFadeSolid.setDuration(750);
			
			m_AlphaTransition.setAnimator(LayoutTransition.APPEARING, fullFade);
			m_AlphaTransition.setAnimator(LayoutTransition.DISAPPEARING, fullFadeSolid);
			m_AlphaTransition.setDuration(750);
		}
		
	    m_ConnectingProgress = new ProgressDialog(m_Context);		    
	    m_ConnectingProgress.setTitle(m_Context.getResources().getString(R.string.app_name));
	    m_ConnectingProgress.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.connecting_host));
	    m_ConnectingProgress.setButton(AlertDialog.BUTTON_POSITIVE, GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel),
				    cancel_listener);
	    // Cancelling with the back button terminates the connection.
	    m_ConnectingProgress.setCancelable(true);
	    m_ConnectingProgress.setCanceledOnTouchOutside(false);
	    m_ConnectingProgress.setOnCancelListener(cancel_warning);
	    // If this is a background session, don't show the progress upon connect.
	    if (!invisible){
            m_ConnectingProgress.show();
            m_bConnectingProgressDlgVisible = true;
	    }
	    
	    // If this is a background session, measure and layout the views
	    if (invisible){
	    	// Detached from any window, the tree gets no layout pass of its own, so it is measured
	    	// and placed at a fixed 1024 by 768.
	    	m_RootView.measure(MeasureSpec.makeMeasureSpec(1024, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(768, MeasureSpec.EXACTLY));
	    	m_RootView.layout(0, 0, 1024, 768);
	    }
        
    }

    /**
     * Builds the direct-connection command line, then the views; StartConnectionThread must be
     * called afterwards to actually connect.
     */
    public void connectHostFromData(ConnectionData data)
    {
		commandLine = createArgsFromData(data);    	
        initViews(false, data.autoZoom);
    }

    /**
     * Gateway variant: may run invisible as a background session, always enables auto-zoom, and
     * marks the toolbar as a gateway toolbar once initViews has created it.
     */
    public void connectHostFromGateway(GatewayHostData data, boolean background)
    {
    	commandLine = createArgsFromGateway(data);
        initViews(background, true);
        m_GGToolbarView.setIsGateway(true);
    }
    
    /**
     * Called when the host session is up; a background session is stopped three seconds later,
     * which in turn leads to handleSessionClosed.
     */
    public void sessionConnected()
    {
    	// Terminate this session 3 seconds after connection,
    	// if the session is in background mode.
    	if (backgroundSession){
    		terminateConnection(3000);
    	}
    }
    
    /**
     * Runs the native session on its own thread with the current commandLine, so commandLine must
     * be set first.
     */
    public void StartConnectionThread()
    {
        Thread hostThread = new Thread(
        		new Runnable(){
        			public void run()
        			{
        				hostConnectionWorker(commandLine);
        			}
        		});
        hostThread.start();
    }
    
    public void connected()
    {
        // The flag keeps a second call from dismissing the dialog again.
        if (m_bConnectingProgressDlgVisible == true)
        {
            m_ConnectingProgress.dismiss();
            m_bConnectingProgressDlgVisible = false;
        }
    }

	/**
	 * Joins each non-empty gateway field as a flag plus unquoted value with a trailing space; e.g.
	 * hostAddr h1 and port 491 give "-h h1 -hp 491 ". Null and empty fields are left out, so
	 * all-empty data yields an empty string.
	 */
	public String createArgsFromGateway(GatewayHostData data)
	{
		String returnVal = new String();
		if (data.hostAddr != null && data.hostAddr.length() > 0)
			returnVal += "-h "+data.hostAddr+" ";
		if (data.hostAuthority != null && data.hostAuthority.length() > 0)
			returnVal += "-authority "+data.hostAuthority+" ";
		if (data.hostCredentials != null && data.hostCredentials.length() > 0)
			returnVal += "-credentials "+data.hostCredentials+" ";
		if (data.sessionId != null && data.sessionId.length() > 0)
			returnVal += "-sessionid "+data.sessionId+" ";
		if (data.port != null && data.port.length() > 0)
			returnVal += "-hp "+data.port+" ";
		if (data.itemPath != null && data.itemPath.length() > 0)
			returnVal += "-a "+data.itemPath+" ";
		return returnVal;
	}
	
	
    /**
     * Builds the direct-connection arguments: -h always, then user, password and application in
     * double quotes and the port unquoted. With no application, the auto-launch startup setting
     * fills -a when set. Extra commandline text is appended verbatim last, e.g. user op and port
     * 491 give -h, the url, -u "op" -hp 491 and then that text.
     */
    public String createArgsFromData(ConnectionData data)
    {
		String args = new String();
        args += "-h "+data.url+" ";
        if (data.user != null && data.user.length() > 0)
        	args += "-u \""+data.user+"\" ";
        if (data.password != null && data.password.length() > 0)
        	args += "-p \""+data.password+"\" ";
        if (data.port != null && data.port.length() > 0)
        	args += "-hp "+data.port+" ";
        if (data.application != null && data.application.length() > 0)
        	args += "-a \""+data.application+"\" ";
        else
        {
	    	StartupSettings settings = new StartupSettings();
	    	settings.readSettings(m_Context);
	    	if (settings.m_autoLaunch != null && !settings.m_autoLaunch.isEmpty())
	    		args += "-a \""+settings.m_autoLaunch+"\" ";
        }
        if (data.commandline != null && data.commandline.length() > 0)
        	args += data.commandline;
        return args;
    }
    
	/**
	 * Runs on the thread from StartConnectionThread. It stores the new handle in SessionId before
	 * starting, so terminateConnection can target it, and treats the return of Native_startSC as
	 * the end of the session.
	 */
	public void hostConnectionWorker(String args)
	{
	    NativeInterface ni = new NativeInterface();
        GOMAXNativeInterface gmni = new GOMAXNativeInterface();
        
		SessionId = ni.Native_createSessionInstantiator();
		ni.Native_startSC(args, SessionId);
		NotifySessionClosed();
	}
	
	/**
	 * Stop requests never block the caller: the delay and the native stop run on a new thread. The
	 * cancel path uses 2000 ms and a background session 3000 ms.
	 */
	public void terminateConnection(final int sleeptime)
	{
        Thread hostThread =
        new Thread(
        		new Runnable(){
        			public void run()
        			{
                		terminateConnectionWorker(sleeptime);
    				}
        		});
        hostThread.start();
	}
	
	public void terminateConnectionWorker(int sleeptime)
	{
		// Zero or a negative delay stops at once; an interrupted sleep is logged and the stop
		// still goes ahead.
		if (sleeptime > 0)
		{
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		NativeInterface ni = new NativeInterface();
		ni.Native_stopSC(SessionId);
	}
	
    /**
     * Called from the worker thread; the Handler bound to the main looper moves
     * handleSessionClosed onto the UI thread, where view changes are allowed.
     */
    public void NotifySessionClosed()
    {
        Looper ml = Looper.getMainLooper();
        Handler closeSessionHandler = new Handler(ml)
        {
        	public void handleMessage(Message inputMessage)
        	{
        		handleSessionClosed();
        	}
        };
        closeSessionHandler.sendEmptyMessage(0);
    }
    
    /**
     * Tears down the session UI on the UI thread: dismisses the dialog, closes the soft keyboard,
     * cleans up the screen view, stops the auto-hide timer, clears the static views and empties
     * the host panel and root. Afterwards the toolbar and sub-toolbar methods must not be called,
     * since the views they touch are null.
     */
    public void handleSessionClosed()
    {
		if (m_bConnectingProgressDlgVisible)
		{
			m_ConnectingProgress.dismiss();
			m_bConnectingProgressDlgVisible = false;
		}

		if (m_GGScreenView != null)
		{
            if (m_GGScreenView.m_bIsKeyboardShowing)
            	m_GGScreenView.toggleKeyboard();

            m_GGScreenView.cleanup();
			m_GGScreenView = null;
		}
		// Cancelled so a pending hideToolbarTask does not fire after the toolbar is cleared.
		m_hideToolbarTimer.cancel();
		m_GGToolbarView = null;
		m_GGKeyboardExtensionView = null;
		m_HostPanel.removeAllViews();
		m_HostPanel = null;
        // Transparent images drop the references to the background and watermark drawables.
        backgroundImage.setImageResource(android.R.color.transparent);
        backgroundWatermark.setImageResource(android.R.color.transparent);
		m_RootView.removeAllViews();
		m_RootView = null;
		
		if (returnPackage != null)
		{
			// A return package of "finish" in any case only closes the activity. Any other value
			// launches that package first, when it is installed.
			if (returnPackage.compareToIgnoreCase("finish") != 0)
			{
				PackageManager pm = m_Context.getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(returnPackage);
				if (launchIntent != null)
					m_Context.startActivity(launchIntent);
			}
			GoGlobalActivity.mainActivity.finish();
		}
		else
		{
			// Without a return package the activity stays open and takes back control.
			GoGlobalActivity.mainActivity.returnFromHostSession();
		}
    }
 
    /**
     * Stores a copy of the name, or null to clear it.
     */
    public void setReturnPackage(String pkg)
    {
    	if (pkg != null)
    		returnPackage = new String(pkg);
    	else
    		returnPackage = null;
    }
    
	/**
	 * Updates the toolbar's auto-zoom state and shows a short horizontally centered toast saying
	 * on or off.
	 */
	public void showAutoZoomNotification(boolean bEnabled)
	{
    	m_GGToolbarView.setAutoZoomEnabled(bEnabled); 
	    Toast toast;
		if (bEnabled == true)
		    toast = Toast.makeText(m_Context, R.string.auto_zoom_on, Toast.LENGTH_SHORT);
		else 
			toast = Toast.makeText(m_Context, R.string.auto_zoom_off, Toast.LENGTH_SHORT);
	   toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
	   toast.show();
	}
	
    /**
     * Adds the centered scroll message on the first show and removes it on the first hide;
     * repeated calls with the same value do nothing because of the flag.
     */
    public void showScrollingNotification(boolean bShow)
    {
    	if (bShow == true && m_bScrollingNotificationShowing == false)
    	{
    		m_ScrollingNotification.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.scroll));
    	    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	    layout.addRule(RelativeLayout.CENTER_IN_PARENT);
    		m_HostPanel.addView(m_ScrollingNotification, layout);
    		m_bScrollingNotificationShowing = !m_bScrollingNotificationShowing;
    	} else 
    		if (bShow == false && m_bScrollingNotificationShowing == true)
    		{
    			m_HostPanel.removeView(m_ScrollingNotification);
    			m_bScrollingNotificationShowing = !m_bScrollingNotificationShowing;
    		}
    		
    }
    
    /**
     * Slides the task view in from or out to the right and flips m_TaskViewShowing. Opening
     * spreads the task background over the whole root, hands it the screen view's m_Owner, then
     * places the task view at the bottom right just above the toolbar.
     */
    public void toggleTaskView()
    {
    	if (m_TaskViewShowing)
    	{
        	TaskBackground background = GoGlobalActivity.mainActivity.m_TaskView.getBackgroundView();
        	background.setVisibility(View.GONE);
        	m_RootView.removeView(background);
        	background.setHostConnecter(null);

        	// RELATIVE_TO_SELF values are multiples of the view's width, so 0 to 100 moves it one
        	// hundred widths right over 200 ms.
        	TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 100, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        	ta.setDuration(200);
        	ta.setRepeatCount(0);
        	ta.setAnimationListener(
    			new AnimationListener()
				{
	
					public void onAnimationEnd(Animation animation)
					{
						// After the slide the view is laid out just past the root's right edge so
						// it stays off screen; ContainerView's onLayout skips it, so only explicit
						// layout calls place it.
						GoGlobalActivity.mainActivity.m_TaskView.layout(m_RootView.getWidth(), GoGlobalActivity.mainActivity.m_TaskView.getTop(), m_RootView.getWidth() + GoGlobalActivity.mainActivity.m_TaskView.getWidth(), GoGlobalActivity.mainActivity.m_TaskView.getBottom());
					}
	
					public void onAnimationRepeat(Animation animation)
					{
						
					}
	
					public void onAnimationStart(Animation animation)
					{
						
					}        		        		
        		
        	});

        	GoGlobalActivity.mainActivity.m_TaskView.startAnimation(ta);
        	
        	// Closing restarts the auto-hide countdown, which hideToolbar skipped while the task
        	// view showed.
        	if (m_hideToolbar)
        	{
	        	m_hideToolbarTimer.cancel();
	        	m_hideToolbarTimer = new Timer();
	        	m_hideToolbarTimer.schedule(new hideToolbarTask(), 3000);
        	}
    	}
    	else
    	{
        	TaskBackground background = GoGlobalActivity.mainActivity.m_TaskView.getBackgroundView();
        	// The background is detached from any earlier parent before joining this root.
        	if (background.getParent() != null)
        		((ViewGroup)background.getParent()).removeView(background);
        	background.setVisibility(View.VISIBLE);
        	m_RootView.addView(background);
        	background.layout(0, 0, m_RootView.getWidth(), m_RootView.getHeight());
        	// Reads the screen view, so this runs only before handleSessionClosed clears it.
        	background.setHostConnecter(m_GGScreenView.m_Owner);
    		m_RootView.bringChildToFront(GoGlobalActivity.mainActivity.m_TaskView);

    		DisplayMetrics metrics =new DisplayMetrics();
    		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		// Two inches wide, capped at the root width; the height is the tasks' height capped at
    		// the space above the toolbar. E.g. xdpi 320 and a 1280 wide root give left 640; with
    		// the toolbar top at 720, root top 0 and tasks 900 tall, height is capped to 720, so
    		// top is 0.
    		int width = (int)(2.0f * metrics.xdpi);
    		if (width > m_RootView.getWidth())
    			width = m_RootView.getWidth();
    		int height = GoGlobalActivity.mainActivity.m_TaskView.getTasksHeight();
    		if (height > (m_GGToolbarView.getTop() - m_RootView.getTop()))
    			height = m_GGToolbarView.getTop() - m_RootView.getTop();
    		int right = m_RootView.getWidth();
    		int left = right - width;
    		int bottom = m_GGToolbarView.getTop();
    		int top = bottom - height;
        	GoGlobalActivity.mainActivity.m_TaskView.setVisibility(View.VISIBLE);
        	GoGlobalActivity.mainActivity.m_TaskView.measure(right - left, bottom - top);
        	GoGlobalActivity.mainActivity.m_TaskView.layout(left, top, right, bottom);
    		
        	// Starts one hundred widths to the right and slides to its laid-out place in 200 ms.
        	TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 100, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        	ta.setDuration(200);
        	ta.setRepeatCount(0);
        	ta.setAnimationListener(
    			new AnimationListener()
				{
	
					public void onAnimationEnd(Animation animation)
					{

					}
	
					public void onAnimationRepeat(Animation animation)
					{
						
					}
	
					public void onAnimationStart(Animation animation)
					{
						
					}        		        		
        		
        	});

        	GoGlobalActivity.mainActivity.m_TaskView.startAnimation(ta);
    	}
    	m_TaskViewShowing = !m_TaskViewShowing;
    }
    
    /**
     * Releases the shared task view: clears its delegate and detaches it from this root so another
     * session can attach it.
     */
    public void removeTaskView()
    {
    	GoGlobalActivity.mainActivity.m_TaskView.delegate = null;
    	m_RootView.removeView(GoGlobalActivity.mainActivity.m_TaskView);
    }
    
    /**
     * The 1-pixel editor that holds soft-keyboard input. It keeps focus for itself and turns each
     * change in its text into deletes and inserted text sent through NativeInterface, comparing
     * against the text last forwarded.
     */
    public class HiddenTextClass extends EditText
	{
		/**
		 * Text as last forwarded to the host; null until first used, and then treated as empty.
		 */
		String previousString = null;
		/**
		 * Tracks window focus so view focus is reclaimed only while the window itself has it.
		 */
		boolean bWindowHasFocus = true;
		/**
		 * Bound to the main looper; each message makes this view request focus again.
		 */
		Handler focusResetMsgHandler;
		
		public HiddenTextClass(Context context)
        {
        	super(context);
        	
       		Looper ml = Looper.getMainLooper();
    		focusResetMsgHandler = new Handler(ml)
    		{
    			public void handleMessage(Message inputMessage)
    			{
    				requestFocus();
    			}
    		};
        	
    		
    		setOnFocusChangeListener(
    			new OnFocusChangeListener()
    			{
					public void onFocusChange(View v, boolean hasFocus)
					{
						// Losing focus to another view while the window is focused schedules a
						// focus reclaim after 50 ms, so keystrokes keep landing here.
						if (hasFocus == false && bWindowHasFocus == true)
						{
							focusResetMsgHandler.sendEmptyMessageDelayed(0, 50);
						}

						if (hasFocus == true)
						{
							// Keep the soft keyboard out of fullscreen and extract
							// mode and without an enter action.
							int options = getImeOptions() & (~EditorInfo.IME_MASK_ACTION);
							options |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
							options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
							options |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
							// The action bits were masked out above, so IME_ACTION_NONE becomes
							// the only action.
							options |= EditorInfo.IME_ACTION_NONE;
							setImeOptions(options);
						}						
					}
    			});

        }
		
		/**
		 * Forwards each edit as keys. A newline anywhere sends an enter key, clears the field and
		 * the toggles, and stops. Otherwise it finds where the new text first differs from
		 * previousString, sends one delete per character after that point, then sends the new text
		 * from there on. E.g. autocorrect turning teh into the (start 0, 3 replaced by 3) finds
		 * the difference at 1, sends two deletes and then he.
		 */
		protected void onTextChanged(CharSequence text, int start,
				int lengthBefore, int lengthAfter)
		{	
			// If the user pressed the enter key/return, 
			// insert a return in the data stream.
			if (text.length() > 0 && text.toString().indexOf('\n') != -1)
			{
		        NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_ENTER, 1, 2, 0, 10 , new String(""));
		        reset();
		        m_GGKeyboardExtensionView.clearToggles();
		        return;
			}
			
			if (previousString == null)
			{
				previousString = new String("");
			}
				
			String addText = new String("");
			String newText = text.toString();
			
			// Send the host backspaces for what was removed
			// and the text that was added since the last change.
			
			// The attributes of this function are a mystery
			if ((start + lengthAfter) < newText.length())
			{
				// Widen both changed ranges to reach the end of their strings, so everything after
				// start is compared and resent.
				lengthAfter = newText.length() - start;			
			} 
			
			if ((start + lengthBefore) < previousString.length())
			{
				lengthBefore = previousString.length() - start;
			}

			// Find differences in the text.
			int differencePoint;
			if (previousString.isEmpty() == false && newText.isEmpty() == false)
			{
				// a character was removed
				if (lengthBefore > lengthAfter)
				{
					// Shrinking edit: scan the new text from start, defaulting to its end. E.g.
					// abc to ab (start 2, 1 removed, 0 added) gives 2, one delete and an empty
					// insert.
					differencePoint = newText.length();
					for (int r=start;r<newText.length();r++)
					{
						if (previousString.charAt(r) != newText.charAt(r))
						{
							differencePoint = r;
							break;
						} 
					}
				}
				else
				{
					// Growing or same-length edit: scan the old text from start, defaulting to its
					// end. E.g. ab to abc (start 2, 0 removed, 1 added) gives 2, no deletes, and c
					// is sent.
					differencePoint = previousString.length();
					for (int r=start;r<previousString.length();r++)
					{
						if (previousString.charAt(r) != newText.charAt(r))
						{
							differencePoint = r;
							break;
						} 
					}
				}
			}
			else
			{
				// With either side empty everything is redone from position 0: every old character
				// is deleted and the whole new text sent.
				differencePoint = 0;
			}
					
			// Erase the characters of previousString
			// past the difference point.
			if (previousString.length() > differencePoint)
			{
				// Counts characters rather than chars: a high surrogate and its partner make one
				// delete.
				int backCount = 0;
				for ( int r=differencePoint;r<previousString.length();r++)
				{
					if (Character.isHighSurrogate(previousString.charAt(r)))
						r++;
					backCount++;
				}
				// back up...
				for (int r=0;r<backCount;r++)
				{
					NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_DEL, 1, 2, 0, 9 , addText);
				}
			}
							
			// The inserted text runs from the difference point to the end of the widened change.
			addText = new String(text.subSequence(differencePoint, lengthAfter + start).toString());
			
			// Send the added text, unless the text is now empty.
			if (newText.isEmpty() == false)
			{
		        // Sent only when the field still holds text; emptying it sends deletes alone.
		        NativeInterface.Native_sendKeyEvent(9, 1, 2, 0, 0 , addText);
			}
  	   	  	   	   
			// Remember what the host now has, so the next change is diffed against it.
			previousString = newText;
			
			// If a toggle has been active from the keyboard extension,
			// clear it and reset the state.
	        if (m_GGKeyboardExtensionView != null && m_GGKeyboardExtensionView.isTogglesActive())
	        {
		        // After a keyboard-extension toggle the field is emptied without sending deletes,
		        // because reset clears previousString before the text.
		        m_GGKeyboardExtensionView.clearToggles();
		        reset();
			}
	        
			super.onTextChanged(text, start, lengthBefore, lengthAfter);	        
		}
	

		/**
		 * Digit keys, and delete while the field holds text, take the default editor path so they
		 * arrive through onTextChanged. Every other key, including delete on an empty field, goes
		 * straight to the screen view's onKey after clearing the field unless it is a shift key.
		 * Returns true on the screen-view path and false after default handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if (previousString == null)
			{
				previousString = new String("");
			}

			boolean skipBecauseTextProcessedOnTextChange = ((keyCode == KeyEvent.KEYCODE_0) || (keyCode == KeyEvent.KEYCODE_1)
					|| (keyCode == KeyEvent.KEYCODE_2) || (keyCode == KeyEvent.KEYCODE_3)
					|| (keyCode == KeyEvent.KEYCODE_4) || (keyCode == KeyEvent.KEYCODE_5)
					|| (keyCode == KeyEvent.KEYCODE_6) || (keyCode == KeyEvent.KEYCODE_7)
					|| (keyCode == KeyEvent.KEYCODE_8) || (keyCode == KeyEvent.KEYCODE_9));
			if (!skipBecauseTextProcessedOnTextChange && !(keyCode == KeyEvent.KEYCODE_DEL && !previousString.isEmpty()))
			{ 
				if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
					reset();
				if (m_GGScreenView != null)
		    		m_GGScreenView.onKey(this, keyCode, event);
	
				return true;				
			} 
			else
			{
			    super.onKeyDown(keyCode, event);
			    return false;
			}

		}

		/**
		 * Same split as onKeyDown for key releases, so the screen view sees up events matching the
		 * down events it got.
		 */
		public boolean onKeyUp(int keyCode, KeyEvent event) 
		{
			if (previousString == null)
			{
				previousString = new String("");
			}

			boolean skipBecauseTextProcessedOnTextChange = ((keyCode == KeyEvent.KEYCODE_0) || (keyCode == KeyEvent.KEYCODE_1)
					|| (keyCode == KeyEvent.KEYCODE_2) || (keyCode == KeyEvent.KEYCODE_3)
					|| (keyCode == KeyEvent.KEYCODE_4) || (keyCode == KeyEvent.KEYCODE_5)
					|| (keyCode == KeyEvent.KEYCODE_6) || (keyCode == KeyEvent.KEYCODE_7)
					|| (keyCode == KeyEvent.KEYCODE_8) || (keyCode == KeyEvent.KEYCODE_9));
			if (!skipBecauseTextProcessedOnTextChange && !(keyCode == KeyEvent.KEYCODE_DEL && !previousString.isEmpty()))
			{
				if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
					reset();
				if (m_GGScreenView != null)
		    		m_GGScreenView.onKey(this, keyCode, event);
	
				return true;				
			} 
			else
			{
			    super.onKeyUp(keyCode, event);
			    return false;
			}
		}
		
		/**
		 * Records window focus and, on regaining it, reclaims view focus after 50 ms.
		 */
		public void onWindowFocusChanged(boolean hasFocus)
        {
			bWindowHasFocus = hasFocus;
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus == true)
		       	focusResetMsgHandler.sendEmptyMessageDelayed(0, 50);
        }
		
		/**
		 * Empties the field without sending anything: previousString is cleared first, so the
		 * onTextChanged that setText triggers finds nothing to delete and no text to send. It
		 * clears m_HiddenTextView, the instance initViews created.
		 */
		public void reset()
		{
			if (previousString == null)
			{
				previousString = new String("");
			}
			
			previousString = new String("");
			m_HiddenTextView.setText("");
		}
	}

    /**
     * Root view that places its known children by id: the host panel fills it, the background
     * image takes the full display size, and the watermark is a square centered horizontally above
     * the toolbar. Children with other ids, such as the task view and its background, are neither
     * measured nor placed here, so toggleTaskView lays them out itself.
     */
    class ContainerView extends ViewGroup {
        public ContainerView(Context context) {
            super(context);
        }
        
        @Override
        protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
            setMeasuredDimension(wMeasureSpec, hMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getId() == HOST_PANEL_ID) {
                	child.measure(wMeasureSpec, hMeasureSpec);
                } else if (child.getId() == BACKGROUND_IMAGE_ID) {
                	WindowManager wm = (WindowManager)GoGlobalActivity.mainActivity.getSystemService(Context.WINDOW_SERVICE);
                	Display d = wm.getDefaultDisplay();
                	// Sized to the display rather than to this view, so the background covers the
                	// screen whatever size the root gets.
                	child.measure(MeasureSpec.makeMeasureSpec(d.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(d.getHeight(), MeasureSpec.EXACTLY));
                } else if (child.getId() == BACKGROUND_WATERMARK_IMAGE_ID) {
                	child.measure(MeasureSpec.makeMeasureSpec(backgroundWatermarkSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundWatermarkSize, MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
            	View child = getChildAt(i);
                if (child.getId() == HOST_PANEL_ID) {
                	child.layout(0, 0, r - l, b - t);
                } else if (child.getId() == BACKGROUND_IMAGE_ID) {
                	WindowManager wm = (WindowManager)GoGlobalActivity.mainActivity.getSystemService(Context.WINDOW_SERVICE);
                	Display d = wm.getDefaultDisplay();
                	child.layout(0, 0, d.getWidth(), d.getHeight());
                } else if (child.getId() == BACKGROUND_WATERMARK_IMAGE_ID) {
                	// E.g. a 1280 by 800 root, a 320 watermark and an 80 toolbar give left 480 and
                	// top 800-80-320-64 = 336, leaving a gap of one fifth of the watermark above
                	// the toolbar.
                	int left = (r - l - backgroundWatermarkSize) / 2;
                	int top = b - t - toolbarHeight - backgroundWatermarkSize - backgroundWatermarkSize / 5;
                	backgroundWatermark.layout(left, top, left + backgroundWatermarkSize, top + backgroundWatermarkSize);
                }
            }         
         
        }
    }

 
}
