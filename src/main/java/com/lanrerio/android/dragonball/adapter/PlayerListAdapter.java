/*
 * Shows a list of player names where each row has a delete icon that removes that row's name
 * through BaseDataAdapter.removeData.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

import java.util.List;

public class PlayerListAdapter extends BaseDataAdapter<String> {

    public PlayerListAdapter(Context context, List<String> contactList) {
        super(context, contactList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_player_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder implements View.OnClickListener{
        private TextView nameTv;
        private ImageView deleteIv;

        public ViewHolder(View v){
            nameTv = (TextView)v.findViewById(R.id.name);
            deleteIv = (ImageView)v.findViewById(R.id.delete);
            // The holder itself handles the delete tap, so one listener is set once per row view
            // rather than on each bind.
            deleteIv.setOnClickListener(this);
        }

        @Override
        public void bindView(int position) {
            String name = getItem(position);
            nameTv.setText(name);
        }

        @Override
        public void onClick(View v) {
            // The name is read back from the row's own text, so the click needs no stored position
            // and always removes what the row currently shows.
            String name = nameTv.getText().toString();
            removeData(name);
        }
    }

}
