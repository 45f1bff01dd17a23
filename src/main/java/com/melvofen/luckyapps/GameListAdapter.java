/*
 * Backs a ListView with a private copy of the given items and a shown subset that follows a search
 * text. Each insert, add or remove and each published filter result recomputes the subset through
 * matching, so getCount, getItem and getView read one consistent list. The filter itself only
 * lowercases the query; the matching runs in publishResults on the UI thread.
 */
package com.melvofen.luckyapps;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list adapter of every screen. It keeps its own copy of the items and shows those that match
 * the search text.
 */
public class GameListAdapter extends BaseAdapter implements Filterable {
	private final Context context;
	private final int rowLayout;
	private final List<AppItem> items;
	/**
	 * Either the same list object as items, when the query is empty, or a new filtered list;
	 * positions given to getItem refer to this list.
	 */
	private List<AppItem> shownItems;
	/**
	 * Kept lowercased, because matching compares it with lowercased item text.
	 */
	private String query = "";

	public GameListAdapter(Context context, int rowLayout, List<AppItem> items) {
		this.context = context;
		this.rowLayout = rowLayout;
		// Copied, so later changes to the caller's list don't reach the adapter, and insertItem,
		// add and remove change only this copy.
		this.items = new ArrayList<AppItem>(items);
		this.shownItems = this.items;
	}

	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public AppItem getItem(int position) {
		return shownItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void insertItem(int index, AppItem item) {
		items.add(index, item);
		shownItems = matching(query);
	}

	public void add(AppItem item) {
		items.add(item);
		shownItems = matching(query);
	}

	public void remove(AppItem item) {
		items.remove(item);
		shownItems = matching(query);
	}

	// The items whose title or description contains the text, ignoring case
	private List<AppItem> matching(String text) {
		if (text.length() == 0) {
			return items;
		}
		List<AppItem> result = new ArrayList<AppItem>();
		// Walks a snapshot of items. A null title becomes the text null through String.valueOf, so
		// it can still match; a null description never matches.
		for (AppItem item : new ArrayList<AppItem>(items)) {
			if (String.valueOf(item.getTitle()).toLowerCase(Locale.US).contains(text)
					|| (item.getDescription() != null && item.getDescription().toLowerCase(Locale.US).contains(text))) {
				result.add(item);
			}
		}
		return result;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Only the lowercased query is passed on as the result; a null constraint becomes
				// empty, which shows every item.
				results.values = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				query = (String) results.values;
				shownItems = matching(query);
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : View.inflate(context, rowLayout, null);
		AppItem item = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		// The promoted title holds <b> markup
		((TextView) row.findViewById(R.id.title)).setText(Html.fromHtml(String.valueOf(item.getTitle())));
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
		row.setBackgroundColor(item.isHighlighted()
				? context.getResources().getColor(R.color.highlightedRow) : Color.TRANSPARENT);
		return row;
	}
}
