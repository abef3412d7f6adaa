/*
 * Adapter for a course's vendor offers: each row shows the vendor name, translated price-detail
 * marks, a shared time string, a formatted price and a decoded pay type. The time comes from
 * setTime and is the same on every row. The reserve button reports the row position through the
 * OnAvatarClickListener, if one is set.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CourseDetail;

import java.util.List;

public class VendorListAdapter extends BaseDataAdapter<CourseDetail.VendorItem> {

	private OnAvatarClickListener avatarListener;
	/**
	 * Shared by every row and shown as is, so calls to setTime must come before the rows are
	 * bound.
	 */
	private String time;
	/**
	 * Maps pay-type codes to labels from the pay_type array resource.
	 */
	private ParameterTranslate payTrans = new ParameterTranslate(
			R.array.pay_type, " ");
	/**
	 * Maps fee codes to marks from the price_detail_type array resource.
	 */
	private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(
			R.array.price_detail_type, " ");

	public VendorListAdapter(Context context, List<CourseDetail.VendorItem> data) {
		super(context, data);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_item_vendor_list;
	}

	@Override
	protected BaseViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		this.avatarListener = listener;
	}

	private class ViewHolder extends BaseViewHolder {

		private TextView nameTv;
		private TextView detailTv;
		private TextView timeTv;
		private TextView priceTv;
		private TextView payTypeTv;
		private TextView reserveTv;
		private TextView officialTv;

		public ViewHolder(View v) {
			nameTv = (TextView) v.findViewById(R.id.vendor_name);
			detailTv = (TextView) v.findViewById(R.id.price_detail);
			timeTv = (TextView) v.findViewById(R.id.time);
			priceTv = (TextView) v.findViewById(R.id.price);
			payTypeTv = (TextView) v.findViewById(R.id.pay_type);
			reserveTv = (TextView) v.findViewById(R.id.reserve);
			officialTv = (TextView) v.findViewById(R.id.official);
		}

		@Override
		public void bindView(final int position) {
			CourseDetail.VendorItem item = getItem(position);
			nameTv.setText(item.vname);
			if (!TextUtils.isEmpty(item.f)) {
				// The fee field is a comma-separated code list, and each mark is followed by a
				// slash. For example, "a,b" becomes mark(a) + "/" + mark(b) + "/", trailing slash
				// included.
				String[] feeconArray = item.f.split(",");
				String priceDetail = "";
				for (int i = 0; i < feeconArray.length; i++) {
					String feecon = priceDetailTrans
							.getMark(feeconArray[i]);
					priceDetail += feecon + "/";
				}
				detailTv.setText(priceDetail);
			} else {
				detailTv.setText("");
			}
			// For official vendors the official label replaces the vendor name set above, and the
			// official badge is shown.
			if (item.official == 1) {
				nameTv.setText(R.string.official);
				officialTv.setVisibility(View.VISIBLE);
			} else {
				officialTv.setVisibility(View.INVISIBLE);
			}
			timeTv.setText(time);
			// tp1 fills the placeholder in the course_price format string.
			String price = DragonBallApplication.getInstance().getString(
					R.string.course_price, item.tp1);
			priceTv.setText(price);
			payTypeTv.setText(payTrans.decodeCode(item.paytype));
			if (avatarListener != null) {
				// The reserve button, not an avatar, triggers the avatar listener with this row's
				// position.
				reserveTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						avatarListener.onAavatarClick(position);
					}

				});
			}
		}

	}

}
