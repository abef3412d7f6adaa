/*
 * Wraps a title bar made of a title text plus an optional image button and text button, each shown
 * only once a setter gives it content. The two-argument constructor inflates layout_title_bar into
 * this view, and onFinishInflate then looks up the three child views, so the setters work only
 * after inflation has finished. Clicks on either button go through this view's onClick, which
 * picks the listener method by view id.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

public class TitleView extends RelativeLayout implements View.OnClickListener{
    private TextView title;
    private ImageView imageBtn;
    private TextView textBtn;
    private OnTitleViewClickListener listener;

    public TitleView(Context context) {
        super(context);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views direct children of this RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after inflation from XML, when the children inflated in the constructor are already
        // attached.
        title = (TextView) findViewById(R.id.title_text);
        imageBtn = (ImageView) findViewById(R.id.image_btn);
        textBtn = (TextView) findViewById(R.id.text_btn);
    }
    
    public void setTitle(int resId){
        setTitle(getContext().getString(resId));
    }
    

    public void setTitle(CharSequence text) {
        title.setText(text);
    }
    
    public void setTitleRightImage(int resId){
        Drawable drawable=getResources().getDrawable(resId); 
        // Intrinsic bounds keep the image at its own size, placed to the right of the title text.
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
    public void setTitleRightImage(Drawable drawable){
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
    
    public void setImageBtn(int resId){
        imageBtn.setImageResource(resId);
        // The click listener is registered only here, so the button reacts to clicks only after it
        // is given an image.
        imageBtn.setOnClickListener(this);
        imageBtn.setVisibility(View.VISIBLE);
    }
    
    public void setTextBtn(int resId){
        setTextBtn(getContext().getString(resId));
    }
    
    public void setTextBtn(CharSequence text){
        textBtn.setText(text);
        // As with the image button, the text button becomes visible and clickable only once it has
        // text.
        textBtn.setOnClickListener(this);
        textBtn.setVisibility(View.VISIBLE);
    }
    public void setTextBtnRightDrawable(int resId) {
        Drawable drawable=getResources().getDrawable(resId); 
        textBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
    
    

    public void setOnTitleViewClickListener(OnTitleViewClickListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, button clicks do nothing.
        if (listener != null) {
            int id = v.getId();
            // Both buttons share this one listener, so the layout id tells which was clicked.
            switch (id) {
            case R.id.image_btn:
                listener.onImageBtnClick(v);
                break;
            case R.id.text_btn:
                listener.onTextBtnClick(v);
                break;
            }
        }
    }

    public interface OnTitleViewClickListener{
        public void onImageBtnClick(View view);
        public void onTextBtnClick(View view);
    }
}
