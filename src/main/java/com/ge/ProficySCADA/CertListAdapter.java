/*
 * Supplies one TextView per certificate name, drawing the row at m_Selection as white on blue and
 * every other row as black on white. setData replaces the list and notifies observers.
 * setSelection only stores the index and does not notify, so the caller must redraw the list for
 * the highlight to move.
 */
package com.ge.ProficySCADA;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the names of the certificates that UISSLDialog read, marking the chosen one.
 */
public class CertListAdapter extends BaseAdapter
{
	Context m_Context;
	List<String> m_Names = new ArrayList<String>();
	/**
	 * -1 matches no position, so no row is highlighted until a selection is set.
	 */
	int m_Selection = -1;

	public CertListAdapter(Context context)
	{
		m_Context = context;
	}

	public void setData(List<String> names)
	{
		// Keeps the caller's list by reference.
		m_Names = names;
		notifyDataSetChanged();
	}

	public void setSelection(int selection)
	{
		m_Selection = selection;
	}

	public int getCount()
	{
		return m_Names.size();
	}

	public Object getItem(int position)
	{
		return m_Names.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Builds a new TextView on every call instead of reusing convertView.
		TextView view = new TextView(m_Context);
		view.setText(m_Names.get(position));
		view.setPadding(5, 5, 5, 5);
		view.setBackgroundColor(position == m_Selection ? Color.BLUE : Color.WHITE);
		view.setTextColor(position == m_Selection ? Color.WHITE : Color.BLACK);
		return view;
	}
}
