/*
 * A single row in the task list, showing an icon and a label. Tapping the row switches to its
 * window. A quick swipe right asks whether to close that window. Each row captures the current
 * host and gateway session from the main activity when it is created; the caller sets windowId and
 * sessionId afterwards. A hidden marker view draws short gray strokes in the row's top-right
 * corner, and TaskView shows it on one row. A caller gets a bitmap from getBitmap, draws into it,
 * then calls displayBitmap to put it in the icon.
 */
package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class TaskItemView extends ViewGroup
{
   ImageView   icon;
   TextView    label;
   public int  windowId = 0;
   public int  sessionId = 0;
   public String  hostId = "0";
   public String  gatewaySessionId = "0";
   private Bitmap bitmap = null;
   public extraItem item = null;

   private GestureDetector gestureDetector;
   
   /**
    * drawLines reads this array four values at a time as x0, y0, x1, y1. Every segment is
    * horizontal at y 2, 4 or 6, with x between 5 and 32, so it fits the 35 by 7 box that onLayout
    * gives the marker.
    */
   private static final float[] pts =
   {
         5,  2,  6,  2,  7,  2,  9, 2, 10, 2, 12, 2,
        13,  2, 15,  2, 18,  2,  20,2, 23, 2, 25, 2,
        26,  2, 28,  2, 29,  2,  30,2,
        
         5,  4, 7,  4,  8,  4,  10, 4, 13, 4, 14, 4,
         15, 4, 17, 4,  18, 4, 20,  4, 21, 4, 22, 4, 
         25, 4, 27, 4,  28, 4, 30,  4, 31, 4, 32, 4,
         
         5,  6, 6,  6,  7,  6, 8,  6, 9,  6, 10, 6,
        13,  6, 14, 6, 15,  6, 16, 6, 17,  6, 18, 6,
        19,  6, 20, 6, 23,  6, 25, 6, 26, 6, 28, 6,
        29,  6, 30, 6
   };
   
   /**
    * Starts invisible. TaskView.addTaskItem makes it visible on the item added when the list
    * reaches exactly nine entries.
    */
   class extraItem extends View
   {
       Paint    m_Paint = new Paint();

       public extraItem(Context context)
       {
           super(context);
           m_Paint.setColor(Color.GRAY);
       }

       @Override
       protected void onDraw(Canvas canvas)
       {
           canvas.drawLines(pts, m_Paint);
       }

   }
   
   class flingGestureDetector extends GestureDetector.SimpleOnGestureListener
   {
      /**
       * Returning true on the down event makes the touch listener claim the gesture. Without it
       * the view would get no later events, so no fling or tap would be seen.
       */
      @Override public boolean onDown( MotionEvent e )
      {
         return true;
      }

      // a swipe to the right asks whether to close the task
      @Override
      public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
      {
            float diffX = e2.getX() - e1.getX();

            // Both limits must hold. For example, a drag 200 px to the right at 300 px/s opens the
            // dialog, while a 100 px drag or any leftward swipe returns false.
            if( diffX > 150 && velocityX > 200 )
            {
               flingDetected();
               return true;
            }

            return false;
      }
      
      @Override
      public boolean onSingleTapUp(MotionEvent e) 
      {
         // The task list is toggled shut first, when a delegate is set. Then the window named by
         // this row's host, gateway session and window id is activated.
         if( GoGlobalActivity.mainActivity.m_TaskView.delegate != null )  GoGlobalActivity.mainActivity.m_TaskView.delegate.toggleTaskView();

         GoGlobalActivity.mainActivity.ActivateTask( hostId, gatewaySessionId, windowId );
         
         return true;
      }
   }   
   
   public void flingDetected()
   {
      AlertDialog.Builder alert_build;

      // The main activity is used as the dialog context, not this view's own context.
      alert_build = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
      alert_build.create();

      alert_build.setPositiveButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            if( GoGlobalActivity.mainActivity.m_TaskView.delegate != null )  GoGlobalActivity.mainActivity.m_TaskView.delegate.toggleTaskView();
            
            // Uses the same three identifiers as activation, so this closes exactly the window the
            // row stands for.
            GoGlobalActivity.mainActivity.CloseTask( hostId, gatewaySessionId, windowId );
         }
      });

      alert_build.setNegativeButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
         }
      });

      // close_task_msg is a format string, and the row's current label text is put into it.
      alert_build.setMessage(String.format(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task_msg), label.getText()));
      alert_build.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.close_task));

      alert_build.show();

   }
   
   public TaskItemView(Context context)
   {
      super(context);
      // Copied once here, so the row stays tied to whichever host was current when it was built,
      // even after the activity moves on.
      hostId = GoGlobalActivity.mainActivity.currentHostId;
      gatewaySessionId = GoGlobalActivity.mainActivity.currentGatewaySessionId;
      gestureDetector = new GestureDetector( GoGlobalActivity.mainActivity, new flingGestureDetector() );

      setOnTouchListener( new OnTouchListener()
      {
         @Override
         public boolean onTouch( View v, MotionEvent event )
         {
            // Every touch is handed to the detector, and its result decides whether the row keeps
            // getting the rest of the gesture.
            return gestureDetector.onTouchEvent( event );
         }
      });

      icon = new ImageView(context);
      icon.setScaleType(ScaleType.FIT_CENTER);
      
      label = new TextView(context);
      label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      label.setTextColor(Color.BLACK);
      
      item = new extraItem( context );
      item.setVisibility( INVISIBLE );

      // The marker is added first, so the icon and label are drawn over it where they overlap.
      addView(item);
      addView(icon);
      addView(label);
   }

   public void setText(String text)
   {
      label.setText(text);
   }

   public Bitmap getBitmap( int w, int h )
   {
      // A zero or negative size allocates nothing and returns the bitmap from the last call, or
      // null if there was none.
      if( w > 0 && h > 0 )
      {
         bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
      }
      return bitmap;
   }
   public void displayBitmap()
   {
      icon.setImageBitmap( bitmap );
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      int     h, icsize;
      
      h = b - t;
      // For a row 100 px tall, the icon is 80 px square at a margin of 10, filling 10 to 90. The
      // label then starts at x = 100, one row height in, and takes the rest of the width.
      icsize = (int)(h * 0.8);
      icon.measure( MeasureSpec.makeMeasureSpec(icsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(icsize, MeasureSpec.EXACTLY));
      int margin = (int)(h * 0.1);
      icon.layout( margin, margin, margin + icsize, margin + icsize);
      
      label.measure( MeasureSpec.makeMeasureSpec(r - l - h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
      label.layout( h, 0, r - l , h);
      
      // The marker is measured across the full row but laid out only in the corner box below.
      item.measure( MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
      
      // the marker sits in the top right corner, 35 by 7
      item.layout( r - l - 35, 0, r - l, 7 );
   }
}
