/*
 * Finds hosts on the local network by UDP: a request is broadcast to the subnet, and a background
 * thread started by the constructor receives replies and records each qualifying server in
 * host_list. Entries can also come from a direct verification request to one address or from a DNS
 * lookup of a name; both run as AsyncTasks. host_list is kept in descending order of numeric
 * address. Every method that reads or changes it is synchronized, so the receive thread and the
 * tasks can share it. endDiscoverThread stops the loop by setting shutdown_flag and closing the
 * socket.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class HostDiscoverer{
    static final int SI_REQUEST_SERVER_CAPABILITIES = 39;
    static final int SI_SERVER_CAPABILITIES = 40;
    static final int BROADCAST_TIME_INTERVAL = 5;
    static final int GG_PORT = 491;
    static final int GG_SESSION_MANAGER_PORT = 10491;
    static final int SI_MAX_HOSTNAME_LENGTH = 16;
    static final int SMI_MAX_HOSTNAME = 260;
    static final int SMI_SERVER_ROLE__UNKNOWN = 0;
    static final int SMI_SERVER_ROLE_APP_INDEPENDENT = 1; /* An application-independent server */
    static final int SMI_SERVER_ROLE_APP_RELAYED = 2; /* An application-relayed server */
    static final int SMI_SERVER_ROLE_RELAY = 3; /* A standalone relay-only server */
    static final int SMI_SERVER_ROLE_PROXY = 4; /* The proxy side of a relay pair */
    static final int SMI_SERVER_ROLE_HOST = 5; /* The host side of a relay pair */
    static final int SMI_SERVER_ROLE_PORTAL = 6; /* A portal for remote clients */
    static final int SMI_SERVER_ROLE_WINDOWS = 0x40;
    static final int SMI_SERVER_ROLE_UNIX = 0x80; 
    static final int SI_NOTIFY_HOSTINFO = 31; 
	Context m_Context=null;
	volatile DatagramSocket m_Socket;
	private ArrayList<host_entry_t> host_list;
	private volatile boolean shutdown_flag;
	long m_broadcastStartTime;
	HostDiscoverer(Context context)
	{
		m_Context = context;
		shutdown_flag = false;
		host_list = new ArrayList<host_entry_t>();
		int nSocketPort = GG_SESSION_MANAGER_PORT;
		m_Socket = null;
		// Creation is retried while it throws. Once a socket exists, broadcasting is enabled on it
		// so the subnet broadcast address can be sent to.
		while(m_Socket == null && nSocketPort < 65535) {
			try 
			{
				m_Socket = new DatagramSocket();
				if(m_Socket != null)
					m_Socket.setBroadcast(true);
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}  
			nSocketPort++;
		}
		if(m_Socket != null) {
			Thread thread = new Thread(
		
				new Runnable()
				{
					public void run() 
					{
						discoverer_thread();
					}
				}
	        );
			// The receive thread starts only if a socket was made; without it, no replies are
			// read.
			thread.setPriority(thread.getThreadGroup().getMaxPriority());
			thread.start();
		}
	}
	
	public void endDiscoverThread() {
		shutdown_flag = true;
		if(m_Socket != null) {
			m_Socket.close();
			m_Socket = null;
		}
	}
	
	void discoverer_thread() {
		
		// This is the start time of the current broadcast. Each reply's latency is measured from
		// here, and initiate_rescan resets it.
		m_broadcastStartTime = System.currentTimeMillis();
		send_broadcast();
		while(shutdown_flag == false) {
            inPacket packet = get_broadcast_packet();
            if(packet != null) {
            	
    			long delta;
    			long t2 = System.currentTimeMillis();
    			if(t2 < m_broadcastStartTime) {
    				// it appears that we hit a milllisecond rollover right while we're doing this request.
    				delta = 0;
    			}
    			else {
    				delta = t2 - m_broadcastStartTime;
    			}
            	
            	// Replies are recorded as discovered, with the time since the broadcast as their
            	// latency; add_host_entry ignores a repeated reply from an address already
            	// discovered.
            	add_host_entry(true, packet.ipAddressNumber, packet.hostName, packet.ipAddress,packet.isWindows,delta);
            }
		}
	}

	/**
	 * Relies on the descending order of host_list: once an entry's address is below the target, no
	 * later entry can match, so the search stops early.
	 */
	public synchronized host_entry_t find_host_by_address( long address )
	{
		for(int iIndex = 0; iIndex < host_list.size(); iIndex++) {
			host_entry_t entry = host_list.get(iIndex);
			if(entry.ip_address < address)
				return null;
			// A matching entry is returned if it is discovered, or if it is undiscovered but has a
			// latency other than -1.
			if(entry.ip_address == address)
				if(entry.discovered || (!entry.discovered && entry.latency != -1))
					return entry;
		}
		return null;
	}
	
	/**
	 * With null entries, only the discovered count is returned, so callers can size the array. At
	 * most maxEntries entries are filled.
	 */
	public synchronized int get_host_list( host_entry_t[] entries, int maxEntries )
	{
		int nTotal = 0;
		int iIndex;
		if(entries == null) {
			iIndex = 0;
			while(iIndex < host_list.size()) {
				if(host_list.get(iIndex).discovered)
					nTotal++;
				iIndex++;
			}
			return nTotal;
		}
		nTotal = 0;
		iIndex = 0;
		while(iIndex < host_list.size()) {
			host_entry_t entry = host_list.get(iIndex);
			// Entries beyond maxEntries are skipped, so entries must hold at least maxEntries
			// slots; undiscovered entries are never copied.
			if(entry.discovered && nTotal < maxEntries) {
				entries[nTotal] = entry;
				nTotal++;
			}
			iIndex++;
		}
	    return nTotal;
	}
	

	public void send_broadcast()
	{
		try 
		{
			if(m_Socket == null) {
				return;
			}

	        WifiManager wifii= (WifiManager) m_Context.getSystemService(m_Context.WIFI_SERVICE);
	        DhcpInfo dhcp = wifii.getDhcpInfo();
	        // The 17-byte request is the request code in byte 0, followed by the device's own
	        // address text cut to 16 characters; unused bytes stay zero.
	        byte[] data = new byte[17];
	        data[0] = (byte)SI_REQUEST_SERVER_CAPABILITIES;
	        String localhost = Dhcp_ulong_to_ip_address(dhcp.ipAddress);
	        char[] cgFrom = localhost.toCharArray();
	        int nIndex = 0;
	        int nLen = cgFrom.length;
	        if(nLen > SI_MAX_HOSTNAME_LENGTH)
	            nLen = SI_MAX_HOSTNAME_LENGTH;
	        for(int i = 0; i < nLen && nIndex < nLen; i++) {
	            data[i+1] = (byte)cgFrom[nIndex];
	            nIndex++;
	         }
	        long ip_address = ((dhcp.ipAddress & dhcp.netmask) |  ~dhcp.netmask);
	        byte[] quads = new byte[4];
	        // The bytes are taken lowest first, the same order in which Dhcp_ulong_to_ip_address
	        // reads the DhcpInfo value.
	        for (int k = 0; k < 4; k++)
	            quads[k] = (byte) ((ip_address >> k * 8) & 0xFF);
	        InetAddress address = InetAddress.getByAddress(quads);
	      
	        DatagramPacket packet = new DatagramPacket(data, 17, address, GG_PORT);
	        m_Socket.send(packet);

		} 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		} 
		catch (SocketException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}			
	}

	public class inPacket
	{
		String  hostName;
		boolean isWindows;
		long    ipAddressNumber;
		String ipAddress;
	}
	
	public inPacket get_broadcast_packet() {
	
		DatagramPacket packet;
		byte[] data = new byte[SMI_MAX_HOSTNAME + 75];
		packet  = new DatagramPacket(data, SMI_MAX_HOSTNAME + 75);
				
		try {
			// Blocks until a datagram arrives. If receive throws, the packet has no sender address
			// and null is returned below.
			m_Socket.receive(packet);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		InetAddress address = packet.getAddress();
		
		if(address==null)
			return null;
		
		inPacket out = new inPacket();
		out.ipAddress = address.getHostAddress();	
		out.ipAddressNumber = ip_address_to_ulong(out.ipAddress);
			
		data = packet.getData();
		
		// A reply must start with the capabilities code. The byte after the name field holds the
		// platform in flags 0x40 (Windows) and 0x80 (Unix) and the server role in its low six
		// bits; only the host and proxy roles are accepted.
		if(data[0] == SI_SERVER_CAPABILITIES) {
			if((data[SMI_MAX_HOSTNAME + 1] & SMI_SERVER_ROLE_WINDOWS) == SMI_SERVER_ROLE_WINDOWS)
				out.isWindows = true;	
			else
			if((data[SMI_MAX_HOSTNAME + 1] & SMI_SERVER_ROLE_UNIX) == SMI_SERVER_ROLE_UNIX)
				out.isWindows = false;
			if((data[SMI_MAX_HOSTNAME + 1] & 0x3f) == SMI_SERVER_ROLE_HOST || 
			   (data[SMI_MAX_HOSTNAME + 1] & 0x3f) == SMI_SERVER_ROLE_PROXY) {
				// this is one of the server types that supports a scada host
				char[] cgTo = new char[SMI_MAX_HOSTNAME];
				int nIndex = 0;
				int nLen = 0;
				// The host name is read from bytes 1 to 260 and ends at the first zero byte or
				// after 260 characters.
				while(nIndex < SMI_MAX_HOSTNAME) {
					cgTo[nIndex] = (char)data[nIndex + 1];
					if(data[nIndex + 1] == 0)
						break;
					nIndex++;
					nLen++;
				}
	
				out.hostName = new String(cgTo, 0, nLen);
	
				return out;
			}
		}
		return null;
	}
	
	public void send_verification_packet( long address )
	{
		// The address is narrowed to int. ulong_to_ip_address only uses the low 32 bits, so the
		// four octets are preserved; the entry's key is widened back without sign.
		new SendVerificationPacketWorker().execute(new Integer((int)address));
	}
	
	private class SendVerificationPacketWorker extends AsyncTask<Integer,Void,Void>
	{
		protected Void doInBackground(Integer... params)
		{
			try 
			{
				if(m_Socket == null) {
					return null;
				}
				WifiManager wifii= (WifiManager) m_Context.getSystemService(m_Context.WIFI_SERVICE);
				DhcpInfo dhcp = wifii.getDhcpInfo();
				byte[] data = new byte[17];
				data[0] = (byte)SI_REQUEST_SERVER_CAPABILITIES;
				String localhost = HostDiscoverer.Dhcp_ulong_to_ip_address(dhcp.ipAddress);
				char[] cgFrom = localhost.toCharArray();
				int nIndex = 0;
				int nLen = cgFrom.length;
				if(nLen > SI_MAX_HOSTNAME_LENGTH)
				   nLen = SI_MAX_HOSTNAME_LENGTH;
				for(int i = 0; i < nLen && nIndex < nLen; i++) {
					data[i+1] = (byte)cgFrom[nIndex];
					nIndex++;
				}
				String string_address = HostDiscoverer.ulong_to_ip_address(params[0]);
				InetAddress address = InetAddress.getByName(string_address);
				
				DatagramPacket packet = new DatagramPacket(data, 17, address, GG_PORT);
				 
				m_Socket.send(packet);
				// Records the target as undiscovered, with latency -1 and a creation time. A later
				// broadcast reply from this address then marks it discovered and sets its latency
				// to the time since this request.
				add_host_entry(false, params[0] & 0xFFFFFFFFL, null, string_address, true,-1);

			} 
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}  
	
	/**
	 * Starts a DNS lookup only when no entry, discovered or not, already carries this name; the
	 * result arrives later through add_host_entry.
	 */
	public synchronized void IPFromURL( String url )
	{
		for(int i = 0; i < host_list.size(); i++)
		{
			host_entry_t entry = host_list.get(i);
			if(entry.host_name.equals(url))
			{
				// we've got it, just return.
				return;
			}
		}
		
		new IPFromURLWorker().execute(url);
	}
	
	public synchronized String get_ip_from_url( String url )
	{
		for(int i = 0; i < host_list.size(); i++)
		{
			host_entry_t entry = host_list.get(i);
			// Only discovered entries count; with no match, the result is an empty string rather
			// than null.
			if(entry.discovered)
			{
				if(entry.host_name.equals(url))
				{
			    	return entry.ip_address_string;
				}
			}
		}
		return new String("");
	}
	
	private class IPFromURLWorker extends AsyncTask<String,Void,Void>
	{
		protected Void doInBackground(String... params)
		{
			// do a normal nslookup
			
			try 
			{
				InetAddress inetAddress = null;
				
				// Only the first resolved address is stored. A lookup failure, or a first address
				// that is not IPv4, is ignored, and no entry is added.
				InetAddress[] allAddresses = InetAddress.getAllByName(params[0]);
				if(allAddresses.length >= 1)
				{
					inetAddress = allAddresses[0];
					
					add_host_entry(true, HostDiscoverer.ip_address_to_ulong(inetAddress.getHostAddress()), 
							params[0], 
							inetAddress.getHostAddress(), 
							true, 
							-1); 
					
				}

			} 
			catch (UnknownHostException | NumberFormatException e) 
			{
			}
			return null;
		}
	}  

	public synchronized boolean add_host_entry( boolean discovered, long ip_address, String host_name, String ip_address_string, boolean is_windows_host, long latency)
	{
		// we always need to add it if it's not already in there.
		host_entry_t entry = null;
		int iIndex = 0;
		boolean found = true;
		
		// Walks the descending list until the new address is not smaller than the entry's, and
		// iIndex is then the insertion point. Example: with 30, 20 and 10 stored, address 15 stops
		// at index 2, before 10.
		if(host_list.size() > 0)
		{
			iIndex = 0;
			entry = host_list.get(0);
			while(iIndex < host_list.size() && ip_address < entry.ip_address) {
				iIndex++;
				if(iIndex < host_list.size())
					entry = host_list.get(iIndex);
			}
			if(entry.ip_address == ip_address) {
				found = true;
			}
			else {
				found = false;
			}
			if(found) {
				// An existing address is updated only when it is undiscovered and the new report
				// is a discovery. Both cases return false, which tells callers that no entry was
				// added.
				if(entry.discovered || !discovered)
					// already discovered or nothing new learned, return false
					return false;
					
				if(host_name != null)
					entry.host_name = new String(host_name);
				else
				if(entry.host_name == null)
					entry.host_name = new String("");
				if(ip_address_string != null)
					entry.ip_address_string = new String(ip_address_string);
				else
				if(entry.ip_address_string == null)
					entry.ip_address_string = new String("");
				entry.is_windows_host = is_windows_host;
				
	            long t2 = System.currentTimeMillis();
	            // Latency is the time since the entry was created, or 0 if the clock went
	            // backwards.
	            if(t2 < entry.time_request_sent) {
					// it appears that we hit a milllisecond rollover right while we're doing this request.
					entry.latency = 0;
	            }
				else
					entry.latency = (int)(t2-entry.time_request_sent);
				entry.discovered = true;
				
				return false;
			}			
		}
		entry = new host_entry_t();
		host_list.add(iIndex, entry);
		
		entry.ip_address = ip_address;
		if(host_name != null)
			entry.host_name = new String(host_name);
		else
			entry.host_name = new String("");
		
		if(ip_address_string != null)
			entry.ip_address_string = new String(ip_address_string);
		else
			entry.ip_address_string = new String("");
		
		entry.is_windows_host = is_windows_host;
		
		// New undiscovered entries always get latency -1, the value find_host_by_address uses to
		// skip them.
		if(discovered == false) { 
			entry.latency = -1;
		}
		else
			entry.latency = (int)latency;
		
		entry.discovered = discovered;
		entry.time_request_sent = System.currentTimeMillis();
		return true;
	}
	
	public class host_entry_t
	{
		long ip_address;
		String ip_address_string;
		String host_name;
		boolean is_windows_host;
		boolean discovered;
		long time_request_sent;
		int latency;
	}
	
	public synchronized void clear_host_list()
	{
		host_list.clear();
	}

	public void initiate_rescan()
	{
		// Old entries are dropped before the new broadcast. The broadcast runs as a task, so the
		// caller does not wait on the network.
		clear_host_list();
		m_broadcastStartTime = System.currentTimeMillis();
		new RescanBroadcastWorker().execute();
	}
	
	private class RescanBroadcastWorker extends AsyncTask<Void,Void,Void> {
		protected Void doInBackground(Void... params) {
			send_broadcast();
			return null;
		}
	}
	
	public static String ulong_to_ip_address(long address) {
		String stringVal = new String((( address >> 24 ) & 0xFF)  + "." +  
        		(( address >> 16 ) & 0xFF) + "." + 
        		(( address >>  8 ) & 0xFF) + "." + 
        		(( address >>  0 ) & 0xFF) );
		return stringVal;
	}	
	
	/**
	 * Uses the reverse byte order of ulong_to_ip_address, lowest byte first, matching how the
	 * DhcpInfo values are read here.
	 */
	public static String Dhcp_ulong_to_ip_address(long address) {
		String stringVal = new String((( address >> 0 ) & 0xFF)  + "." +  
        		(( address >>  8 ) & 0xFF) + "." + 
        		(( address >>  16 ) & 0xFF) + "." + 
        		(( address >>  24 ) & 0xFF) );
		return stringVal;
	}	
	
	public static long ip_address_to_ulong( String address )
	{
	    long returnLong = 0;
	    String[] octets = address.split("\\.");
	
	    for (int i = 0; i < octets.length; i++)
	    {
	        returnLong += (Integer.parseInt(octets[i]) % 256)  * Math.pow(256, 3-i);
	    }
	    return returnLong;
	}
}
