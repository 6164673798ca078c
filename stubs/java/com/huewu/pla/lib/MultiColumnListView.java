/*
 * Stand-in for the PinterestLikeAdapterView (PLA) library's MultiColumnListView, written from this
 * app's callers. A scrolling view that lays its adapter's item views out in columns (attribute
 * plaColumnNumber, 2 by default), item i in column i % columns, and lays them out again when the
 * adapter's data changes.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class MultiColumnListView extends ScrollView {

	private final LinearLayout columns;
	private int columnNumber = 2;
	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutItems();
		}

		@Override
		public void onInvalidated() {
			layoutItems();
		}
	};

	public MultiColumnListView(Context context) {
		this(context, null);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("plaColumnNumber".equals(attrs.getAttributeName(i)))
				columnNumber = Math.max(1, attrs.getAttributeIntValue(i, columnNumber));
		}
		columns = new LinearLayout(context);
		columns.setOrientation(LinearLayout.HORIZONTAL);
		addView(columns, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int c = 0; c < columnNumber; c++) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			columns.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		layoutItems();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	private void layoutItems() {
		for (int c = 0; c < columnNumber; c++)
			((LinearLayout) columns.getChildAt(c)).removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			LinearLayout column = (LinearLayout) columns.getChildAt(i % columnNumber);
			// Every item view is built at once with a null convertView. The library's view
			// recycles views as a ListView does.
			column.addView(adapter.getView(i, null, column));
		}
	}
}
