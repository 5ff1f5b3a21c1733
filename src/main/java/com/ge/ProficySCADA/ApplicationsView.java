/*
 * Presents a gateway's published applications in the inherited grid and sends every user action to
 * the GatewayConnection in delegate. Tapping an application calls launchGatewayItem, and the
 * log-out dialog calls logout with true or false. Passing false to the base constructor leaves out
 * the help and settings buttons, so this class adds its own two footer buttons. The activity's
 * single TaskView is moved in by restoreTaskView and out by removeTaskView. toggleTaskView flips
 * its visibility, and onLayout places it only while this view is its parent.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The gateway's screen: its published applications in a grid under the gateway's name, with a
 * log-out button and a tasks button in the footer. While it shows, it holds the activity's
 * shared TaskView.
 */
public class ApplicationsView extends ConnectionsView implements TaskView.TaskViewDelegate
{
	/**
	 * Must be set before any application, log-out choice or launch is pressed, because the click
	 * handlers call it directly.
	 */
	public GatewayConnection delegate;
	/**
	 * Not cancelable, so back or a touch outside cannot dismiss it; only hideProgressDlg closes
	 * it.
	 */
	ProgressDialog m_ProgressDlg;
	/**
	 * Tracks the TaskView's visibility; restoreTaskView resets it to false, so the first toggle
	 * shows the panel.
	 */
	boolean m_TaskViewShowing = false;

	public ApplicationsView(Context context)
	{
		// false marks this as not the connections screen: the grid is told so, and the help and
		// settings buttons, which only the one-argument constructor adds, are not created.
		super(context, false);

		m_ProgressDlg = new ProgressDialog(context);
		m_ProgressDlg.setTitle(context.getResources().getString(R.string.app_name));
		m_ProgressDlg.setCancelable(false);

		addFooterButton(R.drawable.logoff, RelativeLayout.ALIGN_PARENT_LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				leftFooterButtonPressed();
			}
		});

		addFooterButton(R.drawable.active_tasks, RelativeLayout.ALIGN_PARENT_RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleTaskView();
			}
		});
	}

	public void setTitle(String title)
	{
		header.setTitle(title);
	}

	public void showProgressDlg()
	{
		m_ProgressDlg.show();
	}

	public void setProgressDlgText(String text)
	{
		m_ProgressDlg.setMessage(text);
	}

	public void hideProgressDlg()
	{
		m_ProgressDlg.dismiss();
	}

	public void addApplication(final GatewayConnection.PortalItem portalItem)
	{
		ConnectionItem item = new ConnectionItem(getContext());
		// A portal item without an icon gets the placeholder drawable.
		if (portalItem.icon != null)
			item.icon.setImageBitmap(portalItem.icon);
		else
			item.icon.setImageResource(R.drawable.server_placeholder);
		item.label.setText(portalItem.name);
		// Replaces the listener that ConnectionItem sets in its constructor, which would open the
		// connection dialog, with one that launches this portal item through the gateway.
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				delegate.launchGatewayItem(portalItem);
			}
		});
		grid.addItem(item);
	}

	/**
	 * Log out asks whether to close the user's sessions or keep them for the next login.
	 */
	public void leftFooterButtonPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
		// Positive closes the user's sessions with logout(true) and neutral keeps them with
		// logout(false); the negative button has no listener, so it only dismisses.
		builder.setPositiveButton(R.string.logout_close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				delegate.logout(true);
			}
		});
		builder.setNeutralButton(R.string.logout_suspend, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				delegate.logout(false);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.logout_title);
		builder.setMessage(R.string.logout_msg);
		builder.show();
	}

	public void restoreTaskView()
	{
		// There is one TaskView, owned by the activity, and it may still be attached to another
		// screen; it is detached first because a view can have only one parent and addView would
		// throw otherwise.
		TaskView taskView = GoGlobalActivity.mainActivity.m_TaskView;
		taskView.delegate = this;
		if (taskView.getParent() != null)
			((ViewGroup) taskView.getParent()).removeView(taskView);
		// Starts hidden, so the flag and the visibility agree.
		taskView.setVisibility(View.INVISIBLE);
		m_TaskViewShowing = false;
		addView(taskView);
	}

	public void removeTaskView()
	{
		// Clearing the delegate stops the shared TaskView from calling back into a screen that no
		// longer holds it.
		GoGlobalActivity.mainActivity.m_TaskView.delegate = null;
		removeView(GoGlobalActivity.mainActivity.m_TaskView);
	}

	public void toggleTaskView()
	{
		m_TaskViewShowing = !m_TaskViewShowing;
		GoGlobalActivity.mainActivity.m_TaskView.setVisibility(m_TaskViewShowing ? View.VISIBLE : View.INVISIBLE);
		// Triggers onLayout so the panel is measured and placed again.
		requestLayout();
	}

	/**
	 * The task panel is two inches wide at most and rests on the footer, as tall as its tasks.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		TaskView taskView = GoGlobalActivity.mainActivity.m_TaskView;
		if (taskView.getParent() == this)
		{
			// Takes the view's width or two inches at the horizontal density, whichever is less:
			// 400 px wide at 160 xdpi gives min(400, 320) = 320.
			int width = Math.min(r - l, (int) (2.0f * getResources().getDisplayMetrics().xdpi));
			// bottom is the footer's top edge in local coordinates, and height is the tasks'
			// height capped at the space between header and footer: with h = 1000 and barHeight =
			// 64, bottom = 936 and the cap is 872.
			int bottom = b - t - barHeight;
			int height = Math.min(taskView.getTasksHeight(), bottom - barHeight);
			taskView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Right-aligned: the panel's right edge meets the view's right edge and its bottom
			// meets the footer.
			taskView.layout(r - l - width, bottom - height, r - l, bottom);
		}
	}
}
