/*
 * Draws a remote session's frame bitmap inside an Android view and turns touch, mouse and key
 * input into host events sent through NativeInterface. One Matrix maps host pixels to view pixels
 * for drawing, and its inverse maps touches back to host coordinates; pinch zoom, three-finger
 * pan, auto-zoom and focus-driven zoom all rewrite that matrix, while checkMatrixLimits and the
 * zoom helpers keep its scale and translation in range. Timed work runs as messages on a
 * main-looper Handler that forwards each message id to eventSignal on
 * HostConnecter.m_GGScreenView, so delayed taps, debounced zoom requests and keyboard detection
 * all share one queue. init must run after construction. The first layout with a nonzero size
 * schedules the session-ready message, which sizes the session, allocates the bitmap and starts
 * the connection thread.
 */
package com.ge.ProficySCADA;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * A view that is its own touch and key listener; touch handling is a state machine driven by the
 * boolean flags below, which are reset on every ACTION_DOWN.
 */
public class HostScreenView extends View implements OnTouchListener, OnKeyListener {
	/**
	 * Static holder set by each constructor to that view's context, so it can be reached without
	 * an instance; a later construction replaces it.
	 */
	public static Context m_GlobalContextForNative;
	/**
	 * Maximum gap in milliseconds between two downs for the second to snap onto the first down's
	 * position.
	 */
	private static int DOUBLE_CLICK_TIME = 500;
	/**
	 * Placeholder until the constructor overwrites it from the display's vertical dpi; the same is
	 * true of the next two thresholds.
	 */
	private static int POINTER_MOVE_THRESHOLD = 1;
	private static int CLICK_ERROR_RANGE = 1;
	private static int PAN_MARGIN = 1;
	private static final int TOUCH_DOWN_EVENT_ID = 1;
	/**
	 * Delay in milliseconds before a single-finger touch becomes a left-button down, which leaves
	 * time for a second finger to turn the gesture into a pinch, scroll or right click.
	 */
	private static final int TOUCH_DOWN_EVENT_DELAY = 200;
	/**
	 * While this window is open after a keyboard toggle or a configuration change, size changes
	 * are not read as the soft keyboard opening or closing.
	 */
	private static final int KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT = 500;
	private static final int KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID = 5;
	private static final int KEYBOARD_VISIBILITY_CHANGE_EVENT_ID = 3;
	private static final int SCROLLING_NOTIFICATION_EVENT_ID = 4;
	/**
	 * How long the scrolling notification stays up once a two-finger scroll starts.
	 */
	private static final int SCROLLING_NOTIFICATION_EVENT_DELAY = 3000;
	private static final int SESSION_READY_EVENT_ID = 6;
	/**
	 * Delay used both for the session-ready message after layout and for the resolution check
	 * after a resize.
	 */
	private static final int SESSION_READY_DELAY = 1000;
	private static final int CLEAR_BITMAP_EVENT_ID = 7;
	private static final int CHECK_RESOLUTION_EVENT_ID = 11;
	private static final int INVALIDATE_EVENT_ID = 8;
    private static final int ZOOM_RECT_EVENT_ID = 9;
	private static final int HIDE_KEYBOARD_EVENT_ID = 10;
	/**
	 * Debounce delay for host zoom-rect requests when usingGOMAXfeature is false; only the last
	 * request inside the window is acted on.
	 */
	private static final int RECT_EVENT_DELAY = 500;
	private static final int TOOLBAR_SHOW_EVENT_ID = 12;
	private static final int TOOLBAR_SHOW_EVENT_DELAY = 500;
	private static final int GOMAX_ZOOM_ID = 13;
	private static final int GOMAX_ZOOM_DELAY = 500;
	private static final int GOMAX_ACTIVE_ZOOM_ID = 14;
	/**
	 * Longer debounce for active-rect zooms when usingGOMAXfeature is true, so that focus and
	 * parent updates arriving close together can cancel it.
	 */
	private static final int GOMAX_ACTIVE_ZOOM_DELAY = 1500;
    /**
     * Sent when the view size changes, to re-run auto-zoom and clamp the matrix for the new view
     * bounds.
     */
    private static final int VIEW_SIZE_CHANGED_ID = 15;
	// Mouse events sent to native
	static final int LBUTTON_DOWN			= 1;
	static final int LBUTTON_UP				= 2;
	static final int RBUTTON_DOWN			= 3;
	static final int RBUTTON_UP				= 4;
	static final int TOUCH_MOTION			= 5;
	/**
	 * For this code the native call's second argument is 0 and the third carries the wheel delta.
	 */
	static final int SCROLL_WHEEL			= 6;
	/**
	 * Multiplier for the vertical scroll axis, so one notch reported as 1.0 is sent as 120.
	 */
	static final float MOUSE_WHEEL_INCREMENT = 120.0f;
	static final int KEYEVENTF_KEYMODIFIER = 0x0010;
	static final int KEYEVENTF_KEYDOWN = 0x0000;
	static final int KEYEVENTF_KEYUP = 0x0002;
	static final int KEYEVENTF_EXTENDEDKEY = 0x0001;
    
    /**
     * Whether auto-zoom is on; autoZoomAndPan does nothing while it is false.
     */
    boolean m_bIsAutoZoom;
	boolean m_bIsAutoZoomed;
	/**
	 * Upper zoom bound as a multiple of sessionScaleFactor; with a factor of 2 the view can zoom
	 * from 2 up to 4.
	 */
	private static final float MAX_SCALE = 2.0f;

	boolean m_bInPanGesture;
	boolean m_bIsKeyboardShowing;
	boolean m_bInHostCall;
	/**
	 * Stays true from ACTION_DOWN until a move passes the threshold or a gesture starts; quick
	 * taps are only recognised while it holds.
	 */
	boolean m_bNoMoveRecieved;
	boolean m_bFirstDraw;
	boolean m_bInMouseRightClick;
	/**
	 * Base view pixels per host pixel, and the lower zoom bound. It is 2 on dense screens when
	 * scaled resolution is enabled, and the session-ready and resolution-check handlers recompute
	 * it to fit the session into the view.
	 */
	float sessionScaleFactor = 1;
	
	PointF m_InitialPanPosition;

	/**
	 * Handler on the main looper; every delayed or cross-thread action in this class is posted to
	 * it as an empty or data-carrying message.
	 */
	private Handler m_EventHandler = null;

	Context m_Context;
	HostConnecter m_Owner;
	/**
	 * View coordinates of the first finger at ACTION_DOWN, possibly snapped onto the previous
	 * click position.
	 */
	float[] m_FirstFingerDownPoint;
	
	float pixelsPerInch;
	
	/**
	 * Set when the keyboard extension was shown or hidden, so that the next size change on a
	 * device with a hardware keyboard re-runs auto-zoom instead of checking the resolution.
	 */
	boolean m_bExtendedKeyboardToggled;
	boolean m_bExpectingWindowSizeChange;

	int m_Width;
    int m_Height;
    /**
     * View size captured in onLayout before the bitmap exists, meaning the size without a soft
     * keyboard; calcZoomScale and zoomToRect fit rectangles into this size. The value 1 avoids
     * dividing by zero before layout.
     */
    int noKeyboardViewWidth = 1;
    int noKeyboardViewHeight = 1;
	
	Paint m_BitmapPaint;
	Paint m_Paint;
	
	Bitmap m_Bitmap;
	
	boolean m_bSessionStarted = false;
	
	Matrix m_Matrix;
	
	/**
	 * Extra host pixels added to the right and bottom of host invalidation rects before mapping
	 * them to the view.
	 */
	private final static int SCALE_BUFFER = 5;
	
	/**
	 * Kept equal to the matrix's X scale by every method that writes the matrix; pinch zoom and
	 * scrollRectToVisible read it instead of reading the matrix back.
	 */
	float m_currentZoomScale;
	
	/**
	 * Pinch finger spacing measured as the average of the absolute X and Y differences, not
	 * Euclidean distance; it is reset whenever the scale changes or reaches a bound.
	 */
	float m_startingPinchDistance;
	/**
	 * The three screen-space pinch anchors (left finger, midpoint, right finger) recorded when the
	 * second finger lands.
	 */
	float[] m_startingPinchScreenLeftPoint;
	float[] m_startingPinchScreenCenterPoint;
	float[] m_startingPinchScreenRightPoint;

	/**
	 * The same three anchors mapped into host coordinates, so the chosen anchor's host point can
	 * be kept under its screen point while zooming.
	 */
	float[] m_startingPinchLeftPoint;
	float[] m_startingPinchCenterPoint;
	float[] m_startingPinchRightPoint;

	/**
	 * The second-finger starting points, sorted by X so that "left" is the finger with the smaller
	 * X.
	 */
	float[] m_LeftFingerStartingPoint;
	float[] m_RightFingerStartingPoint;
	
	/**
	 * Host position of the left finger at second-finger down; two-finger right clicks and right
	 * drags are sent here.
	 */
	float[] m_RightClickStartingPointInHostCoords;
	boolean m_bRightClickPossible;
	
	boolean m_bInAPinch;
	PointF scrollStartingPoint;
	boolean m_bInAScroll;
	/**
	 * Once a multi-finger gesture ends by lifting a finger, further events are ignored until the
	 * next ACTION_DOWN clears this flag.
	 */
	boolean m_bWaitForPointerClear;

	
	/**
	 * Latest mouse hover or move position in view coordinates, used when a mouse back button is
	 * sent as a right click.
	 */
	PointF m_TrackedMousePosition;
	boolean m_bRightMouseButtonDown;
	
	/**
	 * Inverse of m_Matrix, recomputed on ACTION_DOWN, on a two-finger pointer down and on a mouse
	 * back-key down; the other paths reuse whatever was last computed.
	 */
	Matrix m_InverseMatrix;

	/**
	 * Alt state for onKey: whether the platform is tracking the Alt press and whether an Alt down
	 * has already been sent to the host.
	 */
	boolean m_bAltKeyTracked;
	boolean m_bAltDownSent;
	private boolean m_bAutoKeyboard;
	/**
	 * Which pinch anchor stays fixed on screen during a zoom; chosen once when the pinch starts,
	 * and only one is true at a time.
	 */
	boolean bPinchLeftAnchor;
	boolean bPinchRightAnchor;
	boolean bPinchCenterAnchor;

	// Variables for drawing Size Move Rectangle
	Rect m_SizeMoveRect;
	Paint m_SizeMovePaint;

	/**
	 * Position and time of the previous ACTION_DOWN, used for double-click snapping.
	 */
	PointF m_previousClickPos;
	long m_previousClickTime;
	long m_FirstDownTime;
	float[] m_FirstFingerDownPointInHostCoords;
	/**
	 * True once a button down for this gesture has been sent to the host, so that the matching up
	 * is sent and a second down is not.
	 */
	boolean m_bDownSendToHost;
	/**
	 * Set when the last key event was the 9 key and cleared by any other key.
	 */
	boolean nineKeyDown;
	
