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
 * Shows a certificate's fields in a two-column grid: each name/value pair is two cells, the name
 * at an even position and its value right after it. Each cell's view id is its position, which
 * UISSLDialog uses to find the cells of a pair.
 */
public class CertGridAdapter extends BaseAdapter
{
	Context m_Context;
	List<UISSLDialog.NameValuePair> m_Pairs = new ArrayList<UISSLDialog.NameValuePair>();
	/**
	 * A name cell's position is always even and at least 0, so -2 never matches and nothing is
	 * highlighted.
	 */
	int m_Selection = -2;

	public CertGridAdapter(Context context)
	{
		m_Context = context;
	}

	public void setData(UISSLDialog.CertData certData)
	{
		// The certificate's own list is kept, so later changes to certData.data show here too.
		m_Pairs = certData.data;
	}

	/**
	 * Takes the position of the pair's name cell; -2 selects nothing.
	 */
	public void setSelection(int position)
	{
		m_Selection = position;
	}

	public int getCount()
	{
		// An empty list gives 0 cells.
		return m_Pairs.size() * 2;
	}

	/**
	 * Either cell of a pair gives the pair's value.
	 */
	public Object getItem(int position)
	{
		return m_Pairs.get(position / 2).value;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		UISSLDialog.NameValuePair pair = m_Pairs.get(position / 2);
		// Rounds a value cell down to its name cell, so both cells of the chosen pair are
		// highlighted: position 5 gives 4.
		boolean selected = (position - position % 2) == m_Selection;
		TextView view = new TextView(m_Context);
		view.setText(position % 2 == 0 ? pair.name : pair.value);
		view.setSingleLine();
		// UISSLDialog finds a pair's cells by these ids.
		view.setId(position);
		view.setBackgroundColor(selected ? Color.BLUE : Color.WHITE);
		view.setTextColor(selected ? Color.WHITE : Color.BLACK);
		return view;
	}
}
