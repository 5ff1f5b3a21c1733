/*
 * Stand-in for the gateway server, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the POST paths GatewayConnection builds, reads the headers
 * it sends and replies in the XML shapes it parses. Its users, passwords and published items come
 * from a properties file; the sessions it launches run on this machine and stay listed, across
 * the user's logins, until they are destroyed.
 *
 *   java -cp target/classes:target/test-classes gateway.GatewayStandIn 8080 stubs/gateway/gateway.properties
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class GatewayStandIn
{
	/** A session the gateway created for a user on a host. */
	static class Session
	{
		String user;
		String hostId;
		String id;
		String itemPath;
		String authority;
		String credentials;
	}

	private final Properties config;
	private final HttpServer server;
	private final Map<String, String> portalUsers = new HashMap<String, String>();
	private final List<Session> sessions = new ArrayList<Session>();
	private int nextId = 1;

	/**
	 * Configuration: "user.NAME=PASSWORD" for each user; "item.N.name", "item.N.path" and
	 * optionally "item.N.icon" (a PNG file) for each published item, N from 1; "host" for the
	 * address of the hosts it hands out (default localhost).
	 */
	public GatewayStandIn(Properties config, int port) throws IOException
	{
		this.config = config;
		// Listens on the loopback address only; the host property changes only the address written
		// into replies.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/go-global/web/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The sessions it holds, as "user hostId sessionId itemPath". */
	public synchronized List<String> sessions()
	{
		List<String> list = new ArrayList<String>();
		for (Session s : sessions)
			list.add(s.user + " " + s.hostId + " " + s.id + " " + s.itemPath);
		return list;
	}

	public synchronized boolean isLoggedIn(String user)
	{
		return portalUsers.containsValue(user);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring("/go-global/web/".length());
		// A missing or unknown gg_userinstanceid maps to no user, so after the POST check every
		// path but getPortalUser answers 403 until a login succeeds.
		String user = portalUsers.get(header(exchange, "gg_userinstanceid"));
		int status = 200;
		String reply = "";
		if (!exchange.getRequestMethod().equals("POST"))
			status = 405;
		else if (path.equals("getPortalUser"))
		{
			String name = header(exchange, "gg_userName");
			String password = config.getProperty("user." + name);
			if (password == null || !password.equals(header(exchange, "gg_userpassword")))
				status = 401;
			else
			{
				String portalId = UUID.randomUUID().toString();
				portalUsers.put(portalId, name);
				reply = "<rsp><user id=\"" + xml(name) + "\">" + portalId + "</user></rsp>";
			}
		}
		else if (user == null)
			status = 403;
		else if (path.equals("getAllPortalItems"))
			reply = items();
		else if (path.equals("host/getSessions"))
		{
			StringBuilder list = new StringBuilder("<sessions>");
			for (Session s : sessions)
				if (s.user.equals(user))
					list.append("<session hostid=\"").append(s.hostId).append("\" id=\"").append(s.id).append("\"/>");
			reply = list.append("</sessions>").toString();
		}
		else if (path.equals("launchPublishedItem"))
		{
			String item = header(exchange, "gg_itemid");
			String itemPath = config.getProperty("item." + item + ".path");
			if (itemPath == null)
				status = 404;
			else
			{
				Session s = new Session();
				s.user = user;
				s.hostId = "host" + item;
				s.id = String.valueOf(nextId++);
				s.itemPath = itemPath;
				s.authority = "authority" + s.id;
				s.credentials = UUID.randomUUID().toString();
				sessions.add(s);
				reply = "<rsp><hostid>" + s.hostId + "</hostid><sessionid>" + s.id + "</sessionid>" + connection(s)
						+ "<itempath>" + xml(s.itemPath) + "</itempath></rsp>";
			}
		}
		else if (path.equals("ws/connectClient") || path.equals("host/destroyHostSession"))
		{
			Session s = find(user, header(exchange, "gg_hostid"), header(exchange, "gg_sessionid"));
			if (s == null)
				status = 404;
			else if (path.equals("ws/connectClient"))
				reply = "<rsp>" + connection(s) + "</rsp>";
			else
				sessions.remove(s);
		}
		else if (path.equals("releasePortalUser"))
			portalUsers.remove(header(exchange, "gg_userinstanceid"));
		else
			status = 404;

		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// An empty reply is sent with length -1, which the JDK server takes to mean no response
		// body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private Session find(String user, String hostId, String sessionId)
	{
		for (Session s : sessions)
			if (s.user.equals(user) && s.hostId.equals(hostId) && s.id.equals(sessionId))
				return s;
		return null;
	}

	private String connection(Session s)
	{
		return "<hostAddr>" + xml(config.getProperty("host", "localhost")) + "</hostAddr><authority>" + s.authority
				+ "</authority><credentials>" + s.credentials + "</credentials>";
	}

	/** The published items and their icons, with no whitespace between elements. */
	private String items() throws IOException
	{
		StringBuilder icons = new StringBuilder("<iconList>");
		StringBuilder items = new StringBuilder("<item>");
		// Items are read from 1 upward and the loop stops at the first missing name, so a gap in
		// the numbering hides every later item; group, file type and icon size 48 are fixed values
		// in every reply.
		for (int n = 1; config.getProperty("item." + n + ".name") != null; n++)
		{
			String iconId = "";
			String iconFile = config.getProperty("item." + n + ".icon");
			if (iconFile != null)
			{
				iconId = "icon" + n;
				icons.append("<icon><size>48</size><id>").append(iconId).append("</id><hostId>host").append(n)
						.append("</hostId><base64Encoded>")
						.append(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(iconFile))))
						.append("</base64Encoded></icon>");
			}
			String name = xml(config.getProperty("item." + n + ".name"));
			items.append("<publishedItem type=\"publishedItemShortcut\" fileType=\"exe\" groupId=\"1\" groupName=\"Apps\" hostName=\"host")
					.append(n).append("\" iconListId=\"").append(iconId).append("\" iconThumbnailId=\"").append(iconId)
					.append("\" iconTileId=\"").append(iconId).append("\" id=\"").append(n).append("\" itemUrl=\"/item/")
					.append(n).append("\" name=\"").append(name).append("\"/>");
		}
		return "<items>" + icons + "</iconList>" + items + "</item></items>";
	}

	private static String header(HttpExchange exchange, String name)
	{
		String value = exchange.getRequestHeaders().getFirst(name);
		return value != null ? value : "";
	}

	private static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException
	{
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[1]))
		{
			config.load(in);
		}
		GatewayStandIn gateway = new GatewayStandIn(config, Integer.parseInt(args[0]));
		System.out.println("gateway stand-in on port " + gateway.getPort());
	}
}
