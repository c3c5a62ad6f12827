/*
 * Supplies the drop-down rows of an auto-complete field straight from the public mList, which the
 * owning screen fills. Its filter does not narrow the list; it only makes the view redraw with
 * mList as it stands.
 */
package org.calmeza.lab.ar.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Email自动完成的下拉列表；mList由注册界面按输入填好，这里不再过滤
 */
public class AutoTextViewAdapter extends BaseAdapter implements Filterable {

	public List<String> mList = new ArrayList<String>();

	private Context mContext;

	private Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<String> values = new ArrayList<String>(mList);
			results.values = values;
			results.count = values.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The adapter always reads mList itself, so a notify is all that is needed to show the
			// caller's latest entries.
			notifyDataSetChanged();
		}
	};

	public AutoTextViewAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform's simple_dropdown_item_1line layout has a TextView as its root, which
			// makes the cast below valid; recycled rows skip the inflate step.
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		((TextView) convertView).setText(mList.get(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
}
