/*
 * Adapts a list of strings to a spinner, drawing each in the platform's dropdown item layout. The
 * list is held by reference, so changes to it show once the spinner refreshes.
 */
package br.net.evviria.showb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of strings in a spinner; an item's id is its position.
 */
public class SimpleMaterialSpinnerAdapter extends BaseAdapter {
	private final List<String> items;
	private final Context context;

	public SimpleMaterialSpinnerAdapter(List<String> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. BaseAdapter's getDropDownView calls this same
		// method, so the closed spinner and its open list share this layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		((TextView) convertView).setText(items.get(position));
		return convertView;
	}
}
