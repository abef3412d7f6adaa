/*
 * Builds rows for games from GameListResponse.GameItem records, using the same row layout as the
 * event list. The constructor creates a ParameterTranslate from the course_type_tip array, which
 * produces the type label. Each ViewHolder binds the picture, name, start date, quota, distance,
 * intro, type and fee. Numeric string fields are parsed during binding, and parse failures are
 * logged. The type code also sets the level of the type view's background, and avatar clicks go to
 * an optional listener with the row position.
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
import com.lanrerio.android.dragonball.bean.net.GameListResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GameListAdapter extends BaseDataAdapter<GameListResponse.GameItem>
{
    private ParameterTranslate courseTypeTrans;
    
    public GameListAdapter(Context context, List<GameListResponse.GameItem> data)
    {
        super(context, data);
        courseTypeTrans = new ParameterTranslate(R.array.course_type_tip, " ");
    }

    /**
     * Null until setOnAvatarClickListener is called. bindView reads it when binding, so rows bound
     * earlier gain a handler only when they are bound again.
     */
    private OnAvatarClickListener listener;
    
    public void setOnAvatarClickListener(OnAvatarClickListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    protected int getLayoutId()
    {
        // Shares layout_item_event_list with EventListAdapter, so the holder expects that layout
        // to also contain the distance and detail views.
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
        TextView distanceTv;
        TextView detailTv;
        TextView priceTv;
        
        public ViewHolder(View v)
        {
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            typeText = (TextView)v.findViewById(R.id.type);
            nameText = (TextView)v.findViewById(R.id.name);
            dateText = (TextView)v.findViewById(R.id.date);
            quotaText = (TextView)v.findViewById(R.id.quota);
            distanceTv = (TextView)v.findViewById(R.id.distance);
            detailTv = (TextView)v.findViewById(R.id.detail);
            priceTv = (TextView)v.findViewById(R.id.price);
        }
        
        @Override
        public void bindView(final int position)
        {
            final GameListResponse.GameItem game = getItem(position);
            if(!TextUtils.isEmpty(game.photo))
            {
                // photo is appended to a fixed server base path. An empty value shows the default
                // avatar.
                ImageLoader.getInstance().displayImage("http://203.0.113.1/golf/" + game.photo, avatarImage);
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
                        listener.onAavatarClick(position);
                    }
                });
            }
            nameText.setText(game.cname);
            dateText.setText(game.bdate);
            
            Context context = DragonBallApplication.getInstance();
            try
            {
                // For example, pnum "12" and anum "4" give subNum 8, and the quota format receives
                // 12 and 8. A null or non-numeric value is caught, and quotaText keeps its
                // previous text.
                int subNum = Integer.valueOf(game.pnum) - Integer.valueOf(game.anum);
                quotaText.setText(context.getString(R.string.quota, Integer.valueOf(game.pnum), subNum));
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            
            // distance and bintro are set as raw strings, with no format resource.
            distanceTv.setText(game.distance);
            
            detailTv.setText(game.bintro);
            
            typeText.setText(courseTypeTrans.decodeCode(game.ctype));
            
            try
            {
                int type = Integer.valueOf(game.ctype);
                // Code 0 maps to level 1 and code 1 to level 3. Any other number leaves the
                // background level as it was, and a non-numeric code falls back to level 1 in the
                // catch block.
                switch(type)
                {
                    case 0:
                        typeText.getBackground().setLevel(1);
                        break;
                    case 1:
                        typeText.getBackground().setLevel(3);
                        break;
                }
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
                typeText.getBackground().setLevel(1);
            }
            
            // The fee fills the same course_price format that the course and event rows use.
            priceTv.setText(context.getString(R.string.course_price, game.fee));
        }
    }
}
