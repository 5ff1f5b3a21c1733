/*
 * Stacks a header bar, a GridView and a footer bar vertically, sizing the bars from the screen's
 * density, and keeps connections in step with the grid's items. The public constructor builds the
 * connections screen with help and settings buttons. Subclasses call the protected constructor and
 * add their own footer buttons through addFooterButton. addConnection, removeConnection and
 * removeAllConnections change both the list and the grid, while updateConnection only refreshes
 * the grid.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The connections screen: a HeaderView, a GridView of ConnectionItems and a footer with the help
 * and settings buttons. connections holds the entries in the grid, add entry included.
 */
public class ConnectionsView extends ViewGroup
{
	HeaderView header;
	GridView grid;
	RelativeLayout footer;
	/**
	 * Starts at 1 and is replaced in the protected constructor by 0.4 and 0.3 inch in pixels: at
	 * 320 ydpi, barHeight becomes 128 and buttonSize 96.
	 */
	int barHeight = 1;
	int buttonSize = 1;
	public List<ConnectionData> connections = new ArrayList<ConnectionData>();

	public ConnectionsView(Context context)
	{
		// Runs the protected constructor first, so footer exists before the buttons are added to
		// it.
		this(context, true);

		final TextView helpButton = new TextView(context);
		helpButton.setText(R.string.help);
		helpButton.setTextColor(Color.WHITE);
		helpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		helpButton.setGravity(Gravity.CENTER);
		helpButton.setBackgroundColor(Color.argb(255, 23, 63, 111));
		addFooterButton(helpButton, RelativeLayout.ALIGN_PARENT_LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Creates a new InfoPanel on each tap and anchors it to the help button.
				InfoPanel infoPanel = new InfoPanel(GoGlobalActivity.mainActivity);
				infoPanel.initialize();
				infoPanel.show(helpButton);
			}
		});

		addFooterButton(R.drawable.settings, RelativeLayout.ALIGN_PARENT_RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoGlobalActivity.mainActivity.showSettings();
			}
		});
	}

	/**
	 * Builds the header, the grid and an empty footer; bars are 0.4 inch and buttons 0.3 inch high.
	 */
	protected ConnectionsView(Context context, boolean isConnections)
	{
		super(context);
		setBackgroundColor(Color.argb(255, 150, 180, 210));
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the main activity's display metrics, so that activity must already exist when any
		// screen is built.
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		barHeight = (int) (dm.ydpi * 0.4);
		buttonSize = (int) (dm.ydpi * 0.3);

		header = new HeaderView(context);
		header.setBackgroundColor(Color.argb(255, 29, 80, 145));
		addView(header);

		grid = new GridView(context);
		grid.setIsConnections(isConnections);
		// Each grid item is sized at one inch along each axis, in pixels.
		grid.setItemSize((int) dm.xdpi, (int) dm.ydpi);
		addView(grid);

		footer = new RelativeLayout(context);
		footer.setBackgroundColor(Color.argb(255, 29, 80, 145));
		footer.setPadding(10, 0, 10, 0);
		addView(footer);
	}

	protected void addFooterButton(int image, int rule, View.OnClickListener listener)
	{
		ImageView button = new ImageView(getContext());
		button.setImageResource(image);
		addFooterButton(button, rule, listener);
	}

	protected void addFooterButton(View button, int rule, View.OnClickListener listener)
	{
		button.setOnClickListener(listener);
		// Every footer button gets a box twice as wide as it is high, for example 192 by 96 px at
		// buttonSize 96, and sits vertically centred at the given side.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize * 2, buttonSize);
		params.addRule(rule);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		footer.addView(button, params);
	}

	public void addConnection(ConnectionData data)
	{
		ConnectionItem item = new ConnectionItem(getContext());
		item.setData(data);
		connections.add(data);
		grid.addItem(item);
	}

	public void updateConnection(ConnectionData data)
	{
		// Leaves connections unchanged; only the grid's item for this entry is refreshed.
		grid.updateItem(data);
	}

	public void removeConnection(ConnectionData data)
	{
		// List.remove compares with equals, which ConnectionData does not override, so the same
		// object that was added must be passed.
		connections.remove(data);
		grid.removeItem(data);
	}

	public void removeAllConnections()
	{
		connections.clear();
		grid.removeAllItems();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The header takes the top barHeight pixels, the footer the bottom barHeight, and the grid
		// everything in between: with h = 1000 and barHeight = 128, the grid is 744 px tall, from
		// y 128 to 872. Each child is measured exactly before it is placed.
		int w = r - l;
		int h = b - t;
		header.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
		header.layout(0, 0, w, barHeight);
		grid.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - 2 * barHeight, MeasureSpec.EXACTLY));
		grid.layout(0, barHeight, w, h - barHeight);
		footer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
		footer.layout(0, h - barHeight, w, h);
	}
}
