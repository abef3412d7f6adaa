/*
 * Builds rows for events from EventListResponse.EventItem records. The constructor creates a
 * ParameterTranslate from the event_type_tip array, and bindView uses it to turn each event's type
 * code into display text. Each ViewHolder binds the picture, name, date, quota, type and price.
 * Numeric fields arrive as strings and are parsed during binding; a parse failure is logged, and
 * the affected view either keeps its previous content or falls back to a default. An optional
 * avatar listener, declared at the end of the class, receives the clicked position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EventListAdapter extends BaseDataAdapter<EventListResponse.EventItem>
{
    /**
     * Created once per adapter and shared by all holders, so translation is not rebuilt for each
     * row.
     */
    private ParameterTranslate eventTypeTrans;
    
    public EventListAdapter(Context context, List<EventListResponse.EventItem> data)
    {
        super(context, data);
        eventTypeTrans = new ParameterTranslate(R.array.event_type_tip, " ");
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_item_event_list;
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
        TextView typeText;
        TextView detailTv;
        TextView priceTv;
        
        public ViewHolder(View v)
        {
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            typeText = (TextView)v.findViewById(R.id.type);
            nameText = (TextView)v.findViewById(R.id.name);
            dateText = (TextView)v.findViewById(R.id.date);
            quotaText = (TextView)v.findViewById(R.id.quota);
            detailTv = (TextView)v.findViewById(R.id.detail);
            priceTv = (TextView)v.findViewById(R.id.price);
        }
        
        @Override
        public void bindView(final int position)
        {
            final EventListResponse.EventItem event = getItem(position);
            if(!TextUtils.isEmpty(event.picaddr))
            {
                // picaddr is appended to a fixed server base path. An empty value shows the
                // default avatar instead.
                ImageLoader.getInstance().displayImage("http://203.0.113.1/golf/" + event.picaddr, avatarImage);
            }
            else
            {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }
            // The listener field is declared below the inner class and is read through the
            // enclosing adapter instance when binding.
            if(listener != null)
            {
                avatarImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onAavatarClick(position);
                    }
                });
            }
            nameText.setText(event.ename);
            dateText.setText(event.edate);
            
            Context context = DragonBallApplication.getInstance();
            try
            {
                // The remaining places are pnum minus anum. For example, pnum "20" and anum "5"
                // give subNum 15, and the quota format receives 20 and 15. A null or non-numeric
                // value throws NumberFormatException, so quotaText keeps whatever text it showed
                // before.
                int subNum = Integer.valueOf(event.pnum) - Integer.valueOf(event.anum);
                quotaText.setText(context.getString(R.string.quota, Integer.valueOf(event.pnum), subNum));
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            
            typeText.setText(eventTypeTrans.decodeCode(event.etype));
            
            try
            {
                // The parsed type code becomes the level of the type view's background drawable.
                // For example, etype "2" sets level 2, and a non-numeric code falls back to level
                // 1 in the catch block.
                int type = Integer.valueOf(event.etype);
                typeText.getBackground().setLevel(type);
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
                typeText.getBackground().setLevel(1);
            }
            
            // The event price goes through the same course_price format that the course rows use.
            priceTv.setText(context.getString(R.string.course_price, event.price));
        }
    }
    
    /**
     * Null until set. bindView checks it on every bind, so rows bound earlier get a handler only
     * when they are bound again.
     */
    private OnAvatarClickListener listener;
    
    public void setOnAvatarClickListener(OnAvatarClickListener listener)
    {
        this.listener = listener;
    }
}
