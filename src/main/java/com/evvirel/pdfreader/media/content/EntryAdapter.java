/*
 * Builds the contents list's rows from Item objects, telling headers from entries with isSection.
 * It reports two view types so the ListView recycles each row only into a row of its own kind.
 * Header rows are disabled, and every row's text views are filled from its item.
 */
package com.evvirel.pdfreader.media.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solteto.NstyleMan.R;

import java.util.ArrayList;

/**
 * Rows of the contents list. Section headers can't be clicked; entry rows show the article's page
 * in textViewPageNum, which ContentList reads on a click.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	private LayoutInflater inflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header and 1 an entry; both must stay below getViewTypeCount's 2, because
		// ListView keeps one recycle bin per type.
		return getItem(position).isSection() ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		if (item.isSection()) {
			// convertView can be reused as it is, since the view types mean it came from this same
			// layout.
			View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_section, parent, false);
			((TextView) v.findViewById(R.id.textViewSection)).setText(((SectionItem) item).title);
			return v;
		}
		EntryItem entry = (EntryItem) item;
		View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_entry, parent, false);
		((TextView) v.findViewById(R.id.textViewTitle)).setText(entry.title);
		((TextView) v.findViewById(R.id.textViewDescription)).setText(entry.description);
		((TextView) v.findViewById(R.id.textViewPageNum)).setText(entry.page);
		return v;
	}
}
