/*
 * Builds rows for group events, showing the picture, name, start date and time, quota, intro and
 * fee. bindView compares today's date, formatted as yyyy-MM-dd, with this event's bdate and with
 * the previous row's bdate to decide whether this row carries the category header. Because only
 * this row and the one before it are examined, the header marks the point in list order where past
 * events begin. This adapter has no avatar click listener.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GroupEventListAdapter extends BaseDataAdapter<GroupEventListResponse.GroupEvent>
{
    
    public GroupEventListAdapter(Context context, List<GroupEventListResponse.GroupEvent> data)
    {
        super(context, data);
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_item_group_event_list;
    }
    
    @Override
    protected BaseViewHolder getViewHolder(View v)
    {
        return new ViewHolder(v);
    }
    
    private class ViewHolder extends BaseViewHolder
    {
        ImageView avatarImage;
        TextView nameText;
        TextView dateText;
        TextView quotaText;
        TextView detailTv;
        TextView priceTv;
        TextView categoryTv;
        /**
         * Each holder owns its formatter, so no SimpleDateFormat instance is shared between
         * holders. The default locale and time zone apply.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        public ViewHolder(View v)
        {
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            nameText = (TextView)v.findViewById(R.id.name);
            dateText = (TextView)v.findViewById(R.id.date);
            quotaText = (TextView)v.findViewById(R.id.quota);
            detailTv = (TextView)v.findViewById(R.id.detail);
            priceTv = (TextView)v.findViewById(R.id.price);
            categoryTv = (TextView)v.findViewById(R.id.category);
        }
        
        @Override
        public void bindView(final int position)
        {
            final GroupEventListResponse.GroupEvent event = getItem(position);
            if(!TextUtils.isEmpty(event.picaddr))
            {
                // picaddr is appended to a fixed server base path. An empty value shows the
                // default avatar.
                ImageLoader.getInstance().displayImage("http://203.0.113.1/golf/" + event.picaddr, avatarImage);
            }
            else
            {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }
            
            nameText.setText(event.ename);
            // bdate and btime are joined by one space without being reformatted.
            dateText.setText(event.bdate + " " + event.btime);
            
            Context context = DragonBallApplication.getInstance();
            try
            {
                // For example, pnum "30" and anum "10" give subNum 20, and the quota format
                // receives 30 and 20. On a parse failure, quotaText keeps its previous text.
                int subNum = Integer.valueOf(event.pnum) - Integer.valueOf(event.anum);
                quotaText.setText(context.getString(R.string.quota, Integer.valueOf(event.pnum), subNum));
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            
            detailTv.setText(event.intro);
            priceTv.setText(context.getString(R.string.course_price, event.fee));
            
            // Today's date is read again on every bind, so a rebind on a later day can move the
            // header.
            Date date = new Date();
            // Comparing these strings acts as a date comparison only because both use the
            // zero-padded yyyy-MM-dd form. A bdate in any other form is compared character by
            // character.
            String ndate = sdf.format(date);
            
            // The category header is shown only on the first event dated before today
            if(ndate.compareTo(event.bdate) <= 0)
                categoryTv.setVisibility(View.GONE);
            else
            {
                // A past event in the first row always shows the header, because no earlier row
                // exists.
                if(position == 0)
                    categoryTv.setVisibility(View.VISIBLE);
                else
                {
                    // In this branch position is at least 1, so position - 1 is a valid index. For
                    // example, if row 0 is dated in the future and row 1 in the past, row 1 sees
                    // that row 0 is not past and shows the header.
                    GroupEventListResponse.GroupEvent preEvent = getItem(position - 1);
                    if(ndate.compareTo(preEvent.bdate) <= 0)
                        categoryTv.setVisibility(View.VISIBLE);
                    else
                        categoryTv.setVisibility(View.GONE);
                }
            }
        }
    }
    
}
