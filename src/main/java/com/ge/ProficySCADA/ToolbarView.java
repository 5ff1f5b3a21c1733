/*
 * Builds a fixed toolbar strip in code, sizing everything from the display's dpi, and routes
 * button taps to the owning HostConnecter or to the shared screen view. Nothing is laid out until
 * init runs. init stores the owner and creates a disconnect button pinned to the left edge. It
 * then chains tasks, keyboard and auto-zoom buttons leftward from the right edge, with spacers
 * between them, and adds an empty container that fills the gap between the two groups. Each
 * labelled button is an inner layout whose icon is child 0 and caption child 1, which the
 * caption-visibility method relies on.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolbarView extends RelativeLayout
{
	/**
	 * View ids for the RelativeLayout rules; each direct child of the toolbar gets a distinct one
	 * so RIGHT_OF and LEFT_OF resolve to the intended sibling.
	 */
	private static final int DISCONNECT_ID = 1;
	private static final int KEYBOARD_ID = 2;
	private static final int AUTO_ZOOM_ID = 3;

	/**
	 * Empty container between the left and right button groups; public so other code can add its
	 * own buttons into it once init has run.
	 */
	public RelativeLayout m_MaxButtons;
	private static final int MAX_ID = 4;

	RelativeLayout m_TasksButton;
	private static final int TASKS_ID = 5;
	
	// Spacer views.
	private static final int SPACER0_ID = 6;
	private static final int SPACER1_ID = 7;
	private static final int SPACER2_ID = 8;
	private static final int SPACER3_ID = 9;
	private static final int SPACER4_ID = 10;
	private static final int SPACER5_ID = 11;

	private static final int TOP_BOARDER_ID = 12;
	
	/**
	 * Receives disconnect and tasks taps; it is null until init, so those two buttons need init to
	 * have run with a real owner.
	 */
	HostConnecter m_Owner;
	
	ImageView m_DisconnectButton;
	RelativeLayout m_KeyboardButton;
	RelativeLayout m_AutoZoomButton;

	ImageView autoZoomImage;
	View topBoarder;
	
	boolean isGateway;
	
	Context m_Context;
	
	public ToolbarView(Context context) 
	{
		super(context);
		isGateway = false;
		m_Context = context;
	}

	/**
	 * Goes through the static screen view rather than the owner; the null check makes a tap before
	 * that view exists do nothing.
	 */
	void keyboardButtonPressed()
	{
		if(HostConnecter.m_GGScreenView!= null)
		{
			HostConnecter.m_GGScreenView.toggleKeyboard();
		}
	}
	
	void autoZoomButtonPressed()
	{
		if(HostConnecter.m_GGScreenView!= null)
		{
			HostConnecter.m_GGScreenView.toggleAutoZoom();
		}
	}
	
	/**
	 * Passes 0 to the owner's terminateConnection; relies on init having set m_Owner.
	 */
	void disconnectButtonPressed()
	{
		m_Owner.terminateConnection(0);
	}
	
	void tasksButtonPressed()
	{
		m_Owner.toggleTaskView();
	}
	
	public void init(HostConnecter owner)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Horizontal spacing unit of 10 px per 160 dpi, truncated: at 320 xdpi it is 20 px, so the
		// outer spacers (offset*2) are 40 px and the inner ones 20 px.
		int offset = (int) (metrics.xdpi/160 * 10);
		
		m_Owner = owner;
		
		RelativeLayout.LayoutParams layoutParams;
		
		// Calculate buttons pixel size for the display.
		// Buttons are about 0.21 inch square; at 320 ydpi that is 67 px.
		int buttonSize = (int)(metrics.ydpi*.21);
		// One pixel per 160 dpi: 320 xdpi gives a 2 px white line, and below 160 xdpi it truncates
		// to 0 and the line disappears.
		int boarderHeight = (int)(metrics.xdpi/160 * 1);
		
		// Padding inside each icon: at 320 ydpi this is 9 px per side, leaving about 49 px of
		// drawn image in the 67 px square.
		int imageMargin = (int)(metrics.ydpi*.03);
		
		// Set background color.
		setBackgroundColor(Color.argb(255, 29, 80, 145));

		// Add color boarder at top of toolbar.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, boarderHeight);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		topBoarder = new View(m_Context);
		topBoarder.setBackgroundColor(Color.WHITE);
		topBoarder.setId(TOP_BOARDER_ID);
		addView(topBoarder, layoutParams);
		
		// Left margin keeping the disconnect button off the screen edge; its id is the anchor for
		// the button's RIGHT_OF rule.
		layoutParams = new RelativeLayout.LayoutParams(offset*2,buttonSize);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		View spacer0 = new View(m_Context);
		spacer0.setBackgroundColor(Color.TRANSPARENT);
		spacer0.setId(SPACER0_ID);
		addView(spacer0, layoutParams);
		
		// Disconnect button.
		layoutParams = new RelativeLayout.LayoutParams(buttonSize,LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, SPACER0_ID);
		layoutParams.addRule(CENTER_VERTICAL);
		
		m_DisconnectButton = new ImageView(m_Context);
		m_DisconnectButton.setImageResource(R.drawable.logoff);
		m_DisconnectButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		m_DisconnectButton.setBackgroundColor(Color.TRANSPARENT);
		m_DisconnectButton.setId(DISCONNECT_ID);
		m_DisconnectButton.setPadding(0, 0, 0, 0);
		m_DisconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disconnectButtonPressed();						
			}
		});

		addView(m_DisconnectButton, layoutParams);

		// This spacer marks the left edge of the m_MaxButtons area.
		layoutParams = new RelativeLayout.LayoutParams(offset*2,buttonSize);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
		View spacer1 = new View(m_Context);
		spacer1.setBackgroundColor(Color.TRANSPARENT);
		spacer1.setId(SPACER1_ID);
		addView(spacer1, layoutParams);
		
		// Right-edge spacer; the right-hand group hangs off it, each view placed LEFT_OF the id of
		// the one before, so every id in that chain must stay unique among the toolbar's children.
		layoutParams = new RelativeLayout.LayoutParams(offset*2,buttonSize);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		View spacerTasks = new View(m_Context);
		spacerTasks.setBackgroundColor(Color.TRANSPARENT);
		spacerTasks.setId(SPACER5_ID);
		addView(spacerTasks, layoutParams);
				
		// Create tasks
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, SPACER5_ID);
		layoutParams.addRule(CENTER_VERTICAL);
		
		m_TasksButton = new RelativeLayout(m_Context);
		m_TasksButton.setBackgroundColor(Color.TRANSPARENT);
		m_TasksButton.setId(TASKS_ID);

		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
		imageLayoutParams.addRule(CENTER_VERTICAL);
		ImageView tasksImage = new ImageView(m_Context);
		tasksImage.setImageResource(R.drawable.toolbar_tasks);
		tasksImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		tasksImage.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
		// RelativeLayout rules resolve only among siblings, so reusing DISCONNECT_ID and
		// KEYBOARD_ID inside m_TasksButton does not tie these children to the toolbar's own
		// buttons.
		tasksImage.setId(DISCONNECT_ID);
		m_TasksButton.addView(tasksImage, imageLayoutParams);
		
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(CENTER_VERTICAL);
		// Places the caption right of the icon; the text must be the second child added, because
		// setToolbarButtonTextVisiblity fetches it with getChildAt(1).
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
		TextView tasksText = new TextView(m_Context);
		tasksText.setText(R.string.toolbar_button_tasks);
		tasksText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tasksText.setTextColor(Color.WHITE);
		tasksText.setBackgroundColor(Color.TRANSPARENT);
		tasksText.setId(KEYBOARD_ID);
		tasksText.setGravity(Gravity.CENTER);
		// Padding here is in raw pixels, unlike the dip-based text size.
		tasksText.setPadding(5, 0, 5, 0);
		m_TasksButton.addView(tasksText, textLayoutParams);
		
		m_TasksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tasksButtonPressed();						
			}
		});	
		
		addView(m_TasksButton, layoutParams);
		
		// Single-offset gap between adjacent right-hand buttons, half the width of the edge
		// spacers.
		layoutParams = new RelativeLayout.LayoutParams(offset,buttonSize);
		layoutParams.addRule(LEFT_OF, TASKS_ID);
		View spacerLeftOfTasks = new View(m_Context);
		spacerLeftOfTasks.setBackgroundColor(Color.TRANSPARENT);
		spacerLeftOfTasks.setId(SPACER4_ID);
		addView(spacerLeftOfTasks, layoutParams);
		
		
		// Create keyboard button.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, SPACER4_ID);
		layoutParams.addRule(CENTER_VERTICAL);
		
		m_KeyboardButton = new RelativeLayout(m_Context);
		m_KeyboardButton.setBackgroundColor(Color.TRANSPARENT);
		m_KeyboardButton.setId(KEYBOARD_ID);

		imageLayoutParams = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
		imageLayoutParams.addRule(CENTER_VERTICAL);
		ImageView keyboardImage = new ImageView(m_Context);
		keyboardImage.setImageResource(R.drawable.keyboard);
		keyboardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		keyboardImage.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
		keyboardImage.setId(DISCONNECT_ID);
		m_KeyboardButton.addView(keyboardImage, imageLayoutParams);
		
		textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(CENTER_VERTICAL);
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
		TextView keyboardText = new TextView(m_Context);
		keyboardText.setText(R.string.toolbar_button_keyboard);
		keyboardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		keyboardText.setTextColor(Color.WHITE);
		keyboardText.setBackgroundColor(Color.TRANSPARENT);
		keyboardText.setId(KEYBOARD_ID);
		keyboardText.setGravity(Gravity.CENTER);
		keyboardText.setPadding(5, 0, 5, 0);
		m_KeyboardButton.addView(keyboardText, textLayoutParams);
		
		m_KeyboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keyboardButtonPressed();						
			}
		});	
		
		addView(m_KeyboardButton, layoutParams);
		
		
		layoutParams = new RelativeLayout.LayoutParams(offset,buttonSize);
		layoutParams.addRule(LEFT_OF, KEYBOARD_ID);
		View spacerLeftOfKeyboard = new View(m_Context);
		spacerLeftOfKeyboard.setBackgroundColor(Color.TRANSPARENT);
		spacerLeftOfKeyboard.setId(SPACER2_ID);
		addView(spacerLeftOfKeyboard, layoutParams);
		
		
		// Create auto-zoom button.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, SPACER2_ID);
		layoutParams.addRule(CENTER_VERTICAL);
		
		m_AutoZoomButton = new RelativeLayout(m_Context);
		m_AutoZoomButton.setBackgroundColor(Color.TRANSPARENT);
		m_AutoZoomButton.setId(AUTO_ZOOM_ID);

		imageLayoutParams = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
		imageLayoutParams.addRule(CENTER_VERTICAL);
		autoZoomImage = new ImageView(m_Context);
		// Starts with the enabled image; afterwards only setAutoZoomEnabled changes it.
		autoZoomImage.setImageResource(R.drawable.zoom_enabled);
		autoZoomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		autoZoomImage.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
		autoZoomImage.setId(DISCONNECT_ID);
		m_AutoZoomButton.addView(autoZoomImage, imageLayoutParams);

		textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(CENTER_VERTICAL);
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, DISCONNECT_ID);
		TextView autoZoomText = new TextView(m_Context);
		autoZoomText.setText(R.string.toolbar_button_zoom);
		autoZoomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		autoZoomText.setTextColor(Color.WHITE);
		autoZoomText.setBackgroundColor(Color.TRANSPARENT);
		autoZoomText.setId(KEYBOARD_ID);
		autoZoomText.setGravity(Gravity.CENTER);
		autoZoomText.setPadding(5, 0, 5, 0);
		m_AutoZoomButton.addView(autoZoomText, textLayoutParams);

		m_AutoZoomButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				autoZoomButtonPressed();						
			}
		});	
		
		addView(m_AutoZoomButton, layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(offset,buttonSize);
		layoutParams.addRule(LEFT_OF, AUTO_ZOOM_ID);
		View spacerLeftOfZoom = new View(m_Context);
		spacerLeftOfZoom.setBackgroundColor(Color.TRANSPARENT);
		spacerLeftOfZoom.setId(SPACER3_ID);
		addView(spacerLeftOfZoom, layoutParams);

		
		// Stretches between spacer1 on the left and spacer3 beside auto-zoom, so buttons added to
		// m_MaxButtons sit in the middle without overlapping either group.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, SPACER1_ID);
		layoutParams.addRule(RelativeLayout.LEFT_OF, SPACER3_ID);
		layoutParams.addRule(CENTER_VERTICAL);
		
		// Create layout to hold the other max buttons.
		m_MaxButtons = new RelativeLayout(m_Context);
		m_MaxButtons.setId(MAX_ID);
		
		addView(m_MaxButtons, layoutParams);
		
		// Runs last, once all three inner buttons exist with their caption as child 1.
		setToolbarButtonTextVisiblity();
	}

	void setIsGateway(boolean isGatway)
	{
		this.isGateway = isGatway;
	}

	/**
	 * Only swaps the icon; autoZoomImage is created in init, so this must not be called before it.
	 */
	void setAutoZoomEnabled(boolean enabled)
	{
		if (enabled)
		{
			autoZoomImage.setImageResource(R.drawable.zoom_enabled);
		}
		else
		{
			autoZoomImage.setImageResource(R.drawable.zoom_disabled);
		}
	}
	
	public void setToolbarButtonTextVisiblity()
	{
		// Hide or show button text depending on screen width.
		
		int TOOLBAR_BUTTON_MIN_WIDTH = 1000;
		int showTextOnButton;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Width in inches, then truncated to whole inches: 1080 px at 400 xdpi gives 2.7, stored
		// as 2.
		double screenInches = metrics.widthPixels / metrics.xdpi;
		int screenWidth = (int) screenInches;
		
		// Captions are shown only when that whole-inch width is at least 1000; with the 2-inch
		// example all three captions become GONE.
		if (screenWidth < TOOLBAR_BUTTON_MIN_WIDTH)
		{
			showTextOnButton = 0;
		}
		else
		{
			showTextOnButton = 1;
		}

		// Index 1 is the caption because each button adds its icon first and its text second;
		// reordering those addView calls would toggle the icon instead.
		View keyboardTextView = m_KeyboardButton.getChildAt(1);
		if (showTextOnButton == 1)
		{
			keyboardTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE frees the caption's space, so the WRAP_CONTENT button
			// narrows to its icon.
			keyboardTextView.setVisibility(View.GONE);
		}
		
		View autoZoomButtonTextView = m_AutoZoomButton.getChildAt(1);
		if (showTextOnButton == 1)
		{
			autoZoomButtonTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			autoZoomButtonTextView.setVisibility(View.GONE);
		}
		
		View tasksButtonTextView = m_TasksButton.getChildAt(1);
		if (showTextOnButton == 1)
		{
			tasksButtonTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			tasksButtonTextView.setVisibility(View.GONE);
		}
	}
}
