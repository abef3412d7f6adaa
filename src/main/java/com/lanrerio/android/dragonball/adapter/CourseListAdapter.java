/*
 * Builds the rows of a list of golf courses from CourseListItem records. The base adapter gets a
 * row layout id and a ViewHolder factory. Each ViewHolder looks up its five views once, and
 * bindView then fills them for a position. It loads the picture from a fixed server path, or shows
 * a default drawable, and formats location, type and price through string resources. An optional
 * listener set through setOnAvatarClickListener receives the position of the row whose picture was
 * clicked.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.CourseListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CourseListAdapter extends BaseDataAdapter<CourseListItem>
{
    
    public CourseListAdapter(Context context, List<CourseListItem> data)
    {
        super(context, data);
    }
    
    /**
     * Null until setOnAvatarClickListener is called. bindView reads it only while binding, so rows
     * bound before it is set get no click handler until they are bound again.
     */
    private OnAvatarClickListener listener;
    
    public void setOnAvatarClickListener(OnAvatarClickListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_item_course_list;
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
        TextView typeText;
        TextView locationText;
        TextView priceText;
        
        public ViewHolder(View v)
        {
            // Views are looked up once per holder, so each bindView call only assigns content.
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            typeText = (TextView)v.findViewById(R.id.course_type);
            nameText = (TextView)v.findViewById(R.id.course_name);
            locationText = (TextView)v.findViewById(R.id.location);
            priceText = (TextView)v.findViewById(R.id.price);
        }
        
        @Override
        public void bindView(final int position)
        {
            final CourseListItem course = getItem(position);
            // TextUtils.isEmpty treats null and "" alike, so either one shows the default avatar
            // and no image request is made.
            if(!TextUtils.isEmpty(course.picadrr))
            {
                // picadrr is a relative path appended to a fixed server base path.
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
                        // position is captured as final from this bind call, so the callback
                        // reports the row index the view held when it was bound.
                        listener.onAavatarClick(position);
                    }
                });
            }
            nameText.setText(course.coursename);
            // The course_location format receives distance first and then the address, so its
            // placeholders must take them in that order.
            String location = DragonBallApplication.getInstance().getString(R.string.course_location, course.distance, course.courseaddr);
            locationText.setText(location);
            
            // The hole count and the course mode fill the course_type format in that order.
            String type = DragonBallApplication.getInstance().getString(R.string.course_type, course.holenum, course.coursemode);
            typeText.setText(type);
            
            
            String price = DragonBallApplication.getInstance().getString(R.string.course_price, course.price);
            priceText.setText(price);
        }
    }
}
