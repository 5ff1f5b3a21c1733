package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

/**
 * One cell of a GridView: an icon above a name. GridView places the item without measuring it,
 * so the item measures and places its own children, as TaskItemView does.
 */
public class ConnectionItem extends ViewGroup
{
	ImageView icon;
	TextView label;
	/**
	 * Stays null until setData runs. A click passes it to showConnectionDialog as it is.
	 */
	public ConnectionData data = null;

	public ConnectionItem(Context context)
	{
		super(context);

		icon = new ImageView(context);
		icon.setScaleType(ScaleType.FIT_CENTER);

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);
		label.setSingleLine();

		addView(icon);
		addView(label);

		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoGlobalActivity.mainActivity.showConnectionDialog(data);
			}
		});
	}

	public void setData(ConnectionData data)
	{
		this.data = data;
		if (data.isAddButton)
		{
			icon.setImageResource(R.drawable.add_server_button);
			label.setText(R.string.add_connection);
		}
		else
		{
			icon.setImageResource(R.drawable.server);
			label.setText(data.name);
		}
	}

	/**
	 * The icon takes the top 70% of the cell, centred; the name fills the rest.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		int h = b - t;
		// The icon side is the smaller of the width and 70% of the height: a 200×150 cell gives
		// 105, and a 100×200 cell gives 100.
		int icsize = Math.min(w, h * 7 / 10);
		icon.measure(MeasureSpec.makeMeasureSpec(icsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(icsize, MeasureSpec.EXACTLY));
		// (w - icsize) / 2 centres the icon across the cell.
		icon.layout((w - icsize) / 2, 0, (w - icsize) / 2 + icsize, icsize);
		// The label gets the rest of the height, at least 30% of the cell.
		label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - icsize, MeasureSpec.EXACTLY));
		label.layout(0, icsize, w, h);
	}
}