	/**
	 * Rectangles reported by the host for focus-driven zoom: the focused element, its parent, the
	 * text caret and the active window.
	 */
	private Rect			currentFocusRect;
	private Rect			currentParentRect;
	private Rect			currentCaretRect;
	private Rect			currentActiveRect;
	/**
	 * Set by a user pinch; while it is true, focus changes only zoom out if the focused rect no
	 * longer fits at the current scale.
	 */
	private boolean			bIsManuallyZoomed;
	private boolean			bZoomedToActiveRect;
	/**
	 * Whether the focused element wants the soft keyboard, as last reported by GOMAXFocusRect.
	 */
	private boolean			currentKeyboardStateForFocusRect;
	/**
	 * Marks that the host rects changed since the last zoom, so autoZoomAndPan should zoom again
	 * rather than only pan.
	 */
	boolean					zoomRectsChanged;
	private boolean			keyboardChanged;
	/**
	 * True between ACTION_DOWN and ACTION_UP; focus and caret updates do not move the view while
	 * it is set.
	 */
	boolean					bInAGesture;
	/**
	 * Becomes true for good the first time any GOMAX method is called, and switches zoom handling
	 * to the focus, parent and caret rules.
	 */
	private boolean usingGOMAXfeature = false;
	
	/**
	 * Reads display metrics and startup settings to set the scale factor and the touch thresholds.
	 * The context must be an Activity, because of the cast used for the window manager.
	 */
	public HostScreenView(Context context) {
		super(context);
		m_Context = context;
		m_GlobalContextForNative = this.m_Context;
		this.setBackgroundColor(Color.argb(80, 0, 0, 0));

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		StartupSettings settings = new StartupSettings();
		settings.readSettings(GoGlobalActivity.mainActivity);

		m_bAutoKeyboard = settings.m_autoKeyboard;
		
		// Session scaling applies only on screens at density 2.0 or above, so each host pixel then
		// covers 2x2 view pixels.
		if(settings.m_scaleSessionResolution && metrics.density >= 2.0f)
			sessionScaleFactor = 2.0f;

		pixelsPerInch = metrics.xdpi;
		// Thresholds are physical distances: 0.13 inch for movement, and a quarter inch for click
		// snapping and pan margin. At 320 dpi they come to 41, 80 and 80 pixels.
		POINTER_MOVE_THRESHOLD = (int)(metrics.ydpi * 0.13);
		CLICK_ERROR_RANGE = (int)(metrics.ydpi * 0.25);
		PAN_MARGIN = (int)(metrics.ydpi * 0.25);
		
		Looper mainLooper = Looper.getMainLooper();
		// Messages are delivered to whichever view HostConnecter.m_GGScreenView refers to at
		// delivery time, not necessarily this one, and are dropped while it is null.
		m_EventHandler = new Handler(mainLooper) {
			@Override
			public void handleMessage(Message msg) {
				if(HostConnecter.m_GGScreenView != null)
					HostConnecter.m_GGScreenView.eventSignal(msg.what, msg);
			}
		};
	}
	
