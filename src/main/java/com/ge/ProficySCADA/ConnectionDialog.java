/*
 * Builds a scrolling dialog that shows one connection entry read-only, and lets the user edit, add
 * or delete it or connect to it. The constructor lays out a header with a close button and a bar
 * with two action buttons. Below them, createBody and its row helpers build a column of label and
 * value rows. setData fills the rows from a ConnectionData, or blanks them for a new entry, and
 * assigns the data field that the button handlers use. The two bar buttons route through
 * leftButtonClicked and rightButtonClicked. Those read the bEditMode and bGateway flags that
 * switchToEditMode, switchToHost and switchToGateway set, copy field values back into data and
 * hand it to the main activity.
 */
package com.ge.ProficySCADA;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Views are built in code rather than from a layout resource, except the text fields and
 * checkboxes, which are inflated one per row.
 */
public class ConnectionDialog extends Dialog {
	/**
	 * Header and button bar get fixed ids so the button bar and body can be placed BELOW them in
	 * mainLayout. createLabel and createSpacerView reuse the same two ids inside each row, which
	 * works because a RelativeLayout resolves its rules only among its own children.
	 */
	static final int HEADER_ID = 1;
	static final int BUTTON_BAR_ID = 2;
	/**
	 * True while fields are editable; decides what both bar buttons do and which colours the type
	 * buttons get.
	 */
	boolean bEditMode = false;
	/**
	 * True when the gateway type is selected; chooses the default port, the visible rows and which
	 * connect call rightButtonClicked makes.
	 */
	boolean bGateway = false;
	ScrollView scrollView;
	/**
	 * Pixel sizes, placeholders until the constructor derives them from the screen density.
	 */
	int headerHeight = 1;
	int buttonBarHeight = 1;
	int itemHeight = 1;
	int buttonHeight = 1;
	int buttonWidth = 1;
	int spacerWidth = 1;
	RelativeLayout mainLayout;
	RelativeLayout header;
	TextView title;
	TextView closeButton;
	RelativeLayout buttonBar;
	TextView leftButton;
	TextView rightButton;

	LinearLayout body;
	RelativeLayout typeRow;
	TextView typeLabel;
	TextView hostButton;
	TextView gatewayButton;

	RelativeLayout connectionNameRow;
	TextView nameLabel;
	EditText name;

	RelativeLayout descriptionRow;
	TextView descriptionLabel;
	EditText description;

	RelativeLayout userRow;
	TextView userLabel;
	EditText user;

	RelativeLayout passwordRow;
	TextView passwordLabel;
	EditText password;

	RelativeLayout portRow;
	TextView portLabel;
	EditText port;

	RelativeLayout sslRow;
	TextView sslLabel;
	CheckBox ssl;

	RelativeLayout autoZoomRow;
	TextView autoZoomLabel;
	CheckBox autoZoom;

	RelativeLayout autoLaunchRow;
	TextView autoLaunchLabel;
	TextView autoLaunch;

	RelativeLayout commandlineRow;
	TextView commandlineLabel;
	TextView commandline;

	/**
	 * Entry shown or edited. For an existing entry this is the caller's own object, so
	 * rightButtonClicked writes field values straight into it; for a new entry setData creates a
	 * fresh one.
	 */
	ConnectionData data;

