/*
 * Draws a transparent header whose only content is a title panel: an icon on the left and a text
 * label to its right, both vertically centered. onLayout measures that panel within the room left
 * after two button widths and the vertical padding, then centers it horizontally.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderView extends ViewGroup {
	int m_ButtonWidth = 1;
	int PADDING = 8;
	TextView title_text_view_ ;
	ImageView title_icon_view_;
	RelativeLayout title_panel_;
	RelativeLayout title_container_;
	
	public HeaderView(Context context) {
		super(context);
		setBackgroundColor( Color.TRANSPARENT );
		DisplayMetrics dm = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		title_panel_ = new RelativeLayout(context);
		title_container_ = new RelativeLayout(context);
		
		title_icon_view_ = new ImageView(context);
		title_icon_view_.setImageResource(R.drawable.server);
		title_icon_view_.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		title_text_view_ = new TextView(context);
		title_text_view_.setText(R.string.title);
		title_text_view_.setPadding(10, 0, 0, 0);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// This id is the anchor that the RIGHT_OF rule for the text label refers to.
		title_icon_view_.setId(1);
		
		title_panel_.addView(title_icon_view_, params);
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		
		title_panel_.addView(title_text_view_, params);
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);

		title_container_.addView(title_panel_, params);
		
		addView(title_container_);
	}
	

	public void setTitle(String title)
	{
		title_text_view_.setText(title);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Layout of child components for the title.
		int title_width = ((r-l) - (m_ButtonWidth * 2 + 10 ));
		int title_height = ((b-t) - (PADDING * 2));
		// The room for the title is the width minus two button widths and 10 pixels, and the
		// height minus PADDING above and below. The panel may be narrower than that room but must
		// take the full height.
		title_container_.measure(MeasureSpec.makeMeasureSpec(title_width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(title_height, MeasureSpec.EXACTLY));
		title_width = MeasureSpec.getSize(title_container_.getMeasuredWidth());
		// Centers the measured width: in a 480 pixel header with a 200 pixel title, left = (480 -
		// 200) / 2 = 140 and right = 340, with top and bottom inset by PADDING.
		title_container_.layout(((r - l) - title_width) / 2, PADDING, (((r - l) - title_width) / 2) + title_width, (b-t) - PADDING);	
	}
}
