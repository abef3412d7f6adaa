/*
 * Shows system messages as rows with a title, content, formatted date and an unread marker, on top
 * of BaseDataAdapter's layout and ViewHolder pattern. Each bind reads one SysMessage, formats its
 * time and sets the marker from the lowest bit of its status.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SystemMessageListAdapter extends BaseDataAdapter<SysMessage> {

    public SystemMessageListAdapter(Context context, List<SysMessage> contactList) {
        super(context, contactList);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_system_message;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder {
        ImageView unreadIv;
        TextView titleTv;
        TextView dateTv;
        TextView contentTv;
        TextView statusTv;

        /**
         * One formatter per row holder, reused on each bind; it prints local time to the minute,
         * e.g. "2020-01-05 14:30".
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public ViewHolder(View v){
            unreadIv = (ImageView)v.findViewById(R.id.icon_unread);
            titleTv = (TextView)v.findViewById(R.id.title);
            dateTv = (TextView)v.findViewById(R.id.date);
            contentTv = (TextView)v.findViewById(R.id.content);
            statusTv = (TextView)v.findViewById(R.id.status);
        }

        @Override
        public void bindView(int position) {
            SysMessage msg = getItem(position);
            titleTv.setText(msg.title);
            contentTv.setText(msg.content);
            // The message date is read as milliseconds since the epoch, as Date(long) takes it.
            dateTv.setText(sdf.format(new Date(msg.date)));
            
            // The lowest status bit marks the message as unread, so a status of 1 or 3 shows the
            // marker and 0 or 2 hides it; hidden uses INVISIBLE so the row keeps its layout.
            if ((msg.status & 0x1) == 0x1) {
                unreadIv.setVisibility(View.VISIBLE);
            } else {
                unreadIv.setVisibility(View.INVISIBLE);
            }
        }
    }
}