	public ConnectionDialog(Context context) {
		super(context);
		// Only the close button or the bar actions end the dialog; touching outside it does
		// nothing.
		this.setCanceledOnTouchOutside(false);
		DisplayMetrics metrics = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Sizes are fractions of an inch. At a ydpi of 320 the header and button bar are 128 px,
		// rows 96 px and buttons 80 px high. At an xdpi of 160, buttons and labels are 128 px wide
		// and the spacer is 32 px.
		headerHeight = (int) (metrics.ydpi * .4);
		buttonBarHeight = (int) (metrics.ydpi * .4);
		itemHeight = (int) (metrics.ydpi * .3);
		buttonHeight = (int) (metrics.ydpi * .25);
		buttonWidth = (int) (metrics.xdpi * .8);
		spacerWidth = (int) (metrics.xdpi * .2);

		// narrow screens get no gap between label and value
		if (metrics.widthPixels / metrics.xdpi < 3) {
			// The test divides int pixels by float dpi, so 480 px at 240 dpi gives 2.0 inches and
			// lands here. Keeping 1 px rather than 0 still leaves a spacer for the value views'
			// RIGHT_OF rules.
			spacerWidth = 1;
		}

		// The whole content scrolls so every row stays reachable on short screens; scrollbars stay
		// visible instead of fading.
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.setScrollbarFadingEnabled(false);

		// Must come before setContentView, since Android refuses window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(scrollView);

		mainLayout = new RelativeLayout(context);

		header = new RelativeLayout(context);
		header.setId(HEADER_ID);
		header.setBackgroundColor(Color.argb(255, 29, 80, 145));
		header.setPadding(0, 0, 10, 0);

		title = new TextView(context);
		title.setText(R.string.connection);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		header.addView(title, layoutParams);

		closeButton = new TextView(context);
		closeButton.setText("X");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

		// Closing is delegated to the main activity instead of calling dismiss() here.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoGlobalActivity.mainActivity.closeConnectionDialog();
			}
		});

		// Square close button one button-height on each side, pinned to the header's right edge
		// inside its 10 px right padding.
		layoutParams = new LayoutParams(buttonHeight, buttonHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		header.addView(closeButton, layoutParams);

		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mainLayout.addView(header, layoutParams);

		// ///////////////////////////buttons///////////////////////////////////////
		buttonBar = new RelativeLayout(context);
		buttonBar.setId(BUTTON_BAR_ID);
		buttonBar.setBackgroundColor(Color.argb(255, 150, 180, 210));
		buttonBar.setPadding(10, 0, 10, 0);

		leftButton = new TextView(context);
		leftButton.setText(R.string.edit);
		leftButton.setGravity(Gravity.CENTER);
		leftButton.setTextColor(Color.WHITE);
		leftButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

		// The left button's meaning depends on mode: Edit in view mode, Delete in edit mode,
		// hidden when adding; leftButtonClicked branches on bEditMode.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftButtonClicked();

			}
		});

		layoutParams = new LayoutParams(buttonWidth, buttonHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonBar.addView(leftButton, layoutParams);

		rightButton = new TextView(context);
		rightButton.setText(R.string.connect);
		rightButton.setGravity(Gravity.CENTER);
		rightButton.setTextColor(Color.WHITE);
		rightButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

		// The right button is Connect in view mode and Save in edit or add mode;
		// rightButtonClicked branches on bEditMode.
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightButtonClicked();
			}
		});

		layoutParams = new LayoutParams(buttonWidth, buttonHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonBar.addView(rightButton, layoutParams);

		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				buttonBarHeight);
		// Stacks the button bar under the header, which works only because header carries
		// HEADER_ID.
		layoutParams.addRule(RelativeLayout.BELOW, HEADER_ID);

		mainLayout.addView(buttonBar, layoutParams);

		// ///////////////////////body rows//////////////////////////////////
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, BUTTON_BAR_ID);

		// createBody must run before this addView, since it is what assigns body.
		createBody(context);
		mainLayout.addView(body, layoutParams);

		ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// WRAP_CONTENT height lets mainLayout grow taller than the window so the ScrollView can
		// scroll it.
		scrollView.addView(mainLayout, scrollParams);

		// Keeps the soft keyboard closed when the dialog appears, since fields start disabled in
		// view mode.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Loads an entry into the dialog. It first forces every control into read-only view mode, so
	 * earlier edits or an earlier add do not carry over. It then either blanks the form for a new
	 * entry (data.isAddButton) or copies the given entry's fields into the rows.
	 */
	public void setData(ConnectionData data) {
		bEditMode = false;
		hostButton.setEnabled(false);
		hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
		gatewayButton.setEnabled(false);
		gatewayButton.setBackgroundColor(Color.argb(255, 129, 180, 245));

		name.setEnabled(false);
		name.setTextColor(Color.GRAY);

		description.setEnabled(false);
		description.setTextColor(Color.GRAY);

		user.setEnabled(false);
		user.setTextColor(Color.GRAY);

		password.setEnabled(false);
		password.setTextColor(Color.GRAY);

		port.setEnabled(false);
		port.setTextColor(Color.GRAY);

		ssl.setEnabled(false);
		autoZoom.setEnabled(false);
		autoLaunch.setEnabled(false);
		autoLaunch.setTextColor(Color.GRAY);
		commandline.setEnabled(false);
		commandline.setTextColor(Color.GRAY);

		// Settings are read again on each call, so a change to the gateway permission takes effect
		// at the next setData.
		StartupSettings mSett = new StartupSettings();
		mSett.readSettings(GoGlobalActivity.mainActivity);
		
		// The type selector is hidden only when gateway connections are not allowed and the entry
		// is new or a host. Example: allowed false, isGateway true, isAddButton false keeps the
		// row visible, so an existing gateway entry still shows its type.
		if (!mSett.m_allowGatewayConnections &&
				(!data.isGateway || data.isAddButton)) {
			typeRow.setVisibility(View.GONE);
		}
		else {
			typeRow.setVisibility(View.VISIBLE);
		}

		if (data.isAddButton) {
			// Host is preselected while bEditMode is still false; switchToEditMode then recolours
			// the type buttons from bGateway.
			switchToHost();
			// A fresh ConnectionData is used, so the add-button entry passed in is never written
			// by a later save.
			this.data = new ConnectionData();
			switchToEditMode();

			title.setText(R.string.add_connection);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.save);

			// Clears text left by a previously shown entry. The blank port replaces the 491 that
			// switchToHost just wrote and leaves only the hint, so saving with no port falls back
			// to the default in rightButtonClicked.
			name.setText("");
			description.setText("");
			user.setText("");
			password.setText("");
			port.setText("");
			ssl.setChecked(false);
			autoLaunch.setText("");
			commandline.setText("");
			// On Chrome devices auto-zoom is forced off and its row removed; elsewhere a new entry
			// starts with it on.
			if (GoGlobalActivity.isChromeDevice()) {
				autoZoom.setChecked(false);
				autoZoom.setVisibility(View.GONE);
				autoZoomRow.setVisibility(View.GONE);
				autoZoomLabel.setVisibility(View.GONE);
			} else {
				autoZoom.setChecked(true);
			}
		} else {
			this.data = data;

			title.setText(R.string.connection);

			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(R.string.edit);

			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.connect);

			// The mode is set before the fields, so the stored port below replaces the default
			// port that switchToHost or switchToGateway writes.
			if (data.isGateway) {
				switchToGateway();
			} else {
				switchToHost();
			}

			// The address field holds data.url and the description field data.name;
			// rightButtonClicked copies them back the same way.
			name.setText(data.url);
			description.setText(data.name);
			user.setText(data.user);
			password.setText(data.password);
			port.setText(data.port);
			if (data.protocol.compareTo("https://") == 0) {
				ssl.setChecked(true);
			} else {
				ssl.setChecked(false);
			}
			autoLaunch.setText(data.application);
			commandline.setText(data.commandline);
			if (GoGlobalActivity.isChromeDevice()) {
				autoZoom.setChecked(false);
				autoZoom.setVisibility(View.GONE);
				autoZoomRow.setVisibility(View.GONE);
				autoZoomLabel.setVisibility(View.GONE);
			} else {
				autoZoom.setChecked(data.autoZoom);
			}
		}
	}

	/**
	 * Builds the body column with one fixed-height row per setting, in the order type, address,
	 * description, user, password, port, SSL, auto-zoom, application, command line. Each row holds
	 * a right-aligned label, a spacer and a value view.
	 */
	private void createBody(Context context) {
		// One params object is shared by every row: full width, itemHeight tall.
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, itemHeight);

		body = new LinearLayout(context);
		body.setBackgroundColor(Color.WHITE);
		body.setOrientation(LinearLayout.VERTICAL);

		typeRow = new RelativeLayout(context);

		typeLabel = createLabel(context.getResources().getString(R.string.type),
				typeRow);

		createSpacerView(typeRow, spacerWidth);

		createButtons(context.getResources().getString(R.string.gateway),
				context.getResources().getString(R.string.host), typeRow);

		// The type row is still built, so hostButton and gatewayButton exist for setData and the
		// switch methods. It joins the body only when the host_only string is not "true" in any
		// letter case.
		if (context.getString(R.string.host_only).compareToIgnoreCase("true") != 0) {
			body.addView(typeRow, layoutParams);
		}

		connectionNameRow = new RelativeLayout(context);

		nameLabel = createLabel(
				context.getResources().getString(R.string.address_upper),
				connectionNameRow);

		createSpacerView(connectionNameRow, spacerWidth);

		name = createEditView(
				context.getResources().getString(R.string.address_lower),
				connectionNameRow);
		// Turns off keyboard suggestions for the address; the other text fields below do the same.
		name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		body.addView(connectionNameRow, layoutParams);

		descriptionRow = new RelativeLayout(context);

		descriptionLabel = createLabel(context.getResources().getString(
				R.string.description), descriptionRow);

		createSpacerView(descriptionRow, spacerWidth);

		description = createEditView(
				context.getResources().getString(R.string.connection_lower),
				descriptionRow);
		description.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		body.addView(descriptionRow, layoutParams);

		userRow = new RelativeLayout(context);

		userLabel = createLabel(
				context.getResources().getString(R.string.username_upper),
				userRow);

		createSpacerView(userRow, spacerWidth);

		user = createEditView(
				context.getResources().getString(R.string.username_lower),
				userRow);
		user.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		body.addView(userRow, layoutParams);

		passwordRow = new RelativeLayout(context);

		passwordLabel = createLabel(
				context.getResources().getString(R.string.password_uppser),
				passwordRow);

		createSpacerView(passwordRow, spacerWidth);

		password = createEditView(
				context.getResources().getString(R.string.password_lower),
				passwordRow);
		// The password variation masks the text as it is typed.
		password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);

		body.addView(passwordRow, layoutParams);

		portRow = new RelativeLayout(context);

		portLabel = createLabel(
				context.getResources().getString(R.string.port_number), portRow);

		createSpacerView(portRow, spacerWidth);

		// 8080 is only an initial value; setData always runs switchToHost or switchToGateway,
		// which rewrite the port text and hint.
		port = createEditView("8080", portRow);
		port.setText("8080");
		port.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_NUMBER);

		body.addView(portRow, layoutParams);

		sslRow = new RelativeLayout(context);

		sslLabel = createLabel(context.getResources().getString(R.string.ssl),
				sslRow);

		createSpacerView(sslRow, spacerWidth);

		ssl = createCheckbox(sslRow);

		body.addView(sslRow, layoutParams);

		autoZoomRow = new RelativeLayout(context);

		autoZoomLabel = createLabel(context.getResources().getString(
				R.string.autozoom), autoZoomRow);

		createSpacerView(autoZoomRow, spacerWidth);

		autoZoom = createCheckbox(autoZoomRow);

		body.addView(autoZoomRow, layoutParams);

		autoLaunchRow = new RelativeLayout(context);

		autoLaunchLabel = createLabel(context.getResources().getString(
				R.string.application_upper), autoLaunchRow);

		createSpacerView(autoLaunchRow, spacerWidth);

		autoLaunch = createEditView(
				context.getResources().getString(R.string.application_lower),
				autoLaunchRow);
		autoLaunch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		body.addView(autoLaunchRow, layoutParams);

		commandlineRow = new RelativeLayout(context);

		commandlineLabel = createLabel(context.getResources().getString(
				R.string.commandline_upper), commandlineRow);

		createSpacerView(commandlineRow, spacerWidth);

		commandline = createEditView(
				context.getResources().getString(R.string.commandline_lower),
				commandlineRow);
		commandline.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		body.addView(commandlineRow, layoutParams);
	}

	/**
	 * Adds a label buttonWidth wide at the row's left edge, right-aligned so its text sits next to
	 * the value, and returns it.
	 */
	private TextView createLabel(String text, RelativeLayout row) {
		TextView view = new TextView(GoGlobalActivity.mainActivity);
		view.setText(text);
		view.setTextColor(Color.argb(255, 23, 63, 111));
		view.setBackgroundColor(Color.WHITE);
		view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		view.setPadding(0, 0, 10, 0);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		// This id is the target of createSpacerView's RIGHT_OF rule within the same row.
		view.setId(HEADER_ID);

		LayoutParams layoutParams = new LayoutParams(buttonWidth,
				LayoutParams.MATCH_PARENT);

		row.addView(view, layoutParams);

		return view;
	}

	/**
	 * Adds an invisible gap of the given width to the right of the row's label; the value view
	 * then anchors to it, so the width sets the distance between label and value.
	 */
	private void createSpacerView(RelativeLayout row, int width) {
		View view = new View(GoGlobalActivity.mainActivity);
		view.setBackgroundColor(Color.TRANSPARENT);
		// Value views use RIGHT_OF this id, so each row creates its spacer before its value.
		view.setId(BUTTON_BAR_ID);

		LayoutParams layoutParams = new LayoutParams(width,
				LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, HEADER_ID);
		row.addView(view, layoutParams);

	}

	/**
	 * Inflates a single-line text field from the ggedittext layout, starts it disabled, and places
	 * it right of the spacer; callers set its input type and text.
	 */
	private EditText createEditView(String hint, RelativeLayout row) {
		LayoutInflater inflater = (LayoutInflater) GoGlobalActivity.mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null root drops any layout params from the XML, so the params set below
		// are the only ones used.
		EditText view = (EditText) inflater.inflate(R.layout.ggedittext, null);
		view.setHint(hint);
		view.setEnabled(false);
		view.setHintTextColor(Color.argb(255, 180, 180, 180));
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		view.setSingleLine();
		view.setBackgroundColor(Color.WHITE);
		view.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);
		// Zeroes left, top and bottom padding but keeps the layout's right padding, so the text
		// starts right at the spacer edge.
		view.setPadding(0, 0, view.getPaddingRight(), 0);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BAR_ID);

		row.addView(view, layoutParams);

		return view;
	}

	/**
	 * Inflates a checkbox from the ggcheckbox layout, unchecked and disabled, square at 80% of the
	 * row height.
	 */
	private CheckBox createCheckbox(RelativeLayout row) {
		LayoutInflater inflater = (LayoutInflater) GoGlobalActivity.mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CheckBox view = (CheckBox) inflater.inflate(R.layout.ggcheckbox, null);
		view.setChecked(false);
		view.setEnabled(false);
		view.setTextColor(Color.BLACK);

		// With itemHeight 96 this is (int) 76.8, so 76 px on each side.
		LayoutParams layoutParams = new LayoutParams(
				(int) (itemHeight * .8), (int) (itemHeight * .8));
		layoutParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BAR_ID);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		row.addView(view, layoutParams);

		return view;
	}

	/**
	 * Each button is two thirds of buttonWidth wide, for example 128 * 2 / 3 = 85 px with integer
	 * division.
	 */
	private void createButtons(String gatewayLabel, String hostLabel,
			RelativeLayout row) {
		// gatewayButton comes first in the row, right of the spacer, and hostButton is placed to
		// its right.
		gatewayButton = new TextView(GoGlobalActivity.mainActivity);
		gatewayButton.setText(gatewayLabel);
		gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
		gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		// Id 3 is the target of hostButton's RIGHT_OF rule below, and it differs from the label
		// and spacer ids in this row.
		gatewayButton.setId(BUTTON_BAR_ID + 1);
		gatewayButton.setGravity(Gravity.CENTER);

		gatewayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToGateway();
			}
		});

		LayoutParams layoutParams = new LayoutParams(buttonWidth * 2 / 3,
				buttonHeight);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BAR_ID);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		row.addView(gatewayButton, layoutParams);

		hostButton = new TextView(GoGlobalActivity.mainActivity);
		hostButton.setText(hostLabel);
		hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
		hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
		hostButton.setTextColor(Color.WHITE);
		hostButton.setGravity(Gravity.CENTER);
		hostButton.setTextColor(Color.argb(255, 80, 80, 80));

		hostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToHost();

			}
		});

		layoutParams = new LayoutParams(buttonWidth * 2 / 3, buttonHeight);
		// Anchors to gatewayButton's id so the two type buttons sit side by side.
		layoutParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BAR_ID + 1);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		row.addView(hostButton, layoutParams);
	}

	/**
	 * Makes the form editable and turns the bar into Delete and Save. It colours the type buttons
	 * from bGateway, enables every field and links the text fields into a focus loop for keyboard
	 * navigation.
	 */
	private void switchToEditMode() {
		// Edit mode marks the selected type in dark blue, as switchToHost and switchToGateway do
		// when bEditMode is true; view mode uses a lighter blue.
		if (bGateway) {
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));
			gatewayButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			gatewayButton.setTextColor(Color.WHITE);
		} else {
			hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		}

		hostButton.setEnabled(true);

		gatewayButton.setEnabled(true);

		name.setEnabled(true);
		name.setTextColor(Color.BLACK);
		// Focus lands on the address field first.
		name.requestFocus();
		// Up/down and left/right focus cycle through name, description, user, password, port,
		// application and command line, then back to name; the two checkboxes are outside the
		// loop.
		name.setNextFocusDownId(description.getId());
		name.setNextFocusRightId(description.getId());
		name.setNextFocusUpId(commandline.getId());
		name.setNextFocusLeftId(commandline.getId());

		description.setEnabled(true);
		description.setTextColor(Color.BLACK);
		description.setNextFocusDownId(user.getId());
		description.setNextFocusRightId(user.getId());
		description.setNextFocusUpId(name.getId());
		description.setNextFocusLeftId(name.getId());

		user.setEnabled(true);
		user.setTextColor(Color.BLACK);
		user.setNextFocusDownId(password.getId());
		user.setNextFocusRightId(password.getId());
		user.setNextFocusUpId(description.getId());
		user.setNextFocusLeftId(description.getId());

		password.setEnabled(true);
		password.setTextColor(Color.BLACK);
		password.setNextFocusDownId(port.getId());
		password.setNextFocusRightId(port.getId());
		password.setNextFocusUpId(user.getId());
		password.setNextFocusLeftId(user.getId());

		port.setEnabled(true);
		port.setTextColor(Color.BLACK);
		port.setNextFocusDownId(autoLaunch.getId());
		port.setNextFocusRightId(autoLaunch.getId());
		port.setNextFocusUpId(password.getId());
		port.setNextFocusLeftId(password.getId());

		ssl.setEnabled(true);
		// Chrome devices never get an editable auto-zoom; its row stays hidden.
		if (GoGlobalActivity.isChromeDevice()) {
			autoZoom.setEnabled(false);
			autoZoom.setVisibility(View.GONE);
			autoZoomRow.setVisibility(View.GONE);
			autoZoomLabel.setVisibility(View.GONE);
		} else {
			autoZoom.setEnabled(true);
		}
		autoLaunch.setEnabled(true);
		autoLaunch.setTextColor(Color.BLACK);
		autoLaunch.setNextFocusDownId(commandline.getId());
		autoLaunch.setNextFocusRightId(commandline.getId());
		autoLaunch.setNextFocusUpId(port.getId());
		autoLaunch.setNextFocusLeftId(port.getId());

		commandline.setEnabled(true);
		commandline.setTextColor(Color.BLACK);
		commandline.setNextFocusDownId(name.getId());
		commandline.setNextFocusRightId(name.getId());
		commandline.setNextFocusUpId(autoLaunch.getId());
		commandline.setNextFocusLeftId(autoLaunch.getId());

		title.setText(R.string.connection);

		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(R.string.delete);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.save);

		// Set last, once every control is ready, because the bar button handlers branch on this
		// flag.
		bEditMode = true;

	}

	/**
	 * In view mode the left button enters edit mode. In edit mode it asks for confirmation, and
	 * Delete passes data to the main activity's deleteData; Cancel only closes the alert.
	 */
	private void leftButtonClicked() {
		if (bEditMode == false) {
			switchToEditMode();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					GoGlobalActivity.mainActivity);
			builder.create();

			builder.setPositiveButton(GoGlobalActivity.mainActivity
					.getResources().getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The data object is handed over as it is; values typed since entering
							// edit mode are not copied into it first.
							GoGlobalActivity.mainActivity.deleteData(data);
						}
					});

			builder.setNegativeButton(GoGlobalActivity.mainActivity
					.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			builder.setMessage(GoGlobalActivity.mainActivity.getResources()
					.getString(R.string.delete_connection_msg));
			builder.setTitle(GoGlobalActivity.mainActivity.getResources()
					.getString(R.string.delete_connection));
			builder.show();
		}
	}

	/**
	 * Copies every field into data, then either connects (view mode) or validates and saves (edit
	 * mode, which includes a new entry).
	 */
	private void rightButtonClicked() {
		// In view mode the SSL box is disabled, so it is resynced from the stored protocol before
		// the protocol is derived from it below.
		if (bEditMode == false) {
			if (data.protocol.compareTo("https://") == 0) {
				ssl.setChecked(true);
			} else {
				ssl.setChecked(false);
			}
		}
		// Fields are written back in both modes; in view mode they are disabled, so this writes
		// back what setData loaded.
		data.url = name.getEditableText().toString();
		data.name = description.getEditableText().toString();
		data.user = user.getEditableText().toString();
		data.password = password.getEditableText().toString();
		data.port = port.getEditableText().toString();
		// A blank port becomes the mode's default: a gateway entry saved with no port gets "8080",
		// a host entry "491".
		if (data.port.length() == 0) {
			if (bGateway) {
				data.port = new String("8080");
			} else {
				data.port = new String("491");
			}

		}
		// Chrome devices always store auto-zoom off, matching the hidden row.
		if (GoGlobalActivity.isChromeDevice()) {
			data.autoZoom = false;
		} else {
			data.autoZoom = autoZoom.isChecked();
		}
		data.application = autoLaunch.getEditableText().toString();
		data.commandline = commandline.getEditableText().toString();
		data.isGateway = bGateway;

		// The protocol comes only from the checkbox. For host entries the SSL row is hidden, but
		// the box keeps whatever state setData or the resync above gave it.
		if (ssl.isChecked()) {
			data.protocol = new String("https://");
		} else {
			data.protocol = new String("http://");
		}

		// Connecting: the keyboard is hidden first, then the path is chosen by type.
		if (bEditMode == false) {
			InputMethodManager imm = (InputMethodManager) GoGlobalActivity.mainActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

			// A gateway entry with no stored user name opens TempCredentialsDialog with data
			// instead of connecting directly; otherwise the entry goes straight to
			// connect2Gateway.
			if (data.isGateway) {
				if (data.user.length() == 0) {
					TempCredentialsDialog dialog = new TempCredentialsDialog(
							GoGlobalActivity.mainActivity);
					dialog.initialize();
					dialog.setData(data);
					dialog.show();
				} else {
					GoGlobalActivity.mainActivity.connect2Gateway(data);
				}
			} else {
				GoGlobalActivity.mainActivity.connect2Host(data);
			}
		} else {
			// Trims the address before checking it, so an address of only spaces counts as
			// missing. Example: "  " trims to "" and shows the data-missing alert.
			if (data.url != null && data.url.length() > 0) {
				data.url = data.url.trim();
			}

			if (data.url == null || data.url.length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GoGlobalActivity.mainActivity);
				builder.create();

				builder.setPositiveButton(GoGlobalActivity.mainActivity
						.getResources().getString(R.string.dismiss),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

				builder.setMessage(GoGlobalActivity.mainActivity
						.getResources().getString(
								R.string.connection_missing_msg));
				builder.setTitle(GoGlobalActivity.mainActivity.getResources()
						.getString(R.string.data_missing));
				builder.show();
			} else {
				// An empty description defaults to a copy of the address, so a saved entry has a
				// display name.
				if (data.name == null || data.name.length() == 0) {
					data.name = new String(data.url);
				}
				// Saving happens only here, after the trimmed address has been checked as
				// non-empty.
				GoGlobalActivity.mainActivity.saveData(data);
			}
		}
	}

	/**
	 * Selects host mode. It sets the port to 491, hides SSL, shows the application and
	 * command-line rows and, except on Chrome devices, the auto-zoom row. The colours depend on
	 * bEditMode, so callers set the mode first.
	 */
	private void switchToHost() {
		// Sets the flag first, so a later save or connect takes the host path and the 491 port
		// default.
		bGateway = false;

		if (bEditMode) {
			hostButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		} else {
			hostButton.setBackgroundColor(Color.argb(255, 129, 180, 245));
			hostButton.setTextColor(Color.WHITE);
			gatewayButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			gatewayButton.setTextColor(Color.argb(255, 80, 80, 80));
		}

		// Overwrites whatever port was typed, so toggling the type in edit mode resets the port to
		// this default.
		port.setText("491");
		port.setHint("491");
		sslRow.setVisibility(View.GONE);
		if (GoGlobalActivity.isChromeDevice()) {
			autoZoom.setVisibility(View.GONE);
			autoZoomRow.setVisibility(View.GONE);
			autoZoomLabel.setVisibility(View.GONE);
			autoLaunchRow.setVisibility(View.VISIBLE);
			commandlineRow.setVisibility(View.VISIBLE);
		} else {
			autoZoomRow.setVisibility(View.VISIBLE);
			autoLaunchRow.setVisibility(View.VISIBLE);
			commandlineRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Selects gateway mode. It sets bGateway and colours the gateway button as selected (dark in
	 * edit mode, light in view mode). It also sets port 8080, shows the SSL row and hides the
	 * auto-zoom, application and command-line rows.
	 */
	private void switchToGateway() {
		bGateway = true;

		if (bEditMode) {
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));
			gatewayButton.setBackgroundColor(Color.argb(255, 29, 80, 145));
			gatewayButton.setTextColor(Color.WHITE);
		} else {
			hostButton.setBackgroundColor(Color.argb(255, 180, 180, 180));
			hostButton.setTextColor(Color.argb(255, 80, 80, 80));
			gatewayButton.setBackgroundColor(Color.argb(255, 129, 180, 245));
			gatewayButton.setTextColor(Color.WHITE);
		}

		// As in switchToHost, the typed port is replaced, so setData fills the port only after
		// calling this.
		port.setText("8080");
		port.setHint("8080");
		sslRow.setVisibility(View.VISIBLE);
		autoZoomRow.setVisibility(View.GONE);
		autoLaunchRow.setVisibility(View.GONE);
		commandlineRow.setVisibility(View.GONE);
	}

}
