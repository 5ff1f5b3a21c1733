package com.ge.ProficySCADA;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connections in the app's private file CONNECTION_DATA, one entry a line, its fields
 * separated by tabs: name, gateway, address, protocol, user, password, port, application,
 * command line, autolaunch, auto zoom. res/raw/initial_hosts has the same format and is read
 * while nothing is stored.
 */
public class DataStorage
{
	static final String FILE_NAME = "CONNECTION_DATA";

	public static List<ConnectionData> readStoredData()
	{
		Context context = GoGlobalActivity.mainActivity;
		List<ConnectionData> list = new ArrayList<ConnectionData>();
		try
		{
			InputStream in;
			// With no stored file yet, the bundled initial_hosts list is read instead.
			try
			{
				in = context.openFileInput(FILE_NAME);
			}
			catch (FileNotFoundException e)
			{
				in = context.getResources().openRawResource(R.raw.initial_hosts);
			}
			// Read as UTF-8, matching the writer.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// A limit of -1 keeps trailing empty fields, so empty fields still count towards
				// the 11.
				String[] f = line.split("\t", -1);
				// Short lines are skipped without notice, and fields past the eleventh are
				// ignored.
				if (f.length < 11)
					continue;
				ConnectionData data = new ConnectionData();
				// Any text but "true", in any case, reads as false. id stays 0 and isAddButton
				// false.
				data.setData(f[0], Boolean.parseBoolean(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8],
						Boolean.parseBoolean(f[9]), false, Boolean.parseBoolean(f[10]));
				list.add(data);
			}
			reader.close();
		}
		catch (IOException e)
		{
			// On a read error, the entries parsed so far are returned.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Stores every entry but the add entry, then the hidden demo gateway when there is one.
	 */
	public static void writeStoredData(List<ConnectionData> list, ConnectionData hiddenDemoGateway)
	{
		List<ConnectionData> stored = new ArrayList<ConnectionData>();
		for (ConnectionData data : list)
		{
			if (!data.isAddButton)
				stored.add(data);
		}
		if (hiddenDemoGateway != null)
			stored.add(hiddenDemoGateway);
		try
		{
			// MODE_PRIVATE replaces the whole file on every write.
			Writer out = new OutputStreamWriter(GoGlobalActivity.mainActivity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), "UTF-8");
			for (ConnectionData d : stored)
			{
				// No field may hold a tab or a line break, or the entry splits differently when
				// read back.
				out.write(d.name + "\t" + d.isGateway + "\t" + d.url + "\t" + d.protocol + "\t" + d.user + "\t"
						+ d.password + "\t" + d.port + "\t" + d.application + "\t" + d.commandline + "\t"
						+ d.autolaunch + "\t" + d.autoZoom + "\n");
			}
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void resetData()
	{
		// The next read falls back to initial_hosts.
		GoGlobalActivity.mainActivity.deleteFile(FILE_NAME);
	}
}
