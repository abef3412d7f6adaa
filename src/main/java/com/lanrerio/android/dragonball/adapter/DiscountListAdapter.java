/*
 * Builds rows for discounted tee times, using CourseListItem as the row data. Each ViewHolder
 * looks up its views once, and bindView fills the picture, name, location, time, current price and
 * original price. A date string set through setDate is shared by every row and placed in front of
 * each item's ttime. The original price is drawn struck through, and an optional avatar listener
 * receives the clicked position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.CourseListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscountListAdapter extends BaseDataAdapter<CourseListItem>
{
    
    public DiscountListAdapter(Context context, List<CourseListItem> data)
    {
        super(context, data);
    }
    
    private OnAvatarClickListener listener;
    
    public void setOnAvatarClickListener(OnAvatarClickListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Shared by every row. A change reaches a row only at that row's next bindView, so rows
     * already on screen keep the old text.
     */
    private String date;
    
    public void setDate(String date)
    {
        this.date = date;
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_item_discount_list;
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
        TextView locationText;
        TextView priceText;
        TextView oldPriceTv;
        
        public ViewHolder(View v)
        {
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            nameText = (TextView)v.findViewById(R.id.course_name);
            dateText = (TextView)v.findViewById(R.id.discount_date);
            locationText = (TextView)v.findViewById(R.id.location);
            priceText = (TextView)v.findViewById(R.id.price);
            oldPriceTv = (TextView)v.findViewById(R.id.old_price);
            // setPaintFlags replaces all paint flags with strike-through alone. It is set once per
            // holder because it does not depend on the item.
            oldPriceTv.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        @Override
        public void bindView(final int position)
        {
            final CourseListItem course = getItem(position);
            if(!TextUtils.isEmpty(course.picadrr))
            {
                // picadrr is appended to a fixed server base path; an empty value takes the
                // default-avatar branch instead.
                ImageLoader.getInstance().displayImage("http://203.0.113.1/golf/" + course.picadrr, avatarImage);
            }
            else
            {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }
            if(listener != null)
            {
                avatarImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // position is final from this bind, so the callback reports the index this
                        // view held when it was bound.
                        listener.onAavatarClick(position);
                    }
                });
            }
            nameText.setText(course.coursename);
            String location = DragonBallApplication.getInstance().getString(R.string.course_location, course.distance, course.courseaddr);
            locationText.setText(location);
            
            // With no date set, only ttime is shown. Otherwise the two are joined by one space, so
            // date "D" and ttime "T" give "D T".
            if(TextUtils.isEmpty(date))
            {
                dateText.setText(course.ttime);
            }
            else
            {
                dateText.setText(date + " " + course.ttime);
            }
            
            String price = DragonBallApplication.getInstance().getString(R.string.course_price, course.price);
            priceText.setText(price);
            
            // oriprice fills the old_price format and appears next to the current price from
            // course_price, so the row shows both values.
            String oldprice = DragonBallApplication.getInstance().getString(R.string.old_price, course.oriprice);
            oldPriceTv.setText(oldprice);
        }
    }
    
}
