/*
 * Supplies one ImageView per fairway picture to an AdapterView and loads each image from a fixed
 * server path plus the item's picadrr. It extends BaseAdapter directly and holds the list itself.
 * setAvatarList swaps in a new list and notifies observers so the view redraws.
 */
package com.lanrerio.android.dragonball.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanrerio.android.dragonball.bean.net.CourseIntro;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FairwayPicAdapter extends BaseAdapter
{
    /**
     * Starts empty, so getCount is 0 when the constructor receives null. A non-null list is stored
     * by reference.
     */
    private List<CourseIntro.FairwayPic> infoList = new ArrayList<CourseIntro.FairwayPic>();
    
    public FairwayPicAdapter(List<CourseIntro.FairwayPic> list)
    {
        super();
        if(list != null)
        {
            infoList = list;
        }
    }
    
    @Override
    public int getCount()
    {
        return infoList.size();
    }
    
    @Override
    public CourseIntro.FairwayPic getItem(int position)
    {
        return infoList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView image;
        if(convertView == null)
        {
            image = new ImageView(parent.getContext());
            // Padding, in pixels, and scale type are set only when a view is created; recycled
            // views already carry them.
            image.setPadding(0, 0, 10, 0);
            image.setScaleType(ImageView.ScaleType.CENTER);
        }
        else
        {
            image = (ImageView)convertView;
        }
        
        CourseIntro.FairwayPic info = getItem(position);

        ImageLoader.getInstance().displayImage("http://203.0.113.1/golf/" + info.picadrr, image);
        return image;
    }
    
    public void setAvatarList(List<CourseIntro.FairwayPic> list)
    {
        if(list != null)
        {
            infoList = list;
        }
        else
        {
            // A null list is replaced with an empty one, so getCount never reads a null reference.
            infoList = new ArrayList<CourseIntro.FairwayPic>();
        }
        // Makes the attached view query getCount and getView again for the new list.
        notifyDataSetChanged();
    }
    
}
