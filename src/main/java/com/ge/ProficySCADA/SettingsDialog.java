/*
 * Settings screen that copies a StartupSettings object into widgets and writes the widgets back
 * into it. The constructor loads the settings once. initialize() builds the whole view tree in
 * code and must run before show() or apply(), since both use widgets it creates. show() rereads
 * the stored settings every time it is called and refreshes the widgets. Apply copies widget state
 * into the settings, saves them and closes the dialog; Cancel closes without saving. A Reset row
 * asks for confirmation before calling the main activity's reset.
 */
package com.ge.ProficySCADA;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsDialog extends Dialog 
{
	/**
	 * Must be an Activity: initialize() casts it to GoGlobalActivity and show() casts it to
	 * Activity, because both ask it for the window manager to read display metrics.
	 */
	Context m_Context;
	/**
	 * Settings model behind every widget. readSettings fills it in the constructor and again in
	 * show(); apply() changes it field by field and then saves it with writeSettings.
	 */
	StartupSettings m_StartupSettings;
	LinearLayout m_Layout;
	/**
	 * Checked means the toolbar stays visible, so this box holds the negation of m_autoHideToolbar
	 * both when loaded and when saved.
	 */
	CheckBox m_PinToolbar;
	CheckBox m_AutoConnect;
	EditText m_AutoLaunch;
	CheckBox m_ScaleSessionResolution;
	/**
	 * Row holding the scale checkbox. show() hides it on low-density screens, and apply() checks
	 * its visibility to decide whether the checkbox value is stored.
	 */
	RelativeLayout m_ScaleSessionResolutionRow;
	/**
	 * Text fields for the session size; an empty field stands for a stored value of 0.
	 */
	EditText m_ResolutionWidth;
	EditText m_ResolutionHeight;
	CheckBox m_AutoKeyboard;
	
	public SettingsDialog(Context context)
	{
		super(context);		
		m_Context = context;
		// A window feature has to be requested before content is set, which is why this call sits
		// in the constructor ahead of the setContentView in initialize(). The dialog then has no
		// system title bar and draws its own header.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Loaded here so initialize() can seed the widgets; show() loads the settings again before
		// each display.
		m_StartupSettings = new StartupSettings();
		m_StartupSettings.readSettings(m_Context);
	}
	
	/**
	 * Bound to the Apply button. Copies every widget's state into m_StartupSettings, saves it and
	 * closes the dialog.
	 */
	public void apply()
	{
		m_StartupSettings.m_autoHideToolbar = !m_PinToolbar.isChecked();
		m_StartupSettings.m_autoConnect = m_AutoConnect.isChecked();
		m_StartupSettings.m_autoLaunch = m_AutoLaunch.getEditableText().toString();
		// Set to false on every apply, whatever was stored before; no widget in this dialog edits
		// it.
		m_StartupSettings.m_allowGatewayConnections = false;

		// When the row is hidden (screens under density 2.0, see show()), the value read from
		// storage is kept rather than overwritten with the hidden checkbox's state.
		if(m_ScaleSessionResolutionRow.getVisibility() != View.GONE)
		{
			m_StartupSettings.m_scaleSessionResolution = m_ScaleSessionResolution.isChecked();
		}
		
		// Blank or non-numeric text, or a number too large for an int, makes parseInt throw, and
		// the width is then stored as 0. For example "1920" gives 1920 while "" gives 0, and
		// show() displays 0 as an empty field.
		try
		{
			m_StartupSettings.m_resolutionWidth = Integer.parseInt(m_ResolutionWidth.getEditableText().toString());
		}
		catch(Exception ex)
		{
			m_StartupSettings.m_resolutionWidth = 0;
		}
		
		// Same parsing and same 0 fallback as the width.
		try
		{
			m_StartupSettings.m_resolutionHeight = Integer.parseInt(m_ResolutionHeight.getEditableText().toString());
		}
		catch(Exception ex)
		{
			m_StartupSettings.m_resolutionHeight = 0;
		}		

		m_StartupSettings.m_autoKeyboard = m_AutoKeyboard.isChecked();
		
		// Saved before dismiss so the stored values are already current by the time the dialog
		// closes.
		m_StartupSettings.writeSettings(m_Context);
		
		dismiss();
	}
	
	/**
	 * Closes without touching the stored settings. The widgets keep the abandoned edits until
	 * show() reloads them. This path serves both the Cancel button and the back key, since Dialog
	 * routes back presses through cancel().
	 */
	@Override
	public void cancel()
	{
		dismiss();
	}
	
	/**
	 * Builds the view tree from top to bottom: a white ScrollView wrapping a vertical LinearLayout
	 * that holds the blue header, the Apply/Cancel bar, and then one row per option. It must run
	 * before show() and apply().
	 */
	public void initialize()
	{
		// Sizes are physical lengths derived from the screen's dots per inch, so rows keep the
		// same real size on any device. With ydpi 320, header and option rows are
		// (int)(0.3*320)=96 px, buttons are 80 px tall and the bar is 128 px; with xdpi 320,
		// buttons are 256 px wide.
		DisplayMetrics m_Metrics = new DisplayMetrics();
		((GoGlobalActivity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(m_Metrics);
		
		int iHeaderHeight = (int) (0.3 * m_Metrics.ydpi);
		int iOptionHeight = (int) (0.3 * m_Metrics.ydpi);
		int iButtonHeight = (int) (0.25 * m_Metrics.ydpi);
		int iButtonBarHeight = (int) (0.4 * m_Metrics.ydpi);
		int iButtonWidth = (int) (0.8 * m_Metrics.xdpi);		
		
		// Taps outside the dialog do not close it, so it closes only through its buttons or a
		// cancel.
		setCanceledOnTouchOutside(false);				

		LayoutInflater m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ScrollView m_LayoutScrollView = new ScrollView(m_Context);
		m_LayoutScrollView.setBackgroundColor(Color.WHITE);
		// The ScrollView lets the option rows scroll when they are taller than the dialog window.
		setContentView(m_LayoutScrollView);
		
		m_Layout = new LinearLayout(m_Context);
		m_Layout.setBackgroundColor(Color.WHITE);
		m_Layout.setOrientation(LinearLayout.VERTICAL);
		m_LayoutScrollView.addView(m_Layout);
		
		ViewGroup.LayoutParams m_MatchParentWrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// This one object is passed to every option row, so all rows share it and any change to it
		// affects them all.
		ViewGroup.LayoutParams m_MatchParentOptionHeightParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iOptionHeight);
		
		// Header
		RelativeLayout.LayoutParams m_Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iHeaderHeight);
		// Header strip: a fixed-height coloured bar with the title centred inside it.
		RelativeLayout m_TitleLayout = new RelativeLayout(m_Context);
		m_TitleLayout.setBackgroundColor(Color.argb(255, 29, 80, 145));
		m_Layout.addView(m_TitleLayout, m_Params);
		
		TextView m_Title = new TextView(m_Context);
		m_Title.setText(R.string.settings);
		m_Title.setGravity(Gravity.CENTER);
		m_Title.setTextColor(Color.WHITE);
		m_Title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		m_Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_Params.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_TitleLayout.addView(m_Title, m_Params);
		
		// The button bar sits directly under the header because children of the vertical m_Layout
		// stack in the order they are added.
		RelativeLayout m_ButtonBar = new RelativeLayout(m_Context);
		m_ButtonBar.setBackgroundColor(Color.argb(255, 150, 180, 210));
		m_ButtonBar.setPadding(10, 0, 10, 0);
		m_Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iButtonBarHeight);
		m_Layout.addView(m_ButtonBar, m_Params);
				
		// Apply is pinned to the right edge and Cancel to the left, both centred vertically in the
		// bar.
		RelativeLayout.LayoutParams m_ButtonParams = new RelativeLayout.LayoutParams(iButtonWidth, iButtonHeight);
		m_ButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_ButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView m_ApplyView = new TextView(m_Context);
		m_ApplyView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.apply));
		m_ApplyView.setTextColor(Color.WHITE);
		m_ApplyView.setGravity(Gravity.CENTER);		
		m_ApplyView.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_ApplyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		m_ApplyView.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				apply();
			}
		});						
		m_ButtonBar.addView(m_ApplyView, m_ButtonParams);
		
		m_ButtonParams = new RelativeLayout.LayoutParams(iButtonWidth, iButtonHeight);
		m_ButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_ButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView m_CancelView = new TextView(m_Context);
		m_CancelView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel));
		m_CancelView.setTextColor(Color.WHITE);
		m_CancelView.setGravity(Gravity.CENTER);
		m_CancelView.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_CancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		m_CancelView.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				cancel();
			}
		});						
		m_ButtonBar.addView(m_CancelView, m_ButtonParams);
		
		// Holds the option rows in this order: pin toolbar, auto connect, auto launch, scale
		// resolution, width, height, auto keyboard, reset.
		LinearLayout m_OptionsContainer = new LinearLayout(m_Context);
		m_OptionsContainer.setBackgroundColor(Color.WHITE);
		m_OptionsContainer.setOrientation(LinearLayout.VERTICAL);
		m_Layout.addView(m_OptionsContainer, m_MatchParentWrapContentParams);
		
		// Each row is a RelativeLayout with the label aligned left and its control aligned right,
		// both vertically centred.
		RelativeLayout m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		RelativeLayout.LayoutParams m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.pin_toolbar));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		// Checkboxes are square at 80% of the row height; for example, 96 px rows give
		// (int)(96*0.8)=76 px boxes.
		int iCheckBoxSize = (int) (iOptionHeight * 0.8);				
		RelativeLayout.LayoutParams m_CheckboxParams = new RelativeLayout.LayoutParams(iCheckBoxSize, iCheckBoxSize);
		m_CheckboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_CheckboxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Inflated with a null parent, so the LayoutParams passed to addView decide the checkbox's
		// size, not the layout file's root attributes.
		m_PinToolbar = (CheckBox) m_Inflater.inflate(R.layout.ggcheckbox, null);
		// The initial state comes from the settings read in the constructor; show() sets it again
		// from a fresh read.
		if(!m_StartupSettings.m_autoHideToolbar)
		{
			m_PinToolbar.setChecked(true);
		}
		else
		{
			m_PinToolbar.setChecked(false);
		}
		m_PinToolbar.setGravity(Gravity.CENTER);
		m_OptionsRow.addView(m_PinToolbar, m_CheckboxParams);
		
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_connect));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		m_CheckboxParams = new RelativeLayout.LayoutParams(iCheckBoxSize, iCheckBoxSize);
		m_CheckboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_CheckboxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_AutoConnect = (CheckBox) m_Inflater.inflate(R.layout.ggcheckbox, null);
		if(m_StartupSettings.m_autoConnect)
		{
			m_AutoConnect.setChecked(true);
		}
		else
		{
			m_AutoConnect.setChecked(false);
		}
		m_AutoConnect.setGravity(Gravity.CENTER);
		m_OptionsRow.addView(m_AutoConnect, m_CheckboxParams);
		
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_lauch));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);				
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);		
		// Free-text field for the auto-launch value. Suggestions are turned off, and the hint
		// shows while no value is stored.
		m_AutoLaunch = new EditText(m_Context);
		m_AutoLaunch.setTextColor(Color.BLACK);
		m_AutoLaunch.setBackgroundColor(Color.WHITE);
		m_AutoLaunch.setHintTextColor(Color.GRAY);
		m_AutoLaunch.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		m_AutoLaunch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_AutoLaunch.setSingleLine();
		m_AutoLaunch.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		m_AutoLaunch.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_launch_hint));
		m_AutoLaunch.setPadding(m_AutoLaunch.getPaddingLeft(), m_AutoLaunch.getPaddingTop(),0,m_AutoLaunch.getPaddingRight());
		// Left blank for null or empty values so that the hint appears instead.
		if(m_StartupSettings.m_autoLaunch != null && m_StartupSettings.m_autoLaunch.isEmpty() == false)
		{
			m_AutoLaunch.setText(m_StartupSettings.m_autoLaunch);
		}		
		m_OptionsRow.addView(m_AutoLaunch, m_OptionRowParams);
		
		// Kept in a field, unlike the other rows, so that show() can hide it and apply() can test
		// its visibility.
		m_ScaleSessionResolutionRow = new RelativeLayout(m_Context);
		m_ScaleSessionResolutionRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_ScaleSessionResolutionRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.scale_session_resolution));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_ScaleSessionResolutionRow.addView(m_TextView, m_OptionRowParams);
		
		m_CheckboxParams = new RelativeLayout.LayoutParams(iCheckBoxSize, iCheckBoxSize);
		m_CheckboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_CheckboxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_ScaleSessionResolution = (CheckBox) m_Inflater.inflate(R.layout.ggcheckbox, null);		
		if(m_StartupSettings.m_scaleSessionResolution)
		{
			m_ScaleSessionResolution.setChecked(true);
		}
		else
		{
			m_ScaleSessionResolution.setChecked(false);
		}

		m_ScaleSessionResolution.setGravity(Gravity.CENTER);
		m_ScaleSessionResolutionRow.addView(m_ScaleSessionResolution, m_CheckboxParams);
		
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_width));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);		
		m_ResolutionWidth = new EditText(m_Context);
		m_ResolutionWidth.setTextColor(Color.BLACK);
		m_ResolutionWidth.setBackgroundColor(Color.WHITE);
		m_ResolutionWidth.setHintTextColor(Color.GRAY);
		m_ResolutionWidth.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		m_ResolutionWidth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_ResolutionWidth.setSingleLine();
		// Requests a numeric keyboard, so the text usually reaches apply() as plain digits.
		m_ResolutionWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_ResolutionWidth.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_width_hint));
		m_ResolutionWidth.setPadding(m_AutoLaunch.getPaddingLeft(), m_AutoLaunch.getPaddingTop(),0,m_AutoLaunch.getPaddingRight());
		// 0 means no stored size and is shown as an empty field with the hint.
		if(m_StartupSettings.m_resolutionWidth != 0)
		{
			m_ResolutionWidth.setText(Integer.toString(m_StartupSettings.m_resolutionWidth));
		}
		m_OptionsRow.addView(m_ResolutionWidth, m_OptionRowParams);
		
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_height));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);		
		// Configured like the width field; apply() parses both fields the same way.
		m_ResolutionHeight = new EditText(m_Context);
		m_ResolutionHeight.setTextColor(Color.BLACK);
		m_ResolutionHeight.setBackgroundColor(Color.WHITE);
		m_ResolutionHeight.setHintTextColor(Color.GRAY);
		m_ResolutionHeight.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		m_ResolutionHeight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_ResolutionHeight.setSingleLine();
		m_ResolutionHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_ResolutionHeight.setHint(GoGlobalActivity.mainActivity.getResources().getString(R.string.session_resolution_height_hint));
		m_ResolutionHeight.setPadding(m_AutoLaunch.getPaddingLeft(), m_AutoLaunch.getPaddingTop(),0,m_AutoLaunch.getPaddingRight());
		if(m_StartupSettings.m_resolutionHeight != 0)
		{
			m_ResolutionHeight.setText(Integer.toString(m_StartupSettings.m_resolutionHeight));
		}
		m_OptionsRow.addView(m_ResolutionHeight, m_OptionRowParams);
		
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.auto_keyboard));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		m_CheckboxParams = new RelativeLayout.LayoutParams(iCheckBoxSize, iCheckBoxSize);
		m_CheckboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_CheckboxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_AutoKeyboard = (CheckBox) m_Inflater.inflate(R.layout.ggcheckbox, null);
		if(m_StartupSettings.m_autoKeyboard)
		{
			m_AutoKeyboard.setChecked(true);
		}
		else
		{
			m_AutoKeyboard.setChecked(false);
		}
		m_AutoKeyboard.setGravity(Gravity.CENTER);
		m_OptionsRow.addView(m_AutoKeyboard, m_CheckboxParams);
		
		// Last row: a label plus a Reset button that asks for confirmation before acting.
		m_OptionsRow = new RelativeLayout(m_Context);
		m_OptionsRow.setPadding(10,1,10,1);
		m_OptionsContainer.addView(m_OptionsRow, m_MatchParentOptionHeightParams);		
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		m_TextView = new TextView(m_Context);
		m_TextView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_app));
		m_TextView.setTextColor(Color.BLACK);
		m_TextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		m_OptionsRow.addView(m_TextView, m_OptionRowParams);
		
		m_OptionRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_OptionRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_OptionRowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView m_ResetView = new TextView(m_Context);
		m_ResetView.setText(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset));
		m_ResetView.setTextColor(Color.WHITE);
		m_ResetView.setBackgroundColor(Color.argb(255, 23, 63, 111));
		m_ResetView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		m_ResetView.setPadding(5, 5, 5, 5);
		m_ResetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Opens a confirmation AlertDialog on the main activity. Only the positive button calls
		// resetApp(); the negative button's empty handler just lets the alert close.
		m_ResetView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder m_Builder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
				m_Builder.create();
				m_Builder.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								GoGlobalActivity.mainActivity.resetApp();
							}
						});
				m_Builder.setNegativeButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
				m_Builder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_mgs));
				m_Builder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.reset_title));
				m_Builder.show();				
			}			
		});
		m_OptionsRow.addView(m_ResetView, m_OptionRowParams);							
	}
	
	/**
	 * Shows the window, then reloads the settings and refreshes the widgets. Values saved
	 * elsewhere, and edits discarded by Cancel, are replaced by what is stored. It dereferences
	 * the widgets from initialize(), so that method must have run first.
	 */
	@Override
	public void show()
	{
		super.show();
		
		// Read fresh on every show, since the copy loaded in the constructor may no longer match
		// storage.
		m_StartupSettings.readSettings(m_Context);
		
		if(!m_StartupSettings.m_autoHideToolbar)
		{
			m_PinToolbar.setChecked(true);
		}
		else
		{
			m_PinToolbar.setChecked(false);
		}
		
		if(m_StartupSettings.m_autoConnect)
		{
			m_AutoConnect.setChecked(true);
		}
		else
		{
			m_AutoConnect.setChecked(false);
		}				
		
		// Unlike initialize(), both branches set the text here, because the widgets survive
		// between shows and would otherwise keep text from the previous session.
		if(m_StartupSettings.m_autoLaunch != null && m_StartupSettings.m_autoLaunch.isEmpty() == false)
		{
			m_AutoLaunch.setText(m_StartupSettings.m_autoLaunch);
		}
		else
		{
			m_AutoLaunch.setText("");
		}

		DisplayMetrics m_Metrics = new DisplayMetrics();
		((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(m_Metrics);
				
		// Scaling is offered only on screens with density 2.0 or more; for example, density 1.5
		// hides the row and 2.0 keeps it. When the row is hidden, apply() keeps the stored value.
		if(m_Metrics.density >= 2.0f)
		{
			if(m_StartupSettings.m_scaleSessionResolution)
			{
				m_ScaleSessionResolution.setChecked(true);
			}
			else
			{
				m_ScaleSessionResolution.setChecked(false);
			}
		}
		else
		{
			// No code here makes the row visible again, so once hidden it stays hidden on later
			// shows of this dialog.
			m_ScaleSessionResolutionRow.setVisibility(View.GONE);
		}
		
		// 0 is shown as empty text, which matches apply()'s fallback of 0 for an empty field, so
		// an unset size stays unset when the dialog is saved again.
		if(m_StartupSettings.m_resolutionWidth != 0)
		{
			m_ResolutionWidth.setText(Integer.toString(m_StartupSettings.m_resolutionWidth));
		}
		else
		{
			m_ResolutionWidth.setText("");
		}
		
		if(m_StartupSettings.m_resolutionHeight != 0)
		{
			m_ResolutionHeight.setText(Integer.toString(m_StartupSettings.m_resolutionHeight));
		}
		else
		{
			m_ResolutionHeight.setText("");
		}
		
		if(m_StartupSettings.m_autoKeyboard)
		{
			m_AutoKeyboard.setChecked(true);
		}
		else
		{
			m_AutoKeyboard.setChecked(false);
		}
	}
	
}
