/*
 * Shows search results as a list of course names, one TextView per row, using the BaseDataAdapter
 * layout and ViewHolder pattern.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.search.CourseResult;

import java.util.List;

public class ResultListAdapter extends BaseDataAdapter<CourseResult> {

    public ResultListAdapter(Context context, List<CourseResult> contactList) {
        super(context, contactList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_result_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder {
        private TextView nameTv;

        public ViewHolder(View v){
            nameTv = (TextView)v.findViewById(R.id.name);
        }

        @Override
        public void bindView(int position) {
            // Only the course name is shown, taken from each CourseResult at bind time.
            String name = getItem(position).getCourseName();
            nameTv.setText(name);
        }
    }
    
}
