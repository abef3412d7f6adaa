/*
 * Inflates a small card with a title line, an address line and a confirm image. Taps on the
 * confirm image are passed to an outside listener. `setData` picks which lines to show: an address
 * with no title moves up into the title line, and a missing address hides the address line.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

public class MapDialogView extends LinearLayout {

    private TextView mTitleTV;
    private TextView mAddressTV;
    private ImageView mConfirmIV;
    /**
     * Read each time the confirm image is clicked, so it may be set or replaced after
     * construction. While it is null, clicks do nothing.
     */
    private OnClickListener mConfirmListener;

    public MapDialogView(Context context) {
        super(context);
        init(context);
    }

    public MapDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setConfirmListener(OnClickListener listener) {
        mConfirmListener = listener;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.map_dialog_layout, this);
        mTitleTV = (TextView) findViewById(R.id.tv_map_title);
        mAddressTV = (TextView) findViewById(R.id.tv_map_address);
        mConfirmIV = (ImageView) findViewById(R.id.iv_map_ok);
        mConfirmIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConfirmListener != null) {
                    mConfirmListener.onClick(view);
                }
            }
        });
    }

    public void setData(String title, String address) {
        // Both lines are made visible first, because an earlier call may have left the address
        // line hidden.
        mTitleTV.setVisibility(View.VISIBLE);
        mAddressTV.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(address)) {
                // With no title, the address takes the title line and the second line is hidden.
                mTitleTV.setText(address);
                mAddressTV.setText("");
                mAddressTV.setVisibility(View.GONE);
            } else {
                // With neither value, both lines are cleared but stay visible.
                mTitleTV.setText("");
                mAddressTV.setText("");
            }
        } else {
            mTitleTV.setText(title);
            if (!TextUtils.isEmpty(address)) {
                mAddressTV.setText(address);
            } else {
                mAddressTV.setText("");
                // A title with no address hides the address line.
                mAddressTV.setVisibility(View.GONE);
            }
        }
    }
}
