/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android framework and is served
 * by no registry. It has only the members that GatewayConnection calls and hands each of them on
 * to httpclient 4.5's own DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient
{
	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent)
	{
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	/**
	 * Android's AndroidHttpClient turns redirects off and sets timeouts. This one keeps
	 * DefaultHttpClient's defaults.
	 */
	public static AndroidHttpClient newInstance(String userAgent)
	{
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams()
	{
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException
	{
		return delegate.execute(request, context);
	}

	public void close()
	{
		delegate.getConnectionManager().shutdown();
	}
}