	/**
	 * Sets up matrices, gesture buffers, paints and rect state; it must run before touch, draw or
	 * host callbacks, which all dereference these fields.
	 */
	public void init(boolean bIsAutoZoom, HostConnecter owner) {
		m_Owner = owner;
		m_bIsAutoZoom = bIsAutoZoom;
		m_bIsAutoZoomed = false;
		zoomRectsChanged = false;

		// The view starts at the base session scale, which is the minimum zoom.
		m_currentZoomScale = sessionScaleFactor;

		m_Matrix = new Matrix();
		m_SavedMatrix = new Matrix();
		m_InverseMatrix = new Matrix();
        m_Matrix.reset();
        
		m_bFirstDraw = true;
		
		bInAGesture = false;
		
		m_FirstFingerDownPoint = new float[2];
		m_FirstFingerDownPointInHostCoords = new float[2];
		m_LeftFingerStartingPoint = new float[2];
		m_RightFingerStartingPoint = new float[2];
		m_RightClickStartingPointInHostCoords = new float[2];
		scrollStartingPoint = new PointF();
		m_previousClickPos = new PointF();
        // A far-off sentinel so the first tap can never fall within CLICK_ERROR_RANGE of a
        // previous click.
        m_previousClickPos.x = 32000;
		m_previousClickPos.y = 32000;
        m_previousClickTime = 0;
		m_TrackedMousePosition = new PointF();
		m_InitialPanPosition = new PointF();
		m_startingPinchScreenLeftPoint = new float[2];
		m_startingPinchScreenCenterPoint = new float[2];
		m_startingPinchScreenRightPoint = new float[2];
		m_startingPinchLeftPoint = new float[2];
		m_startingPinchCenterPoint = new float[2];
		m_startingPinchRightPoint = new float[2];

		m_bExpectingWindowSizeChange = false;
		m_bExtendedKeyboardToggled = false;
		m_bIsKeyboardShowing = false;

		// Filtering and anti-aliasing smooth the bitmap when the matrix scales it by non-integer
		// factors.
		m_BitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		m_Paint = new Paint();
		m_Paint.setARGB(128, 255, 255, 255);
		
		nineKeyDown = false;
		m_Bitmap = null;

		m_SizeMoveRect = new Rect();
		m_SizeMoveRect.setEmpty();
		m_SizeMovePaint = new Paint();
		m_SizeMovePaint.setARGB(155, 100, 100, 100);
		// The outline is 0.03 inch wide, at least 1 pixel; at 320 dpi that is 9.6 pixels.
		float strokeWidth = (float)(pixelsPerInch * 0.03);
		if (strokeWidth < 1) strokeWidth = 1;
		m_SizeMovePaint.setStrokeWidth(strokeWidth);
		m_SizeMovePaint.setStyle(Paint.Style.STROKE);
		currentFocusRect = new Rect();
		currentFocusRect.setEmpty();
		currentParentRect = new Rect();
		currentParentRect.setEmpty();
		currentCaretRect = new Rect();
		currentCaretRect.setEmpty();
		currentActiveRect = new Rect();
		currentActiveRect.setEmpty();
		bIsManuallyZoomed = false;
		bZoomedToActiveRect = false;
		currentKeyboardStateForFocusRect = false;
		keyboardChanged = false;
		m_bAltDownSent = false;
		m_bAltKeyTracked = false;
		// setActivated exists only above API 10, so it is guarded by the SDK check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.setActivated(true);
		}
		this.setClickable(true);
		this.setEnabled(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setLongClickable(true);
		this.setSelected(true);
		this.setVisibility(View.VISIBLE);
		this.setOnTouchListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Tracks the mouse pointer for every generic motion event. While the mouse back button
			// is being used as a held right button, the pointer is also sent as host motion. It
			// returns false so that onGenericMotionEvent still handles scroll wheels.
			this.setOnGenericMotionListener(new OnGenericMotionListener() {
				
				@Override
				public boolean onGenericMotion(android.view.View view, MotionEvent event) {
				    m_TrackedMousePosition.x = event.getX();
				    m_TrackedMousePosition.y = event.getY();
				    if (m_bRightMouseButtonDown)
				    {
				    	float[] hostCoordinates = new float[2];
				        float[] viewCoordinates = new float[2];
				        //convert view coordinates to host screen coordinates
				        viewCoordinates[0] = event.getX();
				        viewCoordinates[1] = event.getY();
				        m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
				        NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)hostCoordinates[0], (int)hostCoordinates[1]);
				    }

					return false;
				}
				
			});
		}
	}

    /**
     * Cancels the pending message ids listed here and recycles the frame bitmap, after which
     * onDraw and clearBitmap skip drawing.
     */
    public void cleanup()
    {
        m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
        m_EventHandler.removeMessages(KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
        m_EventHandler.removeMessages(SCROLLING_NOTIFICATION_EVENT_ID);
        m_EventHandler.removeMessages(KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID);
        m_EventHandler.removeMessages(SESSION_READY_EVENT_ID);
		m_EventHandler.removeMessages(CLEAR_BITMAP_EVENT_ID);
		m_EventHandler.removeMessages(INVALIDATE_EVENT_ID);
		m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
		m_EventHandler.removeMessages(GOMAX_ZOOM_ID);
		m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
		m_EventHandler.removeMessages(VIEW_SIZE_CHANGED_ID);
	
		// The bitmap is nulled after recycling so that later draw and clear paths see no bitmap.
		if (m_Bitmap != null) {
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
    }
	
	public Bitmap getBitmap(){
		return this.m_Bitmap;
	}
	
	public int getSessionWidth(){
		return this.m_Width;
	}
	
	public int getSessionHeight(){
		return this.m_Height;
	}
	
	/**
	 * Clearing is posted to the main-looper handler, so the erase and invalidate happen on the
	 * main thread whatever thread calls this.
	 */
	public void clearBitmap() {
		if (m_EventHandler != null)
			m_EventHandler.sendEmptyMessage(CLEAR_BITMAP_EVENT_ID);
	}
	
	/**
	 * Draws the session bitmap through the zoom matrix, then the size or move outline in host
	 * coordinates.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(m_bFirstDraw) {
			m_bFirstDraw = false;
		}

		canvas.save();

		if(m_Bitmap != null)
			canvas.drawBitmap(m_Bitmap, m_Matrix, m_BitmapPaint);

		// The outline rect is in host pixels; concatenating m_Matrix makes it line up with the
		// scaled bitmap, and the canvas's original matrix is put back afterwards.
		if (m_SizeMoveRect.width() > 0 && m_SizeMoveRect.height() > 0)
		{
			Matrix originalMatrix = canvas.getMatrix();
			canvas.concat(m_Matrix);
			canvas.drawRect(m_SizeMoveRect, m_SizeMovePaint);
			canvas.setMatrix(originalMatrix);
		}

		canvas.restore();
	}

	Matrix m_SavedMatrix;

	// Implement the OnTouchListener callback
	public boolean onTouch(View v, MotionEvent event) {
		// Touch state machine. DOWN records the gesture start; POINTER_DOWN sets up a pinch,
		// scroll or pan candidate; MOVE classifies and applies the gesture; POINTER_UP finishes
		// quick taps; UP sends the button release. The event is always consumed.
		int action = event.getAction()&event.getActionMasked();
		PointF position;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			bInAGesture = true;
			m_FirstDownTime = event.getEventTime();
			m_FirstFingerDownPoint[0] = event.getX();
			m_FirstFingerDownPoint[1] = event.getY();
			
			// Double-click snapping: a down within CLICK_ERROR_RANGE and under 500 ms of the
			// previous one reuses the previous position, so the host gets identical coordinates
			// for both clicks.
			if(Math.abs(m_previousClickPos.x - m_FirstFingerDownPoint[0]) < CLICK_ERROR_RANGE 
					&& Math.abs(m_previousClickPos.y - m_FirstFingerDownPoint[1]) < CLICK_ERROR_RANGE
					&& m_FirstDownTime - m_previousClickTime < DOUBLE_CLICK_TIME
				)
			{
				m_FirstFingerDownPoint[0] = m_previousClickPos.x;
				m_FirstFingerDownPoint[1] = m_previousClickPos.y;
			}
			m_previousClickTime = m_FirstDownTime;
			m_previousClickPos.x = m_FirstFingerDownPoint[0];
			m_previousClickPos.y = m_FirstFingerDownPoint[1];
			
			// Since the matrix can get messed up after a zoom and or pan, get the original coordinates
			m_Matrix.invert(m_InverseMatrix);
			// The down point is converted to host coordinates now, because later button downs (the
			// delayed timer or the first move) must use where the finger landed.
			m_InverseMatrix.mapPoints(m_FirstFingerDownPointInHostCoords, m_FirstFingerDownPoint);
			// A snapshot of the matrix when the gesture starts; the three-finger pan re-applies
			// its whole offset to this copy on every move.
			m_SavedMatrix.set(m_Matrix);
			m_bInHostCall = false;
			m_bInPanGesture = false;
			m_bInAPinch = false;
			m_bInAScroll = false;
			m_bNoMoveRecieved = true;
			m_bDownSendToHost = false;
			m_bWaitForPointerClear = false;
            m_bRightClickPossible = false;
			m_bInMouseRightClick = false;
			
			// getButtonState needs API 14; on older platforms every touch goes down the finger
			// path with button state 0.
			int buttonState = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				buttonState = event.getButtonState();
			
			// Physical mouse buttons are sent to the host at once, with no delay and no gesture
			// recognition.
			if (buttonState == MotionEvent.BUTTON_PRIMARY)
			{
                m_bInHostCall = true;
				m_bDownSendToHost = true;
                NativeInterface.Native_sendTouchEvent(HostScreenView.LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
			}
			else if (buttonState == MotionEvent.BUTTON_SECONDARY)
			{
				m_bInHostCall = true;
				m_bDownSendToHost = true;
				m_bInMouseRightClick = true;
				NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
			}
			else if (buttonState == 0)
	        {
	            //start timer
	            m_EventHandler.sendEmptyMessageDelayed(TOUCH_DOWN_EVENT_ID, TOUCH_DOWN_EVENT_DELAY);
	            // After 500 ms with no movement, extra finger or release, the toolbar is shown;
	            // moving, lifting or adding a finger cancels it.
	            m_EventHandler.sendEmptyMessageDelayed(TOOLBAR_SHOW_EVENT_ID, TOOLBAR_SHOW_EVENT_DELAY);
	        }
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // Secondary, non-primary finger down
			// Cancelling the delayed left-button down here is what stops a two- or three-finger
			// gesture from also sending a click.
			if(!m_bWaitForPointerClear) {
				// Clear out pending single touch and show toolbar events
				m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
				m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID);
				// Two-finger setup is skipped once a host button down has been sent, so that a
				// drag already under way stays a drag.
				if(event.getPointerCount()==2 && !m_bInHostCall) {
					// The finger with the smaller X is "left"; its Y is taken from the same
					// pointer so each point keeps its own coordinates.
					m_LeftFingerStartingPoint[0] = event.getX(0)<=event.getX(1)?event.getX(0):event.getX(1);
					m_LeftFingerStartingPoint[1] = event.getX(0)<=event.getX(1)?event.getY(0):event.getY(1);
					m_RightFingerStartingPoint[0] = event.getX(0)>=event.getX(1)?event.getX(0):event.getX(1);
					m_RightFingerStartingPoint[1] = event.getX(0)>=event.getX(1)?event.getY(0):event.getY(1);

                    m_bRightClickPossible = true;
                    m_Matrix.invert(m_InverseMatrix);
					
					m_InverseMatrix.mapPoints(m_RightClickStartingPointInHostCoords, m_LeftFingerStartingPoint);
					scrollStartingPoint.x = m_LeftFingerStartingPoint[0];
					scrollStartingPoint.y = m_LeftFingerStartingPoint[1];
					// Example: fingers at (100,200) and (300,260) give (200+60)/2 = 130 pixels of
					// pinch spacing and a midpoint anchor at (200,230).
					m_startingPinchDistance = ( (Math.abs(m_LeftFingerStartingPoint[0] - m_RightFingerStartingPoint[0]) +
											Math.abs(m_LeftFingerStartingPoint[1] - m_RightFingerStartingPoint[1]) ) / 2.0f );
					m_startingPinchScreenLeftPoint[0] = m_LeftFingerStartingPoint[0];
					m_startingPinchScreenLeftPoint[1] = m_LeftFingerStartingPoint[1];
					m_startingPinchScreenCenterPoint[0] = m_LeftFingerStartingPoint[0] + 
									(m_RightFingerStartingPoint[0] - m_LeftFingerStartingPoint[0])/2.0f;
					m_startingPinchScreenCenterPoint[1] = m_LeftFingerStartingPoint[1] + 
									(m_RightFingerStartingPoint[1] - m_LeftFingerStartingPoint[1])/2.0f;
					m_startingPinchScreenRightPoint[0] = m_RightFingerStartingPoint[0];
					m_startingPinchScreenRightPoint[1] = m_RightFingerStartingPoint[1];
					
					// The anchors are mapped to host pixels with the inverse matrix computed just
					// above, so a pinch can keep one of them fixed on screen.
					m_InverseMatrix.mapPoints(m_startingPinchLeftPoint, m_startingPinchScreenLeftPoint);
					m_InverseMatrix.mapPoints(m_startingPinchCenterPoint, m_startingPinchScreenCenterPoint);
					m_InverseMatrix.mapPoints(m_startingPinchRightPoint, m_startingPinchScreenRightPoint);
				}
				// A third finger starts a pan only if no host call, pinch or scroll has begun; the
				// pan moves by the first pointer's offset.
				if(event.getPointerCount()==3 && !m_bInHostCall && !m_bInAPinch && !m_bInAScroll) {
						m_bInPanGesture = true;
						m_InitialPanPosition.set(event.getX(0), event.getY(0));
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// A quick three finger tap toggles the keyboard, a quick two finger tap is a right click
			if(!m_bWaitForPointerClear) {
				// A three-finger pan that ends within 300 ms and never moved counts as a tap and
				// toggles the soft keyboard.
				if(m_bInPanGesture) {
					long downTime = event.getEventTime() - m_FirstDownTime;
					if(m_bNoMoveRecieved && downTime < 300)
						toggleKeyboard();
					m_bWaitForPointerClear = true;
				}
				else if(m_bInAPinch) {
					m_bWaitForPointerClear = true;
				}
				else if(m_bInAScroll) {
					m_bWaitForPointerClear = true;
				}
				else if(m_bRightClickPossible) {
					// A quick two-finger tap with nothing sent to the host becomes a full right
					// click (move, down, up) at the left finger's starting host position.
					if(event.getEventTime() - m_FirstDownTime < 300 && !m_bDownSendToHost) {
						NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)m_RightClickStartingPointInHostCoords[0], (int)m_RightClickStartingPointInHostCoords[1]);
						NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_DOWN, (int)m_RightClickStartingPointInHostCoords[0], (int)m_RightClickStartingPointInHostCoords[1]);
						NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_UP, (int)m_RightClickStartingPointInHostCoords[0], (int)m_RightClickStartingPointInHostCoords[1]);
					}
					else if(m_bDownSendToHost) {
						float[] hostCoordinates = new float[2];
						float[] viewCoordinates = new float[2];
						//convert view coordinates of the left finger to host screen coordinates
						viewCoordinates[0] = event.getX(0)<event.getX(1)?event.getX(0):event.getX(1);
						viewCoordinates[1] = event.getX(0)<event.getX(1)?event.getY(0):event.getY(1);
						m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
						NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_UP, (int)hostCoordinates[0], (int)hostCoordinates[1]);
					}
					m_bWaitForPointerClear = true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(!m_bWaitForPointerClear) {
				// One finger: once movement passes the threshold, the touch becomes a left-button
				// drag on the host.
				if(event.getPointerCount()==1) {
					// Jitter inside the threshold is ignored until the host has been told about
					// this gesture; after that every move is forwarded.
					if(!m_bInHostCall && 
							Math.abs(event.getX()-m_FirstFingerDownPoint[0]) < POINTER_MOVE_THRESHOLD && 
							Math.abs(event.getY()-m_FirstFingerDownPoint[1]) < POINTER_MOVE_THRESHOLD) {
						break;
					}
                    // The toolbar is cancelled only when movement clearly exceeds the threshold.
                    if(Math.abs(event.getX()-m_FirstFingerDownPoint[0]) > POINTER_MOVE_THRESHOLD || 
						Math.abs(event.getY()-m_FirstFingerDownPoint[1]) > POINTER_MOVE_THRESHOLD) {
						m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID); // Dont show the toolbar if we went into drag mode
					}
					m_bNoMoveRecieved = false;
					m_bIsAutoZoomed = false;
					// Clear out pending touch down events
					m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
					m_bInHostCall = true;
                    // If the delayed down has not fired yet, it is sent now at the original
                    // landing point, so the host sees the drag start where the finger went down.
                    if(!m_bDownSendToHost) {
                        m_bDownSendToHost = true;
                        NativeInterface.Native_sendTouchEvent(HostScreenView.LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
                    }
					float[] hostCoordinates = new float[2];
                    float[] viewCoordinates = new float[2];
                    //convert view coordinates to host screen coordinates
                    viewCoordinates[0] = event.getX();
                    viewCoordinates[1] = event.getY();
                    m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
                    NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)hostCoordinates[0], (int)hostCoordinates[1]);
				} else if(event.getPointerCount()==2) {
					PointF pointer1;
					PointF pointer2;
					// The pointers are sorted by X each move so that pointer1 lines up with the
					// left finger recorded at pointer down.
					if(event.getX(0)<=event.getX(1)) {
						pointer1 = new PointF(event.getX(0), event.getY(0));
						pointer2 = new PointF(event.getX(1), event.getY(1));
					} else {
						pointer1 = new PointF(event.getX(1), event.getY(1));
						pointer2 = new PointF(event.getX(0), event.getY(0));
					}
					if(m_bInAPinch) {
						float touchDistance = ((Math.abs(pointer1.x-pointer2.x) +
								Math.abs(pointer1.y-pointer2.y) ) / 2.0f );
						float [] values = new float[9]; 
						m_Matrix.getValues(values);
						// Each half inch of change in the measured spacing adds or removes 1.0 of
						// scale. At 320 ppi, going from 160 to 240 pixels gives (0.75 - 0.5) / 0.5
						// = +0.5, so a scale of 1 becomes 1.5.
						float newZoomScale = m_currentZoomScale + (float)((touchDistance/pixelsPerInch - m_startingPinchDistance/pixelsPerInch)/0.5);
						if(newZoomScale<sessionScaleFactor)
							newZoomScale = sessionScaleFactor;
						if(newZoomScale>sessionScaleFactor*MAX_SCALE)
							newZoomScale = sessionScaleFactor*MAX_SCALE;
						// At either bound the baseline is reset, so reversing direction responds
						// at once instead of first working back through spacing gained past the
						// limit.
						if(newZoomScale == sessionScaleFactor || newZoomScale == sessionScaleFactor*MAX_SCALE)
							m_startingPinchDistance = touchDistance;
						// Changes of 0.01 or less are skipped, so the baseline only moves when the
						// scale really changes.
						if(Math.abs(newZoomScale-m_currentZoomScale) > 0.01) {
							m_startingPinchDistance = touchDistance;
							float xZoomOffset;
							float yZoomOffset;
							// The offset keeps the anchor's host point under its screen point:
							// translation = screen - host*scale. For host 100, screen 150 and
							// scale 2 the translation is -50, and 100*2 - 50 = 150.
							if(bPinchLeftAnchor) {
								xZoomOffset = m_startingPinchLeftPoint[0]-(m_startingPinchScreenLeftPoint[0]/newZoomScale);
								yZoomOffset = m_startingPinchLeftPoint[1]-(m_startingPinchScreenLeftPoint[1]/newZoomScale);
							}
							else if(bPinchRightAnchor) {
								xZoomOffset = m_startingPinchRightPoint[0]-(m_startingPinchScreenRightPoint[0]/newZoomScale);
								yZoomOffset = m_startingPinchRightPoint[1]-(m_startingPinchScreenRightPoint[1]/newZoomScale);
							}
							else {
								xZoomOffset = m_startingPinchCenterPoint[0]-(m_startingPinchScreenCenterPoint[0]/newZoomScale);
								yZoomOffset = m_startingPinchCenterPoint[1]-(m_startingPinchScreenCenterPoint[1]/newZoomScale);
							}
							values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = newZoomScale;
							values[Matrix.MTRANS_X] = -(xZoomOffset*newZoomScale);
							values[Matrix.MTRANS_Y] = -(yZoomOffset*newZoomScale);
							// The zoom scale is recorded before the clamp, but checkMatrixLimits
							// writes it again from the clamped matrix.
							m_currentZoomScale = values[Matrix.MSCALE_X];
							m_Matrix.setValues(values);
							checkMatrixLimits();
							invalidate();
						}
					}
					// Not in Pinch 
					else {
						if(m_bInAScroll) { //Scroll in progress
							// The scroll distance is the left finger's vertical movement since the
							// last move, and the start point advances so each step sends only the
							// new movement.
							float scrollDistance = -(scrollStartingPoint.y - pointer1.y);
							scrollStartingPoint.set(pointer1);
							// The cast applies before multiplying, so a 7.6-pixel move is sent as
							// 70 wheel units.
							NativeInterface.Native_sendTouchEvent(HostScreenView.SCROLL_WHEEL, 0, (int)scrollDistance*10);
						}
						else if(m_bDownSendToHost) {
							// As soon as user touches with the second finger send motion to Host
							float[] hostCoordinates = new float[2];
					        float[] viewCoordinates = new float[2];
					        //convert view coordinates to host screen coordinates
					        viewCoordinates[0] = pointer1.x;
					        viewCoordinates[1] = pointer1.y;
					        m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
					        NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)hostCoordinates[0], (int)hostCoordinates[1]);						}
						else { // Start a pinch 		
							// No gesture chosen yet: a change in spacing beyond the threshold
							// starts a pinch; otherwise the finger movement is tested for a scroll
							// or a right drag.
							float touchDistance = ((Math.abs(pointer1.x-pointer2.x) +
													Math.abs(pointer1.y-pointer2.y) ) / 2.0f );
							if(Math.abs(touchDistance-m_startingPinchDistance)>POINTER_MOVE_THRESHOLD) {
								m_startingPinchDistance = touchDistance;
								m_bInAPinch = true;
								bIsManuallyZoomed = true;
								m_bIsAutoZoomed = false;
								m_bNoMoveRecieved = false;
								boolean leftXChanged=false;
								boolean leftYChanged=false;
								boolean rightXChanged=false;
								boolean rightYChanged=false;
								// A finger moving no more than half the threshold on both axes
								// counts as still, and the first still finger (left first) becomes
								// the fixed anchor; if both moved, the midpoint is used.
								if(Math.abs(m_LeftFingerStartingPoint[0]-pointer1.x)> (POINTER_MOVE_THRESHOLD / 2) )
									leftXChanged = true;
								if(Math.abs(m_LeftFingerStartingPoint[1]-pointer1.y)> (POINTER_MOVE_THRESHOLD / 2))
									leftYChanged = true;
								if(Math.abs(m_RightFingerStartingPoint[0]-pointer2.x)> (POINTER_MOVE_THRESHOLD / 2))
									rightXChanged = true;
								if(Math.abs(m_RightFingerStartingPoint[1]-pointer2.y)> (POINTER_MOVE_THRESHOLD / 2))
									rightYChanged = true;
								if(leftXChanged==false && leftYChanged==false) {
									this.bPinchLeftAnchor = true;
									this.bPinchCenterAnchor = false;
									this.bPinchRightAnchor = false;
								}
								else if(rightXChanged==false && rightYChanged==false) {
									this.bPinchLeftAnchor = false;
									this.bPinchCenterAnchor = false;
									this.bPinchRightAnchor = true;
								}
								else {
									this.bPinchLeftAnchor = false;
									this.bPinchCenterAnchor = true;
									this.bPinchRightAnchor = false;
								}
							}
							else {
								// Deltas are starting position minus current position, so a
								// positive value means that finger moved left or up.
								float leftXDelta = m_LeftFingerStartingPoint[0]-pointer1.x;
								float leftYDelta = m_LeftFingerStartingPoint[1]-pointer1.y;
								float rightXDelta = m_RightFingerStartingPoint[0]-pointer2.x;
								float rightYDelta = m_RightFingerStartingPoint[1]-pointer2.y;
								boolean fingersGoSameDirection = false;
								if((leftYDelta>=0 && rightYDelta>=0) || (leftYDelta<=0 && rightYDelta<=0))
									fingersGoSameDirection = true;
								// Make sure that both fingers move more than POINTER_MOVE_THRESHOLD pixels in Y direction and that the left one moves more than 4x its X direction movement
								// Also check to see if fingers are going in same direction for a scroll and not zoom
								if(Math.abs(leftYDelta)>Math.abs(leftXDelta)*4 && Math.abs(leftYDelta)>POINTER_MOVE_THRESHOLD && Math.abs(rightYDelta)>POINTER_MOVE_THRESHOLD && fingersGoSameDirection == true) {
									m_bInAScroll = true;
									m_bNoMoveRecieved = false;
									m_Owner.showScrollingNotification(true);
									m_EventHandler.sendEmptyMessageDelayed(HostScreenView.SCROLLING_NOTIFICATION_EVENT_ID, SCROLLING_NOTIFICATION_EVENT_DELAY);
								}
								else if((Math.abs(leftYDelta)>POINTER_MOVE_THRESHOLD && Math.abs(rightYDelta)>POINTER_MOVE_THRESHOLD) || (Math.abs(leftXDelta)>POINTER_MOVE_THRESHOLD && Math.abs(rightXDelta)>POINTER_MOVE_THRESHOLD)){
									// Both fingers moving together on one axis without meeting the
									// scroll test becomes a right-button drag that starts at the
									// left finger's first host position.
									m_bInHostCall = true;
									m_bDownSendToHost = true;
									m_bNoMoveRecieved = false;
								    NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)m_RightClickStartingPointInHostCoords[0], (int)m_RightClickStartingPointInHostCoords[1]);
								    NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_DOWN, (int)m_RightClickStartingPointInHostCoords[0], (int)m_RightClickStartingPointInHostCoords[1]);
								    float[] hostCoordinates = new float[2];
	    					        float[] viewCoordinates = new float[2];
	    					        //convert view coordinates to host screen coordinates
	    					        viewCoordinates[0] = pointer1.x;
	    					        viewCoordinates[1] = pointer1.y;
	    					        m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
	    					        NativeInterface.Native_sendTouchEvent(HostScreenView.TOUCH_MOTION, (int)hostCoordinates[0], (int)hostCoordinates[1]);
								}
							}
						}
					} 
				} else if(event.getPointerCount()>=3) {
					// Three or more fingers pan by the first pointer's offset from where the pan
					// began; the offset is applied to the saved matrix, so it never builds up.
					position = new PointF(event.getX(0), event.getY(0));
					// Panning starts once the threshold is passed, and afterwards every move
					// applies, because m_bNoMoveRecieved has been cleared.
					if(!m_bNoMoveRecieved || Math.abs(m_InitialPanPosition.x-position.x) >= POINTER_MOVE_THRESHOLD || 
							Math.abs(m_InitialPanPosition.y-position.y) >= POINTER_MOVE_THRESHOLD) {
						m_bNoMoveRecieved = false;
						m_Matrix.set(m_SavedMatrix);
						m_Matrix.postTranslate(position.x-m_InitialPanPosition.x, position.y-m_InitialPanPosition.y);
						checkMatrixLimits();
						invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			bInAGesture = false;
			// After a multi-finger gesture has finished, the final up sends nothing; the waiting
			// flag is only cleared by the next ACTION_DOWN.
			if(!m_bWaitForPointerClear) {
		        //cancel timer
				m_EventHandler.removeMessages(TOUCH_DOWN_EVENT_ID);
				m_EventHandler.removeMessages(TOOLBAR_SHOW_EVENT_ID);
				// An up is sent for drags and quick taps alike; a pinch or pan that moved but sent
				// nothing to the host sends no button events here.
				if(m_bInHostCall || m_bNoMoveRecieved == true) {
                    if(!m_bDownSendToHost) {
                        m_bDownSendToHost = true;
                        NativeInterface.Native_sendTouchEvent(HostScreenView.LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
                    }
                    float[] viewCoordinates = new float[2];
                    float[] hostCoordinates = new float[2];
                    //convert view coordinates to host screen coordinates
                    viewCoordinates[0] = event.getX();   
                    viewCoordinates[1] = event.getY();
                    
                    
                    //Calculate down time and if its really fast and the grab points close to the first finger down snap it there.
                    long DownTime = event.getEventTime() - m_FirstDownTime;
                    if (Math.abs(viewCoordinates[0] - m_FirstFingerDownPoint[0]) < CLICK_ERROR_RANGE && Math.abs(viewCoordinates[1] - m_FirstFingerDownPoint[1]) < CLICK_ERROR_RANGE && DownTime < 300)
                    {
						viewCoordinates[0] = m_FirstFingerDownPoint[0];
						viewCoordinates[1] = m_FirstFingerDownPoint[1];
                    }
                    
                    m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
                    // A mouse secondary-button press started this gesture, so it is released as a
                    // right button.
                    if (m_bInMouseRightClick)
                    	NativeInterface.Native_sendTouchEvent(HostScreenView.RBUTTON_UP, (int)hostCoordinates[0], (int)hostCoordinates[1]);
                    else
                    	NativeInterface.Native_sendTouchEvent(HostScreenView.LBUTTON_UP, (int)hostCoordinates[0], (int)hostCoordinates[1]);

					// Tapping inside the focused rect can bring the soft keyboard back if the
					// focused element wants it.
					checkForReshowKeyboard((int)hostCoordinates[0], (int)hostCoordinates[1]);
				}
			}
		break;
		
		default:
			break;
		}
				
		// return true because we handle the message
		return true;
	}
	
	/**
	 * Mouse and other pointer-class wheel events are sent to the host; all other generic motion
	 * goes to the base class.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
		    // Check if this event if from a mouse
		    int eventSource = event.getSource();
		    if ((eventSource & InputDevice.SOURCE_CLASS_POINTER) != 0) {
		        switch (event.getAction()) {
		            // Process the scroll wheel movement
		            case MotionEvent.ACTION_SCROLL:{
	                    // The vertical axis value is scaled by 120 per notch and cast to int; a
	                    // 0.5 value sends 60.
	                    NativeInterface.Native_sendTouchEvent(HostScreenView.SCROLL_WHEEL, 0, (int)(event.getAxisValue(MotionEvent.AXIS_VSCROLL)*HostScreenView.MOUSE_WHEEL_INCREMENT));
	                    return true;
		            }
		            default:
		        		return super.onGenericMotionEvent(event);
		        }
		    }
		}
		return super.onGenericMotionEvent(event);
	}
	/*(non-Javadoc)
	* @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	*/
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Sends key input to the host with special handling for a mouse back button used as a
		// right button and for Alt chords; the event is always consumed.
		int repeatCount = event.getRepeatCount();
		int action = event.getAction();
		int flags = event.getFlags();
		// A back key from a mouse is treated as a secondary button at the last tracked pointer
		// position.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getSource()==InputDevice.SOURCE_MOUSE)
		{
			// Only the first down is sent; repeats and extra downs while the button is held are
			// ignored until the up.
			if (action == KeyEvent.ACTION_DOWN && repeatCount == 0 && !m_bRightMouseButtonDown)
			{
				m_bRightMouseButtonDown = true;
				// The inverse matrix is refreshed here and reused for the matching up and for the
				// motion sent while the button is held.
				m_Matrix.invert(m_InverseMatrix);
				
				float[] hostCoordinates = new float[2];
		        float[] viewCoordinates = new float[2];
		        //convert view coordinates to host screen coordinates
		        viewCoordinates[0] = m_TrackedMousePosition.x;
		        viewCoordinates[1] = m_TrackedMousePosition.y;
		        m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
		        NativeInterface.Native_sendTouchEvent(RBUTTON_DOWN, (int)hostCoordinates[0], (int)hostCoordinates[1]);
	        }
	        else if (action == KeyEvent.ACTION_UP && m_bRightMouseButtonDown)
	        {
	        	// The up uses the tracked position at release time, so a right drag ends where the
	        	// pointer stopped.
	        	m_bRightMouseButtonDown = false;
                
                float[] hostCoordinates = new float[2];
		        float[] viewCoordinates = new float[2];
		        //convert view coordinates to host screen coordinates
		        viewCoordinates[0] = m_TrackedMousePosition.x;
		        viewCoordinates[1] = m_TrackedMousePosition.y;
		        m_InverseMatrix.mapPoints(hostCoordinates, viewCoordinates);
				NativeInterface.Native_sendTouchEvent(RBUTTON_UP, (int)hostCoordinates[0], (int)hostCoordinates[1]);
	        }
			return true;
		}
		// Text only comes with ACTION_MULTIPLE and KEYCODE_UNKNOWN, when one event carries a whole
		// string; otherwise an empty string is sent.
		String sCharacters = new String("");
		if(action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			sCharacters = event.getCharacters();
		}
		int metaState = event.getMetaState();
		// normalizeMetaState needs API 11 or higher; older platforms send the raw meta state.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			metaState = KeyEvent.normalizeMetaState(metaState);
		}
		// The character is resolved using only Shift and Caps Lock, so Alt or Ctrl do not turn it
		// into another glyph; the raw meta state is read here, not the normalized one.
		int unicodeChar = event.getUnicodeChar(event.getMetaState() & (KeyEvent.META_SHIFT_MASK | KeyEvent.META_CAPS_LOCK_ON));
		if(keyCode==KeyEvent.KEYCODE_9)
			nineKeyDown = true;
		else
			nineKeyDown = false;
		// Alt presses are not sent at once. Alt is sent only with a printable key, or as a down
		// and up pair when it is released alone.
		if(keyCode==KeyEvent.KEYCODE_ALT_LEFT || keyCode==KeyEvent.KEYCODE_ALT_RIGHT) {
			// An Alt down clears both flags for a new chord.
			if(action == KeyEvent.ACTION_DOWN) {
				m_bAltDownSent = false;
				m_bAltKeyTracked = false;
				return true;
			}
			else if(action == KeyEvent.ACTION_UP && m_bAltKeyTracked == false) {
				// Released alone: a down is sent first if none went out, then the up, so the host
				// sees a full Alt press.
				if(m_bAltDownSent == false) {
					// Send Down then up of Alt Key as a pair
					NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, 0, flags, metaState, 0, "");
					m_bAltDownSent = true;
				}
				NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, 1, flags, metaState, 0, "");
				return true;
			}
		}
		else if(event.isAltPressed()) {
			// A tracked key with Alt held is swallowed, and the flag stops the later Alt release
			// from being sent as a lone Alt tap.
			if(event.isTracking())
			{
				m_bAltKeyTracked = true;
				return true;
			}
			// An Alt down is sent once per chord, just before the first key that gives a
			// character.
			if(m_bAltDownSent==false && unicodeChar!=0) {
				NativeInterface.Native_sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, 0, flags, metaState, 0, "");
				m_bAltDownSent = true;
			}
		}
		// Key action codes are passed through unchanged, with the normalized meta state.
		NativeInterface.Native_sendKeyEvent(keyCode, action, flags, metaState, unicodeChar, sCharacters);
		// After a key release, unless it was cancelled, or after a multi-character string, the toggles
		// on the on-screen keyboard extension are cleared.
		if(action == KeyEvent.ACTION_UP && flags != KeyEvent.FLAG_CANCELED || (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
			HostConnecter.m_GGKeyboardExtensionView.clearToggles();
		}
		return true;
	}
	
	/**
	 * Clamps the scale to the range from sessionScaleFactor to MAX_SCALE times that, and the
	 * translation so that the view never goes past the content's top-left or bottom-right edge.
	 */
	private void checkMatrixLimits() {
		float [] values = new float[9]; 
		m_Matrix.getValues(values);
		// Only the X scale is checked, and both axes are set together because zoom is always
		// uniform.
		if(values[Matrix.MSCALE_X]>sessionScaleFactor*MAX_SCALE) {
			values[Matrix.MSCALE_X] = sessionScaleFactor*MAX_SCALE;
			values[Matrix.MSCALE_Y] = sessionScaleFactor*MAX_SCALE;
		} else if(values[Matrix.MSCALE_X]<sessionScaleFactor) {
			values[Matrix.MSCALE_X] = sessionScaleFactor;
			values[Matrix.MSCALE_Y] = sessionScaleFactor;
		}
		// Test against scroll limits
		if(-values[Matrix.MTRANS_X]<0){
			values[Matrix.MTRANS_X] = -(0);
		}
		else if(-values[Matrix.MTRANS_X]>m_Width*values[Matrix.MSCALE_X]-this.getWidth()) {
			// Content narrower than the view is pinned to the left edge. For a 500-pixel-wide
			// session at scale 1 in a 700-pixel view the translation becomes 0.
			if(m_Width*values[Matrix.MSCALE_X] < this.getWidth())
				values[Matrix.MTRANS_X] = -(0);
			else
				values[Matrix.MTRANS_X] = -(m_Width*values[Matrix.MSCALE_X]-this.getWidth());
		} 
		if(-values[Matrix.MTRANS_Y]<0){
			values[Matrix.MTRANS_Y] = -(0);
		}
		else if(-values[Matrix.MTRANS_Y]>m_Height*values[Matrix.MSCALE_X]-this.getHeight()) {
			if(m_Height*values[Matrix.MSCALE_X] < this.getHeight())
				values[Matrix.MTRANS_Y] = -(0);
			else
				values[Matrix.MTRANS_Y] = -(m_Height*values[Matrix.MSCALE_X]-this.getHeight());
		}
		m_currentZoomScale = values[Matrix.MSCALE_X];
		m_Matrix.setValues(values);
	}

	/**
	 * Maps a dirty host rectangle to view pixels and posts a partial invalidate through the
	 * main-looper handler, so the redraw request runs on the main thread. It also tells the owner
	 * the session is connected.
	 */
	public void invalidateFromHost(int left, int top, int right, int bottom) {
		m_Owner.connected();
		// The buffer widens the region by 5 host pixels to the right and below, to cover filtering
		// at the edge after scaling.
		float[] hostPoints = {left, top, right+SCALE_BUFFER, bottom+SCALE_BUFFER};
		// The current matrix is applied now, so a zoom that happens before the message is handled
		// can leave the region slightly off.
		m_Matrix.mapPoints(hostPoints);
		if(m_EventHandler != null) {
			Message msg = Message.obtain(m_EventHandler, INVALIDATE_EVENT_ID, 0, 0);
			Bundle b = new Bundle();
			b.putFloatArray("points", hostPoints);
			msg.setData(b);
			m_EventHandler.sendMessage(msg);
		}
	}

	/**
	 * Host report of the active window's rectangle. The work runs on the UI thread and is
	 * debounced through the handler before the view zooms to it.
	 */
	public void zoomRectFromHost(final int left, final int top, final int right, final int bottom, final boolean bHasToolbarItem) {
		GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// With usingGOMAXfeature set, only rects that carry a toolbar item are used, and a
				// zoom is scheduled only for a non-empty rect that differs from the parent and
				// overlaps the session.
				if(usingGOMAXfeature) { //GOMAX Is being used
					if(HostConnecter.m_GGScreenView == null) return;
					if(bHasToolbarItem == false) return;
				    currentActiveRect.set(left, top, right, bottom);
					zoomRectsChanged = true;
					m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
					if(!currentActiveRect.isEmpty() && !currentActiveRect.equals(currentParentRect) && currentActiveRect.intersects(0,0,m_Width, m_Height)) 
						m_EventHandler.sendEmptyMessageDelayed(GOMAX_ACTIVE_ZOOM_ID, GOMAX_ACTIVE_ZOOM_DELAY);
				} else { //No GOMAX
					if(m_EventHandler != null) {
						// Any earlier pending zoom is cancelled, so only the last rect inside the
						// 500 ms window is used.
						m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
						currentActiveRect.set(left, top, right, bottom);
						zoomRectsChanged = true;
						m_EventHandler.sendEmptyMessageDelayed(ZOOM_RECT_EVENT_ID, RECT_EVENT_DELAY);
					}
				}
			}
		});
	}

	/**
	 * Records the outline drawn during a host window size or move, and repaints that area.
	 */
	public void sizeMoveRectFromHost(int left, int top, int right, int bottom) {
		m_SizeMoveRect.set(left, top, right, bottom);
		this.invalidateFromHost(left, top, right, bottom);
	}
	
	/**
	 * Forces a zoom even when the rects were not marked as changed.
	 */
	private void zoomToActiveRect() {
	    zoomRectsChanged = true;
		autoZoomAndPan(true, true, currentActiveRect);
	}
	
	/**
	 * Returns the largest uniform scale that fits the rectangle into the no-keyboard view, clamped
	 * to the zoom range. For a 400x200 rect in an 800x600 view, the width ratio is 2 and 200*2 =
	 * 400 fits the height, so the result is 2.
	 */
	private float calcZoomScale(int left, int top, int right, int bottom) {
		float rectWidth = right - left;
		float rectHeight = bottom - top;
		float ratioWidth = noKeyboardViewWidth / rectWidth;
		float ratioHeight = noKeyboardViewHeight / rectHeight;
		float newScale;
		// The width ratio wins whenever the scaled height still fits; otherwise the height ratio
		// is tried. The last two branches only apply if neither fits.
		if(rectHeight*ratioWidth<=noKeyboardViewHeight) {
			newScale = ratioWidth;
		}
		else if(rectWidth*ratioHeight<=noKeyboardViewWidth) {
			newScale = ratioHeight;
		}
		else if(ratioWidth > ratioHeight) {
			newScale = ratioWidth;
		} 
		else {
			newScale = ratioHeight;
		}
		
		// Just to cover any corner cases
		if(newScale > sessionScaleFactor*MAX_SCALE)
			newScale = sessionScaleFactor*MAX_SCALE;
		else if(newScale<sessionScaleFactor)
			newScale = sessionScaleFactor;
		return newScale;
	}
	
	/**
	 * Chooses between zooming and panning from the host's rects, and does nothing while auto-zoom
	 * is off or a host touch call is under way. With usingGOMAXfeature it follows the focus,
	 * parent and caret rules; otherwise it zooms to the active rect or back to full view.
	 */
	private void autoZoomAndPan(boolean immediate, boolean resetZoomToCurrent, Rect activeRect) {
		if(m_bIsAutoZoom && !m_bInHostCall) {
			if(usingGOMAXfeature)
			{
				m_EventHandler.removeMessages(GOMAX_ZOOM_ID);
				m_EventHandler.removeMessages(GOMAX_ACTIVE_ZOOM_ID);
				// A non-null rect means zoom straight to the active rect, and the flag records
				// that GOMAXFocusRect should not treat a matching parent as a change.
				if(activeRect != null) { //GOMax says we should be zooming to this rect
					bZoomedToActiveRect = true;
					if (zoomRectsChanged || resetZoomToCurrent)
						zoomToRect((int)currentActiveRect.left,(int)currentActiveRect.top,(int)currentActiveRect.right,(int)currentActiveRect.bottom);
					zoomRectsChanged = false;
				} else { //GOMax says we should be zooming to the parent and panning to this rect
					bZoomedToActiveRect = false;
					// zoomRect refers to the same object as currentParentRect, so the union below
					// also grows the stored parent rect that later equality checks in
					// GOMAXFocusRect compare against.
					Rect zoomRect = currentParentRect;
					zoomRect.union(currentFocusRect); //To prevent zooming in on nothing
					boolean zoomNeeded = true;
					if (zoomRectsChanged || resetZoomToCurrent)
					{
						// After a manual pinch, zoom is redone only when the focused rect, scaled
						// by the current zoom, is wider or taller than the no-keyboard view.
						if(bIsManuallyZoomed && !currentFocusRect.isEmpty()) //check to see if the focus rect is larger than the screen. For manually zoomed situations we only want to zoom out if the focus rect won't fit.
						{
							int rectW = (int)(currentFocusRect.width() * m_currentZoomScale);
							int rectH = (int)(currentFocusRect.height() * m_currentZoomScale);
							if(rectW > noKeyboardViewWidth || rectH > noKeyboardViewHeight)
								zoomNeeded = true;
							else
								zoomNeeded = false;
						}
						if(zoomNeeded)
							zoomToRect((int)zoomRect.left,(int)zoomRect.top,(int)zoomRect.right,(int)zoomRect.bottom);
					}
					zoomRectsChanged = false;
					// With the keyboard up, the caret is kept in view if the element wants the
					// keyboard and the caret lies inside the focus rect. Otherwise the focus rect
					// is used, and then the parent.
					if (m_bIsKeyboardShowing)
					{
						Rect visibleRect = new Rect();
						visibleRect.setEmpty();
						if (!currentCaretRect.isEmpty() && currentKeyboardStateForFocusRect && Rect.intersects(currentCaretRect, currentFocusRect))
							visibleRect.set(currentCaretRect);
						else if (!currentFocusRect.isEmpty())
							visibleRect.set(currentFocusRect);
						else
							visibleRect.set(currentParentRect);
						if (!visibleRect.isEmpty())
							scrollRectToVisible((int)visibleRect.left, (int)visibleRect.top, (int)visibleRect.right, (int)visibleRect.bottom);
					}
					else if (bIsManuallyZoomed)
					{
						Rect visibleRect = new Rect();
						visibleRect.setEmpty();
						if (!currentCaretRect.isEmpty() && currentKeyboardStateForFocusRect && Rect.intersects(currentCaretRect, currentFocusRect))
							visibleRect.set(currentCaretRect);
						else if (!currentFocusRect.isEmpty())
							visibleRect.set(currentFocusRect);
						if (!visibleRect.isEmpty())
							scrollRectToVisible((int)visibleRect.left, (int)visibleRect.top, (int)visibleRect.right, (int)visibleRect.bottom);
					}
				}
			}
			else //GOMAX not in use
			{
				// A direct call supersedes any pending debounced zoom.
				m_EventHandler.removeMessages(ZOOM_RECT_EVENT_ID);
				if(zoomRectsChanged || resetZoomToCurrent) {
					// An empty rect or one that covers the whole session resets to the base scale;
					// a rect fully outside the session leaves the view as it is.
					if(currentActiveRect.isEmpty()) {
						resetZoomToFull(); // We have no rect to zoom to
					}
					else if(currentActiveRect.contains(0, 0, m_Width, m_Height)) {
					    resetZoomToFull(); // We have a rect to zoom to but it is full screen
					}
					else if(currentActiveRect.intersects(0, 0, m_Width, m_Height)){
						zoomToRect((int)currentActiveRect.left,(int)currentActiveRect.top,(int)currentActiveRect.right,(int)currentActiveRect.bottom);
					}
					zoomRectsChanged = false;
				}
			}
		}
	}
	/**
	 * Replaces the matrix with one that fits the rect, centred in the no-keyboard view and clamped
	 * to the session edges.
	 */
	private void zoomToRect(int left, int top, int right, int bottom) {
		// A rect entirely outside the session falls back to the full session.
		if(left>m_Width || top>m_Height || right<0 || bottom<0) {
			left = 0;
			top = 0;
			right = m_Width;
			bottom = m_Height;
		}
		// Partial overlap is clipped to the session bounds; an inverted rect after clipping also
		// falls back to the full session.
		if(left<0) left = 0;
		if(top<0) top = 0;
		if(right>m_Width) right = m_Width;
		if(bottom>m_Height) bottom = m_Height;
		if(left>right || top>bottom) {
			// Rectangle is not valid, got two points in the wrong order maybe?
			left = 0;
			top = 0;
			right = m_Width;
			bottom = m_Height;
		}
		float scaleFactor = calcZoomScale(left, top, right, bottom);
		// The centring offset is left*scale minus half the unused width. For left 100, right 500,
		// scale 2 and an 800-pixel view, 800 - 800 = 0, so the offset is 200.
		int xOffset = (int)((left*scaleFactor)-((noKeyboardViewWidth-(int)((right-left)*scaleFactor))/2));
		if(xOffset<0){
			xOffset = 0;
		}
		else if(xOffset>m_Width*scaleFactor-noKeyboardViewWidth) {
			// Offsets are clamped so the right edge of the scaled session is not pulled past the
			// view; the same is done for Y below.
			xOffset = (int)(m_Width*scaleFactor-noKeyboardViewWidth);
		}
		int yOffset = (int)((top*scaleFactor)-((noKeyboardViewHeight-(int)((bottom-top)*scaleFactor))/2)); 
		if(yOffset<0){
			yOffset = 0;
		}
		else if(yOffset>m_Height*scaleFactor-noKeyboardViewHeight) {
			yOffset = (int)(m_Height*scaleFactor-noKeyboardViewHeight);
		}
		
		// The matrix is reset first, so only the scale and translation set here remain.
		m_Matrix.reset();
		float [] values = new float[9]; 
		m_Matrix.getValues(values);
		values[Matrix.MSCALE_X] = scaleFactor;
		values[Matrix.MSCALE_Y] = scaleFactor;
		values[Matrix.MTRANS_X] = -(xOffset);
		values[Matrix.MTRANS_Y] = -(yOffset);
		m_currentZoomScale = values[Matrix.MSCALE_X];
		m_Matrix.setValues(values);
		
		invalidate();
	}
	
	/**
	 * Returns to the base scale with no translation, showing the session from its top-left corner.
	 */
	private void resetZoomToFull() {
		float [] values = new float[9]; 
		m_Matrix.getValues(values);
		values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = sessionScaleFactor;
		values[Matrix.MTRANS_X] = values[Matrix.MTRANS_Y] = 0;
		m_currentZoomScale = values[Matrix.MSCALE_X];
		m_Matrix.setValues(values);
		invalidate();
	}
	
	/**
	 * Pans the least amount needed to bring a host rectangle into the current view at the current
	 * zoom, without changing the scale.
	 */
	private void scrollRectToVisible(int left, int top, int right, int bottom) {
		float [] values = new float[9]; 
		m_Matrix.getValues(values);
		// The visible window in scaled content pixels runs from minus the translation to that plus
		// the view size.
		float topLeftAfterTransform = -values[Matrix.MTRANS_X];
		float topTopAfterTransform = -values[Matrix.MTRANS_Y];
		float bottomRightAfterTransform = topLeftAfterTransform + this.getWidth();
		float bottomBottomAfterTransform = topTopAfterTransform + this.getHeight();
		// Compound assignment truncates each scaled coordinate back to int.
		left *= m_currentZoomScale;
		top *= m_currentZoomScale;
		right *= m_currentZoomScale;
		bottom *= m_currentZoomScale;
		// The pan margin is added on an axis only if the padded rect still fits in the view on
		// that axis.
		if((((right - left) + 2* PAN_MARGIN) <=  (bottomRightAfterTransform-topLeftAfterTransform)))
		{
			left -= PAN_MARGIN;
			right += PAN_MARGIN;
		}
		if((((bottom - top) + 2* PAN_MARGIN) <=  (bottomBottomAfterTransform-topTopAfterTransform)))
		{
			top -= PAN_MARGIN;
			bottom += PAN_MARGIN;
		}
		// Moving left or up shows the rect's leading edge; moving right or down shifts just enough
		// to show its far edge, unless the rect is larger than the view.
		if(left<topLeftAfterTransform) {
			values[Matrix.MTRANS_X] = -(left);
		} else if(right>bottomRightAfterTransform) {
			if((right-left)>=(bottomRightAfterTransform-topLeftAfterTransform)) {
				// Rect is wider than the view, show its left edge
				values[Matrix.MTRANS_X] = -(left);
			}
			else {
				values[Matrix.MTRANS_X] -= (right-bottomRightAfterTransform);
			}
		} 
		// The result is clamped so the view never goes past the scaled session's edges.
		if(values[Matrix.MTRANS_X]>0){
			values[Matrix.MTRANS_X] = 0;
		}
		else if(-values[Matrix.MTRANS_X]>m_Width*m_currentZoomScale-this.getWidth()) {
			values[Matrix.MTRANS_X] = -(int)(m_Width*m_currentZoomScale-this.getWidth());
		}
		if(top<topTopAfterTransform) {
			values[Matrix.MTRANS_Y] = -(top);
		} else if(bottom>bottomBottomAfterTransform) {
			if((bottom-top)>=(bottomBottomAfterTransform-topTopAfterTransform)) {
				// Rect is taller than the view, show its top edge
				values[Matrix.MTRANS_Y] = -(top);
			} 
			else {
				values[Matrix.MTRANS_Y] -= (bottom-bottomBottomAfterTransform);
			}
		} 
		if(values[Matrix.MTRANS_Y]>0){
			values[Matrix.MTRANS_Y] = 0;
		}
		else if(-values[Matrix.MTRANS_Y]>m_Height*m_currentZoomScale-this.getHeight()) {
			values[Matrix.MTRANS_Y] = -(int)(m_Height*m_currentZoomScale-this.getHeight());
		}
		m_currentZoomScale = values[Matrix.MSCALE_X];
		m_Matrix.setValues(values);
		invalidate();
	}
	
	/**
	 * Turning auto-zoom off also drops any zoom back to the base scale; turning it on only shows
	 * the notification.
	 */
	public void toggleAutoZoom() {
		m_bIsAutoZoom = !m_bIsAutoZoom;
		m_Owner.showAutoZoomNotification(m_bIsAutoZoom);
		if(!m_bIsAutoZoom)
			resetZoomToFull();
	}
	
	/**
	 * Shows or hides the soft keyboard and opens a 500 ms window in which onSizeChanged will not
	 * read the resize as a keyboard change of its own.
	 */
	public void toggleKeyboard() {
		m_bExpectingWindowSizeChange = true;
		if(!m_bIsKeyboardShowing) {
			InputMethodManager imm = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		else {
			InputMethodManager imm = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
		// The timeout closes the expecting-size-change window even if no resize arrives.
		m_EventHandler.sendEmptyMessageDelayed(HostScreenView.KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID, KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT);
		m_EventHandler.sendEmptyMessage(HostScreenView.KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
		// The flag flips after the visibility message is posted but before it is handled, so the
		// handler sees the new state and shows or hides the keyboard extension to match.
		m_bIsKeyboardShowing = !m_bIsKeyboardShowing;
	}

	/**
	 * Brings the keyboard back after a tap inside the focused rect, when it is hidden, the element
	 * wants it and auto keyboard is enabled.
	 */
	public void checkForReshowKeyboard( int x, int y) {
        if (currentFocusRect == null) return;
        if (currentFocusRect.contains(x, y) && m_bIsKeyboardShowing == false && currentKeyboardStateForFocusRect && m_bAutoKeyboard)
        	toggleKeyboard();

	}
	
	/**
	 * Runs each posted message on the main thread, branching on its id.
	 */
	public void eventSignal(int eventID, Message msg) {
		// The delayed single-touch timer fired with the finger still down and alone, so the left
		// button goes down at the landing point and later moves become a drag.
		if(eventID == HostScreenView.TOUCH_DOWN_EVENT_ID) {
			m_bDownSendToHost = true;
			m_bInHostCall = true;
            NativeInterface.Native_sendTouchEvent(HostScreenView.LBUTTON_DOWN, (int)m_FirstFingerDownPointInHostCoords[0], (int)m_FirstFingerDownPointInHostCoords[1]);
		}
		else if(eventID == HostScreenView.SCROLLING_NOTIFICATION_EVENT_ID) {
			m_Owner.showScrollingNotification(false);
		}
		else if(eventID == HostScreenView.HIDE_KEYBOARD_EVENT_ID) {
			// Hides the keyboard through the view the handler targets, and only if it is showing.
			if(m_bIsKeyboardShowing && HostConnecter.m_GGScreenView!=null) {
				HostConnecter.m_GGScreenView.toggleKeyboard();
			}
		}
		else if(eventID == HostScreenView.KEYBOARD_VISIBILITY_CHANGE_EVENT_ID) {
			// Marks the toggle so the next size change on a device with a hardware keyboard
			// re-runs auto-zoom, then shows or hides the keyboard extension to match.
			m_bExtendedKeyboardToggled = true;
			if(m_bIsKeyboardShowing)
				m_Owner.showKeyboardExtension();
			else
				m_Owner.hideKeyboardExtension();
		}
		else if(eventID == HostScreenView.KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID) {
			m_bExpectingWindowSizeChange = false;
		}
        else if(eventID == HostScreenView.CHECK_RESOLUTION_EVENT_ID) {
            // Works out the session resolution the view now calls for, with the same rules as
            // session start, and resizes the session if it differs.
            int newWidth = this.getWidth();
            int newHeight = this.getHeight();
            int width = newWidth;
            int height = newHeight;
            if(newWidth != 0 && newHeight != 0)
            {
            	StartupSettings settings = new StartupSettings();
            	settings.readSettings(GoGlobalActivity.mainActivity);

            	width = 0;
            	height = 0;
            	
            	try
            	{
            		// A "-geometry WxH" argument has priority. For "-geometry 1024x768 -x" the
            		// text after offset 10 is "1024x768 -x", giving a width of 1024 and a height
            		// of 768; any parse error falls back to the settings.
            		int nGeometryIndex = m_Owner.commandLine.indexOf("-geometry");
            		if (nGeometryIndex != -1 && m_Owner.commandLine.length() > nGeometryIndex+11)
            		{
            			String temp = m_Owner.commandLine.substring(nGeometryIndex+10);
            			int x = temp.indexOf("x");
            			int end = temp.indexOf(" ");
            			if (end == -1)
            				end = temp.length();
            			String widthString = temp.substring(0, x);
            			String heightString = temp.substring(x+1, end);
            			width = Integer.parseInt(widthString);
            			height = Integer.parseInt(heightString);
            		}
            	}
            	catch (Exception ex)
            	{
            		width = height = 0;
            	}
            	// With an explicit geometry the scale is the smaller of the two axis ratios, so
            	// the whole session fits in the view.
            	if((width != 0) && (height != 0))
            	{
            		sessionScaleFactor = Math.min(newWidth/(float)width, newHeight/(float)height);
            	}
            	else
            	{
        			// With no configured resolution the session takes the view size divided by the
        			// base scale. The scale is set again here from the density rule, because a
        			// geometry or configured size may have changed it.
        			if(settings.m_resolutionWidth == 0 && settings.m_resolutionHeight == 0) {
        				sessionScaleFactor = 1;
        				if(settings.m_scaleSessionResolution) {
        					DisplayMetrics metrics = new DisplayMetrics();
        					((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        					if(metrics.density >= 2.0f)
        						sessionScaleFactor = 2;
        				}
        				width = (int)(newWidth/sessionScaleFactor);
        				height = (int)(newHeight/sessionScaleFactor);
        			}
        			else {
        				// With one dimension configured, the other follows the view's aspect
        				// ratio.
        				if(settings.m_resolutionWidth==0) {
        					height = settings.m_resolutionHeight;
        					width = (int)((newWidth / (float)newHeight) * m_Height);
        				}
        				else if(settings.m_resolutionHeight==0) {
        					width = settings.m_resolutionWidth;
        					height = (int)((newHeight / (float)newWidth) * m_Width);
        				}
        				else {
        					width = settings.m_resolutionWidth;
        					height = settings.m_resolutionHeight;
        				}
        				sessionScaleFactor = Math.min(newWidth/(float)width, newHeight/(float)height);
        			}
            	}
    			// Each dimension has a floor of 100 host pixels.
    			if(width < 100)	width = 100;
    			if(height < 100) height = 100;
            }
            // changeResolution reallocates the bitmap and tells the host only when the size
            // actually changed.
            if(width != m_Width || height != m_Height) {
            	changeResolution(width, height);
				HostConnecter.m_GGToolbarView.setToolbarButtonTextVisiblity();
            }
		}
		else if(eventID == HostScreenView.SESSION_READY_EVENT_ID) {
			// Session start runs once, and only when the view has a nonzero size; otherwise the
			// message has no effect.
			if(!m_bSessionStarted) {
		        int newWidth = this.getWidth();
		        int newHeight = this.getHeight();
		        if(newWidth != 0 && newHeight != 0)
		        {
		        	StartupSettings settings = new StartupSettings();
		        	settings.readSettings(GoGlobalActivity.mainActivity);
			
					int width;
					int height;
					
					try
	            	{
						width = 0;
						height = 0;
	            		int nGeometryIndex = m_Owner.commandLine.indexOf("-geometry");
	            		if (nGeometryIndex != -1 && m_Owner.commandLine.length() > nGeometryIndex+11)
	            		{
	            			String temp = m_Owner.commandLine.substring(nGeometryIndex+10);
	            			int x = temp.indexOf("x");
	            			int end = temp.indexOf(" ");
	            			if (end == -1)
	            				end = temp.length();
	            			String widthString = temp.substring(0, x);
	            			String heightString = temp.substring(x+1, end);
	            			width = Integer.parseInt(widthString);
	            			height = Integer.parseInt(heightString);
	            		}
	            	}
	            	catch (Exception ex)
	            	{
	            		width = height = 0;
	            	}
					// An explicit geometry sets the session size directly, and the scale is fitted
					// to the view.
					if((width != 0) && (height != 0))
					{
						m_Width = width;
						m_Height = height;
						sessionScaleFactor = Math.min(newWidth/(float)m_Width, newHeight/(float)m_Height);
					}
					else
					{
		        		if(settings.m_resolutionWidth == 0 && settings.m_resolutionHeight == 0) {
		        			m_Width = (int)(newWidth/sessionScaleFactor);
		        			m_Height = (int)(newHeight/sessionScaleFactor);
		        		}
		        		else {
		        			if(settings.m_resolutionWidth==0) {
		        				m_Height = settings.m_resolutionHeight;
		        				m_Width = (int)((newWidth / (float)newHeight) * m_Height);
		        			}
		        			else if(settings.m_resolutionHeight==0) {
		        				m_Width = settings.m_resolutionWidth;
		        				m_Height = (int)((newHeight / (float)newWidth) * m_Width);
		        			}
		        			else {
		        				m_Width = settings.m_resolutionWidth;
		        				m_Height = settings.m_resolutionHeight;
		        			}
		        			sessionScaleFactor = Math.min(newWidth/(float)m_Width, newHeight/(float)m_Height);
		        		}
					}
	        		if(m_Width < 100)	m_Width = 100;
	        		if(m_Height < 100) m_Height = 100;
					// A collection is requested before allocating the ARGB_8888 frame bitmap,
					// which takes 4 bytes per host pixel.
					System.gc(); 
					m_Bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
					// The connection thread starts only after the bitmap and session size exist,
					// since host drawing and invalidation use them.
					m_Owner.StartConnectionThread();
					m_bSessionStarted = true;
					m_Matrix.reset();
					m_currentZoomScale = sessionScaleFactor;
					// The initial view shows the whole session at the base scale, from the
					// top-left corner.
					m_Matrix.setScale(sessionScaleFactor,sessionScaleFactor);
					invalidate();
				}
			}
		}
		else if(eventID == HostScreenView.CLEAR_BITMAP_EVENT_ID) {
			if(m_Bitmap != null) {
				// The bitmap is cleared to fully transparent, so the view's background shows
				// through until the host draws again.
				m_Bitmap.eraseColor(0x00000000);
				invalidate();
			}
		}
		else if(eventID == HostScreenView.INVALIDATE_EVENT_ID) {
			Bundle b = msg.getData();
			float [] array = b.getFloatArray("points");
			// The points were mapped to view coordinates when posted: left, top, right, bottom.
			invalidate((int)array[0], (int)array[1], (int)array[2], (int)array[3]);
		}
		else if(eventID == HostScreenView.ZOOM_RECT_EVENT_ID) {
			zoomToActiveRect();
		}
		else if(eventID == HostScreenView.TOOLBAR_SHOW_EVENT_ID) {
			 HostConnecter.m_GGHostConnecter.showToolbar();
		}
		else if(eventID == HostScreenView.GOMAX_ZOOM_ID) {
			// Debounced focus change: if the focused element's wish for the keyboard differs from
			// the current state and auto keyboard is enabled, the keyboard is toggled instead of
			// zooming now.
			keyboardChanged = false;
			if(currentKeyboardStateForFocusRect) { // focused element wants the keyboard
				if(!m_bIsKeyboardShowing && m_bAutoKeyboard)
					toggleKeyboard();
				else
					autoZoomAndPan(true, false, null);
			} else {
				if(m_bIsKeyboardShowing && m_bAutoKeyboard)
					toggleKeyboard();
				else
					autoZoomAndPan(true, false, null);
			}
		}
		else if(eventID == HostScreenView.GOMAX_ACTIVE_ZOOM_ID) {
			zoomToActiveRect();
		}
        else if(eventID == HostScreenView.VIEW_SIZE_CHANGED_ID) {
        	// A full rezoom is forced only when the keyboard is hidden; with it showing, only the
        	// pan rules run. The limits are then re-applied for the new view size.
        	autoZoomAndPan(true, !m_bIsKeyboardShowing, null);
	        checkMatrixLimits();
		}
	}

	/**
	 * Host report of the focused element, its parent and whether it wants the keyboard. The zoom
	 * is debounced and not scheduled during a touch gesture.
	 */
	public void GOMAXFocusRect( Rect newFocusRect, Rect newParentRect, boolean bKeyboardShowing )
	{
		usingGOMAXfeature = true;
		m_EventHandler.removeMessages(HostScreenView.GOMAX_ACTIVE_ZOOM_ID);
		boolean parentChanged = !currentParentRect.equals(newParentRect);
		boolean focusChanged = !currentFocusRect.equals(newFocusRect);
		// Right after zooming to an active rect that equals the new parent and contains the focus,
		// the update counts as unchanged, so the view does not jump.
		if(bZoomedToActiveRect && currentActiveRect.equals(newParentRect) && newParentRect.contains(newFocusRect))
		{
			parentChanged = false;
			focusChanged = false;
		}
		// A new parent cancels the manual-zoom restriction so the view can zoom to it.
		if(parentChanged) bIsManuallyZoomed = false;
		
		zoomRectsChanged = zoomRectsChanged || focusChanged || parentChanged;
		// Change flags are ORed in, so changes reported while a gesture held the zoom back are
		// kept until the next report outside a gesture.
		keyboardChanged = keyboardChanged || currentKeyboardStateForFocusRect != bKeyboardShowing;
		
		// The passed Rect objects are stored by reference.
		currentFocusRect = newFocusRect;
		currentParentRect = newParentRect;
		currentKeyboardStateForFocusRect = bKeyboardShowing;

		if((zoomRectsChanged || keyboardChanged) && !bInAGesture)
		{
			m_EventHandler.removeMessages(HostScreenView.GOMAX_ZOOM_ID);
			m_EventHandler.sendEmptyMessageDelayed(HostScreenView.GOMAX_ZOOM_ID, HostScreenView.GOMAX_ZOOM_DELAY);
		}
	}
	
	public void GOMAXPanRect( Rect newCaretRect )
	{
		usingGOMAXfeature = true;
		boolean caretChanged = !currentCaretRect.equals(newCaretRect);
		
		currentCaretRect = newCaretRect;
		
		// The caret is followed only when it moved, the focused element wants the keyboard and no
		// touch gesture is under way.
		if(caretChanged && currentKeyboardStateForFocusRect && !bInAGesture) //Caret changed and focus wants the keyboard.
			scrollRectToVisible((int)newCaretRect.left, (int)newCaretRect.top, (int)newCaretRect.right, (int)newCaretRect.bottom);
	}
	
	/**
	 * Asking for the toolbar container also switches the view into usingGOMAXfeature mode.
	 */
	public RelativeLayout  getGOMaxToolbarContainer( )
	{
		usingGOMAXfeature = true;
		return m_Owner.getGOMaxToolbarContainer();
	}

	/**
	 * Forwards a key with its direction to the native side.
	 */
	public void sendKeyCode( int keyCode, boolean direction )
	{
		NativeInterface.Native_GOMAXsendKeyEvent(keyCode, direction);
	}
	
	/**
	 * Replaces the frame bitmap with one of the new size, tells the native side the new
	 * resolution, and resets the view to the base scale.
	 */
	private void changeResolution(int width, int height) {
		if(this.m_Bitmap != null) {
			this.m_Bitmap.recycle();
			this.m_Bitmap = null;
		}
		m_Width = width;
		m_Height = height;
		System.gc(); 
		m_Bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
		// The new bitmap is allocated before the native side is told, so the host's next frame has
		// somewhere to draw.
		NativeInterface.Native_sendResolutionChangedEvent(width, height);
		m_Matrix.reset();
		m_currentZoomScale = sessionScaleFactor;
		m_Matrix.setScale(sessionScaleFactor,sessionScaleFactor);
	}
	
	/**
	 * A configuration change such as a rotation opens the same expecting-size-change window as a
	 * keyboard toggle, so the resize it causes is not read as a keyboard opening.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		m_bExpectingWindowSizeChange = true;
		m_EventHandler.sendEmptyMessageDelayed(HostScreenView.KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT_ID, KEYBOARD_WINDOW_SIZE_CHANGE_TIMEOUT);
		super.onConfigurationChanged(newConfig);
	}
	
	/*
	 * This method is called every time the view is resized in any way whether is has become visible or a window resize has occurred.
	 * The logic here is to determine when the keyboard becomes visible and disappears as well as knowing when we need to zoom to 
	 * the rects sent from the host based on the view size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Nothing is scheduled before the first layout's size is known, because m_bFirstDraw stays
		// true until the first onDraw.
		Configuration config = getResources().getConfiguration();
		// With a hardware keyboard attached and the activity's device check true, a resize after a
		// keyboard extension toggle re-runs auto-zoom, and any other resize rechecks the
		// resolution.
		if(!m_bFirstDraw && config.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO && GoGlobalActivity.isChromeDevice()) {
			boolean sizeChanged = false;
			if(w != oldw || h != oldh)
				sizeChanged = true;
			if((sizeChanged)) {
				if(this.m_bExtendedKeyboardToggled) {
					m_EventHandler.sendEmptyMessage(VIEW_SIZE_CHANGED_ID);
					m_bExtendedKeyboardToggled = false;
				}
				else
					m_EventHandler.sendEmptyMessageDelayed(CHECK_RESOLUTION_EVENT_ID, SESSION_READY_DELAY);
			}
		}
		else if(!m_bFirstDraw && w!=oldw && h!=oldh) {
			// When both dimensions change, as on a rotation, the soft keyboard is hidden and the
			// session resolution is rechecked after 1000 ms.
			if(m_bIsKeyboardShowing) {
				m_EventHandler.sendEmptyMessage(HostScreenView.HIDE_KEYBOARD_EVENT_ID);
			}
			m_EventHandler.sendEmptyMessageDelayed(CHECK_RESOLUTION_EVENT_ID, SESSION_READY_DELAY);
		}
		else if(!m_bFirstDraw && !m_bExpectingWindowSizeChange) {
			int startingDimension;
			int endingDimension;
			int nSoftKeyboardEventEncountered = 0; // 0 = none, 1 = opened, 2 = closed
			// The larger old or new value of each axis is the base for the 30 percent test.
			if(oldw>w) {
				startingDimension = oldw;
			}
			else startingDimension = w;
			if(oldh>h) {
				endingDimension = oldh;
			}
			else endingDimension = h;
			if(oldw > w || oldh>h) {
				// A drop of more than 30 percent on either axis means the soft keyboard opened.
				// For a height of 1000 shrinking to 600, 400 > 300, so it counts as opened.
				if((oldw - w) > startingDimension*.3 || (oldh-h) > endingDimension*.3) {
                    if(m_bIsKeyboardShowing==false){
                        nSoftKeyboardEventEncountered = 1;
					}
					m_bIsKeyboardShowing = true;
				}
			} else if(oldw < w || oldh < h) {
				if((w - oldw) > startingDimension*.3 || (h-oldh) > endingDimension*.3) {
                    if(m_bIsKeyboardShowing==true){
                        nSoftKeyboardEventEncountered = 2;
					}
					m_bIsKeyboardShowing = false;
				}
			}
			// The extension is updated only when the detected state actually flipped.
			if(nSoftKeyboardEventEncountered>0){
				m_EventHandler.sendEmptyMessage(HostScreenView.KEYBOARD_VISIBILITY_CHANGE_EVENT_ID);
			}
			if(oldw!=w || oldh!=h) {
				m_EventHandler.sendEmptyMessage(VIEW_SIZE_CHANGED_ID);
			}
			// Any expected-change window is closed by this branch; the window size change has been
			// accounted for.
			m_bExpectingWindowSizeChange = false;
		}
		else if(!m_bFirstDraw && (oldw!=w || oldh!=h)) {
				m_EventHandler.sendEmptyMessage(VIEW_SIZE_CHANGED_ID);
		}
	}
	
	/**
	 * Records the no-keyboard view size and schedules session start once the view first has a
	 * nonzero size. After the bitmap exists, later layouts change neither.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The check on a null bitmap limits this to before the session starts, so a later resize
		// from the keyboard does not overwrite the no-keyboard size.
		if(this.getWidth()!=0 && this.getHeight()!=0 && this.m_Bitmap == null) {
			noKeyboardViewWidth = this.getWidth();
			noKeyboardViewHeight = this.getHeight();
			if(m_EventHandler != null)
				m_EventHandler.sendEmptyMessageDelayed(HostScreenView.SESSION_READY_EVENT_ID, SESSION_READY_DELAY);
		}
	}
}
