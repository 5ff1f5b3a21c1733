/*
 * Stand-in for the remote-session engine: the six native libraries that NativeInterface loads
 * can't be had here. This Robolectric shadow replaces NativeInterface's static block (nothing is
 * loaded) and every native method. A session paints the session bitmap with what its command line
 * names, opens one window and blocks until it is stopped; the input and channel events that reach
 * the engine are kept in order in `events`.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ge.ProficySCADA.NativeInterface;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeInterface.class)
public class ShadowNativeInterface
{
	/** What reached the engine, in order, e.g. "touch 1 40 30" or "key 66 1 2 0 10 ". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The command line of the last session started. */
	public static volatile String lastCommandLine;

	private static final AtomicInteger lastId = new AtomicInteger();
	private static final Map<Integer, CountDownLatch> running = new ConcurrentHashMap<Integer, CountDownLatch>();
	/** Gateway session id to its window's {windowId, sessionId}, so a window keeps its ids. */
	private static final Map<String, int[]> gatewayWindows = new ConcurrentHashMap<String, int[]>();
	private static final Map<Integer, Integer> windowSessions = new ConcurrentHashMap<Integer, Integer>();

	@Implementation
	protected static void __staticInitializer__()
	{
		// The provider is looked up by name first, so it is registered once per JVM however often
		// the class is initialised.
		if (Security.getProvider(AndroidCAStoreProvider.NAME) == null)
			Security.addProvider(new AndroidCAStoreProvider());
	}

	@Resetter
	public static void reset()
	{
		events.clear();
		for (CountDownLatch latch : running.values())
			latch.countDown();
		running.clear();
	}

	/** The colour a session paints for this host and application. */
	public static int colorFor(String host, String application)
	{
		return Color.rgb(40, 80, 120) ^ ((host + "/" + application).hashCode() & 0x7f7f7f);
	}

	/** The value that follows option in the command line, quotes removed; null when absent. */
	public static String option(String commandLine, String option)
	{
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (char c : (commandLine + " ").toCharArray())
		{
			if (c == '"')
				quoted = !quoted;
			else if (c == ' ' && !quoted)
			{
				if (token.length() > 0)
					tokens.add(token.toString());
				token.setLength(0);
			}
			else
				token.append(c);
		}
		int i = tokens.indexOf(option);
		return i >= 0 && i + 1 < tokens.size() ? tokens.get(i + 1) : null;
	}

	@Implementation
	protected int createSessionInstantiatorAND()
	{
		return lastId.incrementAndGet();
	}

	/**
	 * Whatever the command line holds, this returns 0 once stopSCAND or reset releases its latch,
	 * and stopSCAND returns 0 even for a handle that is not running.
	 */
	@Implementation
	protected int startSCAND(String commandLine, int handle, String packageName) throws InterruptedException
	{
		CountDownLatch stop = new CountDownLatch(1);
		running.put(handle, stop);
		lastCommandLine = commandLine;
		String host = option(commandLine, "-h");
		String application = option(commandLine, "-a");

		int color = colorFor(host, application);
		Bitmap bitmap = NativeInterface.getDrawingBitmapFromNative();
		int width = NativeInterface.getSessionWidthFromNative();
		int height = NativeInterface.getSessionHeightFromNative();
		if (bitmap != null)
		{
			bitmap.eraseColor(color);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(24);
			new Canvas(bitmap).drawText(host + (application != null ? " " + application : ""), 10, 40, paint);
		}
		NativeInterface.invalidateRectFromNative(0, 0, width, height);
		NativeInterface.sessionConnectedFromNative();

		// Launches that share a -sessionid value reuse the first launch's window and session ids,
		// and reset clears neither gatewayWindows nor windowSessions nor the id counter.
		String gatewaySession = option(commandLine, "-sessionid");
		int[] window = new int[] { lastId.incrementAndGet(), handle };
		if (gatewaySession != null)
		{
			gatewayWindows.putIfAbsent(gatewaySession, window);
			window = gatewayWindows.get(gatewaySession);
		}
		windowSessions.put(window[0], window[1]);
		NativeInterface.addTaskFromNative(application != null ? application : host, window[0], window[1]);
		Bitmap thumbnail = NativeInterface.changeTaskImageFromNative(window[0], window[1], 32, 32);
		if (thumbnail != null)
			thumbnail.eraseColor(color);
		NativeInterface.setTaskImageFromNative(window[0], window[1]);
		sendWindowEventAND(NativeInterface.checkForTaskEventFromNative(window[0], window[1]), window[0]);

		stop.await();
		running.remove(handle);
		return 0;
	}

	@Implementation
	protected int stopSCAND(int handle)
	{
		CountDownLatch stop = running.get(handle);
		if (stop != null)
			stop.countDown();
		return 0;
	}

	@Implementation
	protected static void sendWindowEventAND(int event, int windowId)
	{
		Integer sessionId = windowSessions.get(windowId);
		if (sessionId == null)
			return;
		if (event == 1)
			NativeInterface.activateTaskFromNative(windowId, sessionId);
		else if (event == 2)
			NativeInterface.removeTaskFromNative(windowId, sessionId);
	}

	private static void record(String type, Object... values)
	{
		StringBuilder line = new StringBuilder(type);
		for (Object value : values)
			line.append(' ').append(value);
		events.add(line.toString());
	}

	@Implementation
	protected static void sendKeyEventAND(int keyCode, int keyAction, int keyFlags, int keyMetaState, int unicodeChar, String charString)
	{
		record("key", keyCode, keyAction, keyFlags, keyMetaState, unicodeChar, charString);
	}

	@Implementation
	protected static void sendTouchEventAND(int pointCount, int x, int y)
	{
		record("touch", pointCount, x, y);
	}

	@Implementation
	protected static void sendExtendedKeyEventAND(int key, int modifier, int state)
	{
		record("extkey", key, modifier, state);
	}

	@Implementation
	protected static void GOMAXsendKeyEventProcessorAND(int key, boolean down)
	{
		record("gomaxkey", key, down);
	}

	@Implementation
	protected static void sendResolutionChangedAND(int width, int height)
	{
		record("resolution", width, height);
	}

	@Implementation
	protected static void sendReconnectMessageCallbackAND(int cb1, int cb2)
	{
		record("reconnect", cb1, cb2);
	}

	@Implementation
	protected static void processDataAvailableAND(long processor, long channel, long parent, int size)
	{
		record("data", processor, channel, parent, size);
	}

	@Implementation
	protected static void processChannelClosedAND(long processor, long channel, long parent)
	{
		record("closed", processor, channel, parent);
	}

	@Implementation
	protected static void processConnectionEndedAND(long processor, long connection, long signal)
	{
		record("ended", processor, connection, signal);
	}

	@Implementation
	protected static void channelProcessorQuitAND(long processor)
	{
		record("quit", processor);
	}

	@Implementation
	protected static void processDataAvailableAND32(int processor, int channel, int parent, int size)
	{
		record("data32", processor, channel, parent, size);
	}

	@Implementation
	protected static void processChannelClosedAND32(int processor, int channel, int parent)
	{
		record("closed32", processor, channel, parent);
	}

	@Implementation
	protected static void processConnectionEndedAND32(int processor, int connection, int signal)
	{
		record("ended32", processor, connection, signal);
	}

	@Implementation
	protected static void channelProcessorQuitAND32(int processor)
	{
		record("quit32", processor);
	}
}
