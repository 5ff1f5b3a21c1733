/*
 * A plain mutable record of one connection entry, whose fields DataStorage writes and reads as
 * tab-separated text. The defaults describe an empty host entry over plain HTTP with auto zoom on.
 * setAddButton marks the entry that stands for adding a new one. copy takes all thirteen fields of
 * another entry, including id and the add-entry flag.
 */
package com.ge.ProficySCADA;

/**
 * One entry of the connections screen: a host or a gateway, or the add entry that opens the
 * connection dialog in add mode.
 */
public class ConnectionData
{
	/**
	 * id is not among the fields DataStorage writes, so entries read back start at 0.
	 */
	public int id = 0;
	public String name = "";
	public String url = "";
	public String protocol = "http://";
	public String user = "";
	public String password = "";
	public String port = "";
	public String application = "";
	public String commandline = "";
	public boolean isGateway = false;
	public boolean autolaunch = false;
	public boolean autoZoom = true;
	public boolean isAddButton = false;

	public void setAddButton()
	{
		isAddButton = true;
	}

	public void setData(String name, boolean isGateway, String url, String protocol, String user,
			String password, String port, String application, String commandline,
			boolean autolaunch, boolean unused, boolean autoZoom)
	{
		this.name = name;
		this.isGateway = isGateway;
		this.url = url;
		this.protocol = protocol;
		this.user = user;
		this.password = password;
		this.port = port;
		this.application = application;
		this.commandline = commandline;
		this.autolaunch = autolaunch;
		this.autoZoom = autoZoom;
	}

	public void copy(ConnectionData other)
	{
		setData(other.name, other.isGateway, other.url, other.protocol, other.user, other.password,
				other.port, other.application, other.commandline, other.autolaunch, false, other.autoZoom);
		id = other.id;
		isAddButton = other.isAddButton;
	}
}
