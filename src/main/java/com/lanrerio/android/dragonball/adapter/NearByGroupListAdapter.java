/*
 * Binds nearby-group results to rows of layout_item_near_group_list: picture, name, anum count,
 * intro and distance text. The holder hides the shared layout's category header once, when it is
 * created, because this list has no sections. bindView then only fills the fields from the item at
 * the given position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.NearByGroupResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NearByGroupListAdapter extends
        BaseDataAdapter<NearByGroupResponse.NearByGroupInfo> {

    public NearByGroupListAdapter(Context context, List<NearByGroupResponse.NearByGroupInfo> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_near_group_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder {

        private ImageView avatarImage;

        private TextView nameText;

        private TextView numTv;

        private TextView introTv;

        private TextView distanceTv;

        public ViewHolder(View v) {
            super();

            avatarImage = (ImageView) v.findViewById(R.id.avatar);

            nameText = (TextView) v.findViewById(R.id.name);

            numTv = (TextView) v.findViewById(R.id.num);

            introTv = (TextView) v.findViewById(R.id.introduce);

            distanceTv = (TextView) v.findViewById(R.id.distance);
            
            // Done once per inflated row rather than in bindView, since the header stays hidden
            // for every item of this list.
            v.findViewById(R.id.category).setVisibility(View.GONE);
        }

        @Override
        public void bindView(int position) {
            NearByGroupResponse.NearByGroupInfo groupInfo = NearByGroupListAdapter.this
                    .getItem(position);

            // An empty picaddr gets the default avatar explicitly, so a recycled row does not keep
            // the previous item's picture.
            if (!TextUtils.isEmpty(groupInfo.picaddr)) {
                ImageLoader.getInstance().displayImage(
                        "http://203.0.113.10/golf/" + groupInfo.picaddr, avatarImage);
            } else {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }

            nameText.setText(groupInfo.gname);

            // String.valueOf turns the count into text; a bare int passed to setText would be
            // taken as a string resource id.
            numTv.setText(String.valueOf(groupInfo.anum));

            introTv.setText(groupInfo.gintro);

            // The distance is shown exactly as received, with no unit or rounding applied here.
            distanceTv.setText(groupInfo.distance);
        }

    }
}
