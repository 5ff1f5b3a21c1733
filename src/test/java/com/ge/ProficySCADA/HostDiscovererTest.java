/*
 * Checks how HostDiscoverer finds hosts over UDP. The discoverer sends capabilities requests, and
 * the test receives them on a socket bound to the discovery port. It answers with hand-built reply
 * datagrams sent from other loopback addresses. request and reply mirror the datagram layouts, and
 * hosts polls the discoverer's list until it holds the expected count. Tests cover which replies
 * get listed, verification probes, name lookups, rescans and shutdown; the socket and discoverer
 * are created for each test and closed in tearDown.
 */
package com.ge.ProficySCADA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * HostDiscoverer with the Wi-Fi DHCP info set to 127.0.0.1/32, so that its requests go to
 * 127.0.0.1 only; the test answers as hosts would, from loopback addresses.
 */
public class HostDiscovererTest extends AppTestBase
{
	/**
	 * Stands in for the hosts' listening port. The 10 s timeout makes request() fail instead of
	 * hanging when no request arrives.
	 */
	DatagramSocket hostPort;
	HostDiscoverer discoverer;

	@Before
	public void setUp() throws Exception
	{
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		hostPort = new DatagramSocket(new InetSocketAddress("127.0.0.1", HostDiscoverer.GG_PORT));
		hostPort.setSoTimeout(10000);
		// Created after the DHCP info and the host-side socket are in place; each test's first
		// request() expects a request from it.
		discoverer = new HostDiscoverer(app);
	}

	@After
	public void tearDown()
	{
		discoverer.endDiscoverThread();
		hostPort.close();
	}

	/** Receives the next capabilities request and returns where it came from. */
	SocketAddress request() throws Exception
	{
		// A request is an opcode byte followed by the ASCII address; 64 bytes is enough for the
		// bytes the assertions read.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		hostPort.receive(packet);
		assertEquals(HostDiscoverer.SI_REQUEST_SERVER_CAPABILITIES, packet.getData()[0]);
		assertEquals("127.0.0.1", new String(packet.getData(), 1, 9, "US-ASCII"));
		// The sender's address and port are where replies must be sent.
		return packet.getSocketAddress();
	}

	static void reply(String from, SocketAddress to, int opcode, String name, int role) throws Exception
	{
		// Reply layout: opcode in byte 0, the name from byte 1, and the role byte at index
		// SMI_MAX_HOSTNAME + 1, with zeros between. The copy uses name.length() as its byte count,
		// which works for ASCII names no longer than SMI_MAX_HOSTNAME.
		byte[] data = new byte[HostDiscoverer.SMI_MAX_HOSTNAME + 2];
		data[0] = (byte) opcode;
		System.arraycopy(name.getBytes("US-ASCII"), 0, data, 1, name.length());
		data[HostDiscoverer.SMI_MAX_HOSTNAME + 1] = (byte) role;
		// Binding to the given loopback address makes it the reply's source address, which the
		// discoverer reports as the host's IP.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0)))
		{
			socket.send(new DatagramPacket(data, data.length, to));
		}
	}

	HostDiscoverer.host_entry_t[] hosts(int expected)
	{
		// With a null array and size 0, get_host_list returns the count only. The second call
		// fills up to expected entries.
		waitFor(expected + " hosts", () -> discoverer.get_host_list(null, 0) == expected);
		HostDiscoverer.host_entry_t[] entries = new HostDiscoverer.host_entry_t[expected];
		discoverer.get_host_list(entries, expected);
		return entries;
	}

	@Test
	public void hostAndProxyRepliesAreListed() throws Exception
	{
		SocketAddress discovererPort = request();
		reply("127.0.0.2", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "WINHOST",
				HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_WINDOWS);
		reply("127.0.0.3", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "UNIXPROXY",
				HostDiscoverer.SMI_SERVER_ROLE_PROXY | HostDiscoverer.SMI_SERVER_ROLE_UNIX);
		reply("127.0.0.4", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "PORTAL",
				HostDiscoverer.SMI_SERVER_ROLE_PORTAL | HostDiscoverer.SMI_SERVER_ROLE_WINDOWS);
		// The portal-role reply and the notify-hostinfo reply must stay out of the list, leaving
		// only the host and the proxy.
		reply("127.0.0.5", discovererPort, HostDiscoverer.SI_NOTIFY_HOSTINFO, "OTHER",
				HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_WINDOWS);
		HostDiscoverer.host_entry_t[] hosts = hosts(2);
		// The pause gives the other two replies time to be processed before the count is checked
		// again.
		Thread.sleep(300);
		assertEquals(2, discoverer.get_host_list(null, 0));
		// A one-slot array receives one entry, so the return value is the number written, not the
		// total.
		assertEquals(1, discoverer.get_host_list(new HostDiscoverer.host_entry_t[1], 1));

		// The proxy entry is expected first; its Unix role leaves is_windows_host false.
		assertEquals("UNIXPROXY", hosts[0].host_name);
		assertEquals("127.0.0.3", hosts[0].ip_address_string);
		assertFalse(hosts[0].is_windows_host);
		assertEquals("WINHOST", hosts[1].host_name);
		assertEquals("127.0.0.2", hosts[1].ip_address_string);
		assertTrue(hosts[1].is_windows_host);
	}

	@Test
	public void verificationProbeIsHeldUntilTheHostReplies() throws Exception
	{
		// Consumes the discoverer's initial request.
		request();
		long address = HostDiscoverer.ip_address_to_ulong("127.0.0.1");
		// The probe reaches the host port as another request.
		discoverer.send_verification_packet(address);
		SocketAddress discovererPort = request();
		Thread.sleep(300);
		// A probed address isn't listed until a reply comes back from it.
		assertNull(discoverer.find_host_by_address(address));

		reply("127.0.0.1", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "PROBED",
				HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_WINDOWS);
		waitFor("the probed host", () -> discoverer.find_host_by_address(address) != null);
		HostDiscoverer.host_entry_t entry = discoverer.find_host_by_address(address);
		assertEquals("PROBED", entry.host_name);
		assertTrue(entry.latency >= 0);
		assertEquals(1, discoverer.get_host_list(null, 0));
		// A listed host's name also resolves to its address.
		assertEquals("127.0.0.1", discoverer.get_ip_from_url("PROBED"));
	}

	@Test
	public void nameLookupRescanAndEnd() throws Exception
	{
		SocketAddress discovererPort = request();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any thread during the lookups; the previous handler is
		// restored once the list has settled.
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		discoverer.IPFromURL("::1");
		discoverer.IPFromURL("localhost");
		hosts(1);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(new ArrayList<Throwable>(), crashes);
		assertEquals("127.0.0.1", discoverer.get_ip_from_url("localhost"));
		// An unknown name gives an empty string, not null.
		assertEquals("", discoverer.get_ip_from_url("elsewhere"));

		// A rescan empties the list at once and sends a new request, which the test then answers.
		discoverer.initiate_rescan();
		assertEquals(0, discoverer.get_host_list(null, 0));
		discovererPort = request();
		reply("127.0.0.2", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "AGAIN",
				HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_UNIX);
		assertEquals("AGAIN", hosts(1)[0].host_name);

		discoverer.endDiscoverThread();
		// Ending the thread releases the socket, and a reply sent afterwards leaves the list
		// unchanged.
		assertNull(discoverer.m_Socket);
		Thread.sleep(300);
		reply("127.0.0.3", discovererPort, HostDiscoverer.SI_SERVER_CAPABILITIES, "LATE",
				HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_UNIX);
		Thread.sleep(300);
		assertEquals(1, discoverer.get_host_list(null, 0));
	}
}
