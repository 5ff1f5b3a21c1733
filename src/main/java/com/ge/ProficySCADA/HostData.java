/*
 * Holds the settings of one host entry, filled in a single step by setData, which copies each
 * string argument and turns null ones into empty strings.
 */
package com.ge.ProficySCADA;

public class HostData {
	/**
	 * The values overlap, since 1, 2 and 3 each appear under more than one name, so a number alone
	 * does not tell which of these constants it stands for.
	 */
	public static final int HOST_AVAILABLE = 3;
	public static final int HOST_FAVORITE = 1;
	public static final int HOST_RECENT = 2;
	public static final int HOST_PORTAL = 3;
	public static final int HOST_WINDOWS = 1;
	public static final int HOST_UNIX = 2;
	public static final int HOST_UNKNOWN = 0;

	public boolean m_createdWithIp;
	
	public String m_url;
	
	public String m_ip;
	
	public String m_displayName;
	
	public String m_commandLineOptions;
		
	public String m_application;
		
	public int m_platform;
	
	public boolean m_autoZoom;
	public int m_port;
	public boolean m_imageCompression;
	public int m_latency;
	
	public int m_hostType;
	
	public String m_userName;
	
	public String m_password;
	
	public void setData(String url, String ip, String displayName, String application, 
			String commandLineOptions, int platform, boolean autoZoom, int port, 
			boolean imageCompression, int latency, int hostType, String userName, String password)
	{
		if(url != null)
		{ 
			m_url = new String(url);
		}
		else
		{
			m_url = new String("");
		}
		
		if(ip != null)
		{
			m_ip = new String(ip);
		}
		else
		{
			m_ip = new String("");
		}
		// m_createdWithIp is true exactly when a non-empty ip was given.
		if(m_ip.isEmpty())
		{
			m_createdWithIp = false;
		}
		else
		{
			m_createdWithIp = true;
		}
		
		// displayName has no null fallback, so it must be non-null or the String copy constructor
		// throws a NullPointerException.
		m_displayName = new String(displayName);
		
		if(commandLineOptions != null)
		{	
			m_commandLineOptions = new String(commandLineOptions);
		}
		else
		{
			m_commandLineOptions = new String("");
		}
		if(application != null)
		{
			m_application = new String(application);
		}
		else
		{
			m_application = new String("");
		}
		
		m_platform = platform;
		m_autoZoom = autoZoom;
		m_port = port;
		m_imageCompression = imageCompression;
		m_latency = latency;
		m_hostType = hostType;
		
		if(userName != null)
		{
			m_userName = new String(userName);
		}
		else
		{
			m_userName = new String("");
		}
		
		if(password != null)
		{
			m_password = new String(password);
		}
		else
		{
			m_password = new String("");
		}
	}
}
