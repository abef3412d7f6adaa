/*
 * Shows a list of strings, one per row of layout_item_menu_list, in the name text view. The holder
 * also has a click handler that removes the row's string from the adapter data through removeData.
 * It identifies the entry by the text currently displayed rather than by its position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

import java.util.List;

public class MenuListAdapter extends BaseDataAdapter<String>{

	public MenuListAdapter(Context context, List<String> data) {
		super(context, data);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_item_menu_list;
	}

	@Override
	protected BaseViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}
	
	
	private class ViewHolder extends BaseViewHolder implements View.OnClickListener{
		
		private TextView nameTv;
		
		public ViewHolder(View v) {
			super();
			
			nameTv = (TextView) v.findViewById(R.id.name);
		}

		@Override
		public void bindView(int position) {
			String name = MenuListAdapter.this.getItem(position);
			nameTv.setText(name);
		}

		@Override
		public void onClick(View v) {
			String name = nameTv.getText().toString();
			
			removeData(name);
		}
	}

}
