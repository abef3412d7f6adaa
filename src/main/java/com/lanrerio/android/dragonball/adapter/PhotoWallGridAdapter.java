/*
 * Backs a grid of up to eight photo cells built from a list of AvatarInfo, plus an optional extra
 * head or tail cell that holds a fixed drawable. getCount decides how many cells exist, getView
 * fills each cell from a local Uri, a remote path or the extra drawable, and the drag-grid
 * callbacks (isSwap, reorderItems, setHideItem) let a drag widget move photos within the list
 * while hiding the cell being dragged. The list is shared with callers through the constructor,
 * getPhotoList and setAvatarList, so changes on either side show after notifyDataSetChanged.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.AvatarInfo;
import com.lanrerio.android.dragonball.customview.IDragGridBaseAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoWallGridAdapter extends BaseAdapter implements IDragGridBaseAdapter {

    public static final String HTTP_HOST = "http";
    public static final String FILE_HOST = "file";

    private List<AvatarInfo> infoList = new ArrayList<AvatarInfo>();
    /**
     * Position of the cell drawn invisible while it is being dragged; -1 matches no cell.
     */
    private int hidePosition = -1;
    private LayoutInflater inflater;

    /**
     * Drawable resource ids for the extra cell; a value of 0 or less means that cell is off, and
     * tail wins over head when both are set.
     */
    private int headId;
    private int tailId;

    public PhotoWallGridAdapter(Context context, List<AvatarInfo> photoList) {
        inflater = LayoutInflater.from(context);
        if (photoList != null) {
            this.infoList = photoList;
        }

    }

    public void setTail(int resId) {
        this.tailId = resId;
    }

    public void setHead(int resId) {
        this.headId = resId;
    }

    @Override
    public int getCount() {
        int couter;
        // Head mode only adds its cell when there are no photos; tail mode always adds one after
        // them, for example 3 photos give 4 cells and 7 or more give 8; with neither, the photo
        // count is shown capped at 8.
        if (headId > 0 && infoList.size() == 0) {
            couter = 1;
        } else if (tailId > 0) {
            couter = (infoList.size() <= 7) ? (infoList.size() + 1) : 8;
        } else {
            couter = (infoList.size() <= 8) ? infoList.size() : 8;
        }
        return couter;
    }

    @Override
    public AvatarInfo getItem(int position) {
        // Positions past the photo list belong to the extra cell, so null here tells getView to
        // draw the head or tail image.
        return (position < infoList.size()) ? infoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<AvatarInfo> getPhotoList() {
        return infoList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call, so visibility set for the hidden cell does not carry
        // over to other positions.
        View convert = inflater.inflate(R.layout.layout_item_grid_photo_wall, null);
        ImageView photo = (ImageView) convert.findViewById(R.id.photo);
        if (position == hidePosition) {
            convert.setVisibility(View.INVISIBLE);
        }

        AvatarInfo info = getItem(position);
        if (info == null) {
            if (tailId > 0) {
                photo.setImageResource(tailId);
            } else if (headId > 0) {
                photo.setImageResource(headId);
            }
        } else if (info.local != null) {
            // Clearing first makes ImageView reload even when the same Uri is set again, since it
            // skips an equal Uri.
            photo.setImageURI(null);
            photo.setImageURI(info.local);

        } else if (!TextUtils.isEmpty(info.path)) {
            // A remote path is relative and is prefixed with the server base before the image
            // loader fetches it.
            ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + info.path, photo);
        }
        return convert;
    }

    public void setAvatar(int location, AvatarInfo info) {
        // At the last index the new item is inserted there, moving the existing last item one
        // place on; any other index is replaced in place.
        if (location == infoList.size() - 1) {
            infoList.add(location, info);
        } else {
            infoList.set(location, info);
        }

        notifyDataSetChanged();
    }

    public void addAvatar(AvatarInfo info) {
        infoList.add(info);
        notifyDataSetChanged();
    }

    public void setAvatarList(List<AvatarInfo> infos) {
        if (infos != null) {
            infoList = infos;
        } else {
            infoList = new ArrayList<AvatarInfo>();
        }

        notifyDataSetChanged();
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Adjacent swaps carry the moved item step by step, e.g. old 1 and new 3: the item ends at
        // 3 and the items at 2 and 3 shift to 1 and 2.
        AvatarInfo temp = infoList.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(infoList, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(infoList, i, i - 1);
            }
        }
        infoList.set(newPosition, temp);
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.hidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public boolean isSwap(int oldPosition, int newPosition) {
        // Only positions inside the photo list are drop targets, so the extra head or tail cell
        // can never be swapped.
        return newPosition >= infoList.size() ? false : true;
    }
}
