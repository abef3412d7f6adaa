/*
 * Binds nearby-team results to rows of the same layout the nearby-group list uses, filling
 * picture, tname, anum count, slogan and distance. The holder hides the layout's category header
 * once, when it is created. bindView then only copies fields from the item at the given position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.NearByTeamResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NearByTeamListAdapter extends
        BaseDataAdapter<NearByTeamResponse.NearByTeamInfo> {

    public NearByTeamListAdapter(Context context, List<NearByTeamResponse.NearByTeamInfo> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        // Shares layout_item_near_group_list, so both lists must keep the same view ids, including
        // category.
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

            v.findViewById(R.id.category).setVisibility(View.GONE);
        }

        @Override
        public void bindView(int position) {
            NearByTeamResponse.NearByTeamInfo teamInfo = NearByTeamListAdapter.this
                    .getItem(position);

            // An empty picaddr gets the default avatar explicitly, so a recycled row does not keep
            // the previous item's picture.
            if (!TextUtils.isEmpty(teamInfo.picaddr)) {
                ImageLoader.getInstance().displayImage(
                        "http://203.0.113.10/golf/" + teamInfo.picaddr, avatarImage);
            } else {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }

            nameText.setText(teamInfo.tname);

            // String.valueOf turns the count into text; a bare int passed to setText would be
            // taken as a string resource id.
            numTv.setText(String.valueOf(teamInfo.anum));

            // Teams fill the intro view with their slogan rather than an intro field.
            introTv.setText(teamInfo.slogan);

            distanceTv.setText(teamInfo.distance);
        }
    }
}
