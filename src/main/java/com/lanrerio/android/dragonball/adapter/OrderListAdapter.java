/*
 * Binds Order items to rows of layout_item_order_list: course name, type and state labels,
 * picture, date and time, unit price, total, payment type and person count. Three
 * ParameterTranslate instances, each built from a string array and a separator, turn coded values
 * into text. Prices and the person count are formatted through string resources of the application
 * context.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.Order;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrderListAdapter extends BaseDataAdapter<Order> {

    /**
     * Each translator is built once per adapter and reused for every bind. The state array uses
     * ":" as its separator, while the type and payment arrays use a space.
     */
    private ParameterTranslate orderStateTrans = new ParameterTranslate(R.array.order_state, ":");

    private ParameterTranslate orderTypeTrans = new ParameterTranslate(R.array.order_type, " ");

    private ParameterTranslate payTrans = new ParameterTranslate(R.array.pay_type, " ");

    public OrderListAdapter(Context context, List<Order> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_order_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder {

        private TextView courseNameTv;

        private TextView orderStateTv;

        private TextView orderTypeTv;

        private ImageView avatarIv;

        private TextView dateTv;

        private TextView priceTv;

        private TextView payTypeTv;

        private TextView totalPriceTv;

        private TextView pnumTv;

        public ViewHolder(View v) {
            super();

            courseNameTv = (TextView) v.findViewById(R.id.course_name);
            orderTypeTv = (TextView) v.findViewById(R.id.order_type);
            orderStateTv = (TextView) v.findViewById(R.id.order_state);
            avatarIv = (ImageView) v.findViewById(R.id.avatar);
            dateTv = (TextView) v.findViewById(R.id.date);
            priceTv = (TextView) v.findViewById(R.id.price);
            payTypeTv = (TextView) v.findViewById(R.id.pay_type);
            totalPriceTv = (TextView) v.findViewById(R.id.total_price);
            pnumTv = (TextView) v.findViewById(R.id.pnum);
        }

        @Override
        public void bindView(int position) {
            Order order = getItem(position);

            courseNameTv.setText(order.cname);

            // otype and ostate are converted to strings before decodeCode, while paytype is passed
            // as it is.
            orderTypeTv.setText(orderTypeTrans.decodeCode(String.valueOf(order.otype)));
            orderStateTv.setText(orderStateTrans.decodeCode(String.valueOf(order.ostate)));

            ImageLoader.getInstance()
                    .displayImage("http://203.0.113.10/golf/" + order.picaddr, avatarIv);

            // Date and time are joined with a single space into one line.
            dateTv.setText(order.tdate + " " + order.ttime);

            // The total is the unit price times the person count; for example tprice 300 and pnum
            // 2 give 600, which is then formatted by course_price.
            String price = DragonBallApplication.getInstance().getString(R.string.course_price,
                    order.tprice * order.pnum);
            totalPriceTv.setText(price);

            payTypeTv.setText(payTrans.decodeCode(order.paytype));

            priceTv.setText(DragonBallApplication.getInstance().getString(R.string.course_price,
                    order.tprice));

            pnumTv.setText(DragonBallApplication.getInstance().getString(R.string.pnum, order.pnum));

            // otype also sets the drawable level of the type label's background, so the background
            // state follows the order type.
            orderTypeTv.getBackground().setLevel(order.otype);

        }
    }
}
