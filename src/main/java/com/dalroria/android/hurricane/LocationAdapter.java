package com.dalroria.android.hurricane;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one plain String per row in a single TextView.
 */
final class LocationAdapter extends ArrayAdapter {
	// Declare instance variables. 
	private final Context context;
	private final ArrayList items;
	private final int layoutRes;
	
	// Constructor. 
	public LocationAdapter(Context context, ArrayList items) {
		super(context, R.layout.location_row, items);
		this.context=context;
		layoutRes=R.layout.location_row;
		this.items=items;
	}

	// Override the getCount method to return the total number of records in the ArrayList. 
	@Override
	public final int getCount() {
		int count;
		if (this.items!=null) {
			count=this.items.size();
		} else {
			count=0;
		}
		return count;
	}

	// The getView method is invoked when each row is about to be displayed. Wrapper View holders and other 
	// performance optimization techniques are implemented to minimize the number of method calls. 
	@Override
	public final View getView(final int position,View convertView,final ViewGroup parent) {
		final String item;
		LocationViewHolder locationViewHolder;
		if (convertView==null) {
			// Instantiate the view holder work. 
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.location_row,parent,false);
			locationViewHolder=new LocationViewHolder();
			locationViewHolder.label=convertView.findViewById(R.id.location_text);
			convertView.setTag(locationViewHolder);
		} else {
			// Reuse the view holder. 
			locationViewHolder=(LocationViewHolder)convertView.getTag();
		}
		
		// The list must hold Strings. Any other element type throws ClassCastException here.
		item=(String)this.items.get(position);
					
		// Set text fields as necessary. 
		locationViewHolder.label.setText(item);		
		
		return convertView;
	}	

	// Wrapper view class implementation for an efficient ListView. Keep internal to the enhanced ArrayAdapter. 
	static final class LocationViewHolder {
		public TextView label;
	}
}
