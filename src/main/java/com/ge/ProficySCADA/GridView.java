/*
 * Arranges child views in a centered, scrollable grid whose column count follows the view width.
 * Items go into both the items list and an inner container, which sits inside a ScrollView.
 * layoutItems works out each item's cell and animates the item there. It runs on every onLayout
 * and after each add or remove. When bIsConnections is set, children are treated as ConnectionItem
 * views, so removeItem and updateItem can find them by their data id.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class GridView extends ViewGroup {
	private int itemWidth_ = 1;
	private int itemHeight_ = 1;
	private int itemSpacing_ = 1;
	ScrollView scrollView_;
	/**
	 * removeItem and updateItem cast children to ConnectionItem and search them only while this is
	 * true; otherwise both do nothing.
	 */
	boolean bIsConnections = true;
	
	private class ScrollContainer extends ViewGroup {
		public ScrollContainer(Context context) {
			super(context);
		}
		

		/**
		 * Left empty, so the container's own layout pass does not move its children; layoutItems
		 * places them.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}
		
	}
	
	ScrollContainer container;
	List<ViewGroup> items = new ArrayList<ViewGroup>();

	public GridView(Context context) {
		super(context);
		
		scrollView_ = new ScrollView(context);
		
		container = new ScrollContainer(context);
		scrollView_.addView(container);
		
		addView(scrollView_);
		
		DisplayMetrics dm = new DisplayMetrics();
		GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The spacing between cells and around the grid is a quarter inch, taken from the vertical
		// dpi.
		itemSpacing_ = (int)(0.25 * dm.ydpi);
	}	
	
	public void setItemSize(int width, int height) {
		itemHeight_ = height;
		itemWidth_ = width;
	}
	
	public void setIsConnections(boolean is) {
		bIsConnections = is;
	}
	
	public void addItem(ViewGroup image) {
		// Both lists insert at index 0, so the newest item comes first and each list index matches
		// the container child index that removeItem relies on.
		items.add(0, image);
		container.addView(image, 0);
		layoutItems(getWidth(), getHeight());
	}

	public void removeItem(ConnectionData data) { 
		for (int i = 0; i < container.getChildCount(); i++){
			if(bIsConnections) {
				ConnectionItem conn = (ConnectionItem)container.getChildAt(i);
				if(conn.data.id == data.id) {
					items.remove(i);
					container.removeView(conn);
					layoutItems(getWidth(), getHeight());
					break;
				}
			}
		}
	}
	
	public void removeAllItems()
	{
		items.clear();
		container.removeAllViews();
	}
	
	public void updateItem(ConnectionData data) { 
		for (int i = 0; i < container.getChildCount(); i++){
			if(bIsConnections) {
				ConnectionItem conn = (ConnectionItem)container.getChildAt(i);
				if(conn.data.id == data.id) {
					conn.setData(data);
					break;
				}
			}	
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		scrollView_.layout(0, 0, r - l, b - t);
		layoutItems(r - l, b - t);
	}
	
	private void layoutItems(int w, int h)
	{
		// Example with w 1100, item width 200 and spacing 40: cols = 1060 / 240 = 4 and usedSpace
		// = 4*240 + 40 = 1000. The 100 left over gives a 50 pixel margin on each side, so column c
		// starts at x = 240c + 90.
		int cols = (w - itemSpacing_) / (itemWidth_ + itemSpacing_);
		int usedSpace = cols * (itemWidth_ + itemSpacing_) + itemSpacing_;
		int gridLeftMargin = (w - usedSpace) / 2;
		
		int col = 0;
		int row = 0;
		
		for(int i = 0; i < items.size(); i++)
		{
			final ViewGroup item = items.get(i);
			
			final int x = (itemWidth_ + itemSpacing_) * col + gridLeftMargin + itemSpacing_;
			final int y = (itemHeight_ + itemSpacing_) * row + itemSpacing_;
			
			// Each item slides from its current position to its cell over 200 ms; it is laid out
			// at the new cell only when the animation ends.
			TranslateAnimation anim = new TranslateAnimation(0, 
					x - item.getLeft(), 0, 
					y - item.getTop()); 
			anim.setDuration(200); 
			anim.setRepeatCount(0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					item.setAnimation(null);
					item.layout(x, y, x + itemWidth_, y + itemHeight_);
				}
				@Override
				public void onAnimationRepeat(Animation a) { }
				@Override
				public void onAnimationStart(Animation a) { }
			} );
			item.setAnimation(anim);
			item.startAnimation(anim);
			
			col++;
			
			if (col == cols)
			{
				col = 0;
				row++;
			}
		}
		
		// one extra row is always reserved below the last started row
		int containerHeight = (row + 1) * (itemHeight_ + itemSpacing_) + itemSpacing_;
		
		if (containerHeight < h)
			containerHeight = h;
		
		// The container is at least as tall as the view, so the ScrollView scrolls only when the
		// rows are taller than the view.
		container.layout(0, 0, w, containerHeight);
	}
}
