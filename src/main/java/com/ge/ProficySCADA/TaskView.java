/*
 * A panel of task rows inside a ScrollView. Rows are stacked from the bottom upward in the order
 * they were added, and the row at activeWindowIndex gets a dark tint. TaskView places every row
 * itself in layoutItems, because its inner container does no layout of its own. Adding or removing
 * a row calls layoutItems again. TaskBackground is a half-transparent view that is built here but
 * not added; the caller places it and gives it a HostConnecter so a tap toggles the task view.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class TaskView extends ViewGroup
{
   List<TaskItemView> items;
   ScrollView         scrollView;
   /**
    * Starts at 1 and is reset in the constructor to a height based on the screen's dpi.
    */
   int                itemHeight = 1;
   ScrollContainer container;
   /**
    * Index into items; -1 means no row is tinted.
    */
   int activeWindowIndex = -1;
   TaskBackground     backgroundView;

   public TaskViewDelegate delegate = null;

   public class TaskBackground extends View
   {
      HostConnecter   hostConnecter = null;

      public void setHostConnecter( HostConnecter hc )
      {
         hostConnecter = hc;
      }

      public TaskBackground(Context context)
      {
         super(context);
         setBackgroundColor(Color.argb(128, 0, 0, 0));

         setOnClickListener( new OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if( hostConnecter != null ) hostConnecter.toggleTaskView();
            }
         });
      }

   }

   /**
    * Its onLayout is left empty on purpose. layoutItems sets the container and row bounds
    * directly, so a normal layout pass here would move the rows.
    */
   private class ScrollContainer extends ViewGroup
   {
      public ScrollContainer(Context context)
      {
         super(context);
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b)
      {
         // do nothing
      }
   }

   public TaskView(Context context)
   {
      super(context);
      DisplayMetrics metrics = new DisplayMetrics();
      GoGlobalActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Each row is 0.3 inch tall; for example, a ydpi of 320 gives 96 px.
      itemHeight = (int)(metrics.ydpi * 0.3);
      items = new ArrayList<TaskItemView>();
      scrollView = new ScrollView(context);
      scrollView.setBackgroundColor(Color.argb(255, 150, 180, 210));
      container = new ScrollContainer(context);
      scrollView.addView(container);
      addView(scrollView);
      backgroundView = new TaskBackground(context);
   }

   public void clearActiveWindow()
   {
      activeWindowIndex = -1;
   }

   public TaskBackground getBackgroundView()
   {
      return backgroundView;
   }

   /**
    * A row matches only when it belongs to the current host as well, because window and session
    * ids may repeat across hosts. Returns null if no row matches.
    */
   public TaskItemView findTaskItem( int id, int sid )
   {
      TaskItemView tiv;

      for (int i = 0; i < items.size(); ++i)
      {
         tiv = items.get(i);

         if( tiv.windowId == id && tiv.sessionId == sid &&
             tiv.hostId.compareTo( GoGlobalActivity.mainActivity.currentHostId ) == 0 )
         {
            return tiv;
         }
      }

      return null;
   }

   public void addTaskItem(TaskItemView item)
   {
      items.add(item);
      container.addView(item);

      // The check is for exactly nine, so only the ninth row added shows its marker; removing rows
      // does not hide it again.
      if( items.size() == 9 ) item.item.setVisibility( VISIBLE );
      layoutItems(getWidth(), getHeight());
   }

   public void removeTaskItem(TaskItemView item)
   {
      items.remove(item);
      container.removeView(item);
      layoutItems(getWidth(), getHeight());
   }
   
   public void clearTaskView()
   {
      // Does not lay out again and does not reset activeWindowIndex.
      items.clear();
      container.removeAllViews();
   }

   public int getTasksHeight()
   {
      return items.size() * itemHeight;
   }

   /**
    * If nothing matches, the previous index stays. The new tint appears only on the next
    * layoutItems call.
    */
   public void activateWithWindowId( int id, int sid )
   {
      TaskItemView tiv;

      for (int i = 0; i < items.size(); ++i)
      {
         tiv = items.get(i);

         if( tiv.windowId == id && tiv.sessionId == sid &&
             tiv.hostId.compareTo( GoGlobalActivity.mainActivity.currentHostId ) == 0 )
         {
            activeWindowIndex = i;
            return;
         }
      }
   }

   void layoutItems( int width, int cheight )
   {
      // The container is at least as tall as the view. For example, with 3 rows of 96 px and a
      // height of 600, the first row sits at 504 to 600, the second at 408 to 504, and the third
      // at 312 to 408.
      int   h = items.size() * itemHeight;

      if( h < cheight ) h = cheight;
      container.layout(0, 0, width, h);
      h -= itemHeight;

      for (int i = 0; i < items.size(); ++i)
      {
         TaskItemView tiv = items.get(i);

         tiv.layout(0, h, width, h + itemHeight);
         if( activeWindowIndex == i )
         {
            tiv.setBackgroundColor(Color.argb(75, 0, 0, 0));
         }
         else
         {
            tiv.setBackgroundColor(Color.WHITE);
         }
         h -= itemHeight;
      }

      // Scrolls to the bottom, where the first-added rows are placed.
      scrollView.fullScroll(ScrollView.FOCUS_DOWN);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      // The scroll view fills the whole panel, and the rows are then placed within the panel's
      // size.
      scrollView.layout(0, 0, r - l, b - t);
      layoutItems(r - l, b - t);
   }

   /**
    * TaskItemView calls toggleTaskView before it activates or closes a window.
    */
   public interface TaskViewDelegate
   {
      void toggleTaskView();
      void removeTaskView();
   }
}
