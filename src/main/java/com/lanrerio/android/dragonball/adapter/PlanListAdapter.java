/*
 * Lists plan items, each row showing a picture, name and formatted price, on top of
 * BaseDataAdapter, which supplies the row layout id and a ViewHolder per row. Each bind loads the
 * item's picture, or a default avatar when it has no path, and forwards taps on the picture to an
 * optional OnAvatarClickListener with the row position.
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
import com.lanrerio.android.dragonball.bean.net.PlanListResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PlanListAdapter extends BaseDataAdapter<PlanListResponse.PlanItem> {
    private OnAvatarClickListener listener;
    private ParameterTranslate eventTypeTrans;

    public PlanListAdapter(Context context, List<PlanListResponse.PlanItem> contactList) {
        super(context, contactList);
        // Builds a ParameterTranslate over the event-type string array with a space as its second
        // argument.
        eventTypeTrans = new ParameterTranslate(R.array.event_type_tip, " ");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_plan_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView priceTv;

        public ViewHolder(View v){
            avatarImage = (ImageView)v.findViewById(R.id.avatar);
            nameText = (TextView)v.findViewById(R.id.name);
            priceTv = (TextView)v.findViewById(R.id.price);
        }

        @Override
        public void bindView(final int position) {
            PlanListResponse.PlanItem plan = getItem(position);
            // A non-empty picture path is relative and is prefixed with the server base before
            // loading; empty or null falls back to the bundled default avatar.
            if (!TextUtils.isEmpty(plan.picaddr)) {
                ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + plan.picaddr, avatarImage);

            } else {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }

            // The tap handler is attached only if a listener was registered before this bind, and
            // it captures the position of this bind.
            if (listener != null) {
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAavatarClick(position);
                    }
                });
            }

            nameText.setText(plan.pname);
            // The price is inserted into the course_price format string taken from the application
            // context.
            String price = DragonBallApplication.getInstance().getString(R.string.course_price, plan.price);
            priceTv.setText(price);
        }
    }

    /**
     * Register before the list binds rows, since rows already bound keep whatever click handler
     * they had.
     */
    public void setOnAvatarClickListener(OnAvatarClickListener listener){
        this.listener = listener;
    }
}
