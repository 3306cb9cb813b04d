/*
 * Shows a list of SearchItem names and narrows it with a text filter. The filter ignores case and
 * treats Hiragana as the matching Katakana. Items whose text starts with the query come first,
 * then those that only contain it. The filter works from allStars, a snapshot of the list taken on
 * its first run. getItem, getCount and getView all read stars, the list the last filter published.
 * A tap on a row reads the position stored in the row's tag and passes it to onStarClick, which
 * subclasses override.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.charmingstars.map.R;

import java.util.ArrayList;
import java.util.List;

public class StarListAdapter extends ArrayAdapter<SearchItem> {
	
	/**
	 * The list now shown. publishResults replaces it, so positions always index the latest filter
	 * result.
	 */
	private List<SearchItem> stars;
	/**
	 * Copied from stars the first time the filter runs and searched on every later run. Items
	 * added to the original list after that copy are not searched.
	 */
	private List<SearchItem> allStars;
	private LayoutInflater inflater = null;
	protected AppSettings settings = AppSettings.getInstance();
	private Context context;
	private NameFilter filter = new NameFilter();

	public StarListAdapter(Context context, int textViewResourceId, List<SearchItem> _stars) {
		super(context, textViewResourceId, _stars);
		this.context = context;
		this.stars = _stars;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public SearchItem getItem(int position) {
		// Reads from stars rather than the superclass list, so after filtering a position points
		// into the filtered list.
		return stars.get(position);
	}
	
	@Override
	public int getCount() {
		return stars.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {

			view = inflater.inflate(R.layout.star_name_row, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.textStarName);
			// The listener is attached only when a row is inflated. It reads the position from the
			// tag at click time because a recycled row shows different positions over its life.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					onStarClick(v, pos);
				}
			});
			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		
        holder.nameView.setText(getItem(position).name);
        // Refreshed on every bind so that a recycled row's click reports the position it now
        // displays.
        holder.nameView.setTag(position);
		
		return view;
	}

	/**
	 * Does nothing here; subclasses override it to react to a tapped row.
	 */
	protected void onStarClick(View v, int pos) {
	}
	
	static class ViewHolder {
		TextView nameView;
	}
	
	public class NameFilter extends Filter {
		private Object filterLock = new Object();
		
		protected String toKatakana(String s)
		{
			StringBuffer sb = new StringBuffer(s);
			for (int i = 0; i < sb.length(); i++){
				int c = sb.charAt(i);
				// Hiragana code points in this range are shifted by 0x60 to the matching Katakana,
				// so a query typed in either script matches both.
				if (c >= 0x3041 && c <= 0x3093){
					sb.setCharAt(i, (char)(c + 0x0060));
				}
			}
			return sb.toString();
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix){

			FilterResults results = new FilterResults();
			if (allStars == null)
			{
				synchronized (filterLock) {
					allStars = new ArrayList<SearchItem>(stars);
				}
			}
			// A null or empty query returns the full snapshot.
			if ((prefix != null) && (prefix.length() != 0)) {
				prefix = toKatakana(prefix.toString().toLowerCase());
				String filtString = prefix.toString();
				ArrayList<SearchItem> filtered = new ArrayList<SearchItem>();

				// The first pass collects prefix matches. The second adds the remaining items that
				// contain the query anywhere. For the query "ri", "Rigel" lands in the first group
				// and "Sirius" in the second.
				for (SearchItem s : allStars)
				{
					if (toKatakana(s.toString().toLowerCase()).startsWith(filtString))
						filtered.add(s);
				}
				for (SearchItem s : allStars)
				{
					if (!filtered.contains(s))
						if (toKatakana(s.toString().toLowerCase()).contains(filtString))
							filtered.add(s);
				}
				results.values = filtered;
				results.count = filtered.size();
			}
			else
			{
				synchronized (filterLock) {
					results.values = allStars;
					results.count = allStars.size();
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results){
			if (results.values != null){
				stars = (List<SearchItem>)results.values;
			}
			else
			{
				stars = null;
			}
			// A count of zero invalidates the list instead of only refreshing it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}


}
