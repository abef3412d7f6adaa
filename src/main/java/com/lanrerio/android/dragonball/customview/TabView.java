/*
 * Builds a horizontal row of tabs, each paired with a Fragment, and tracks which tab is selected.
 * Each tab view gets its list index as its view id, so onClick can read the index from the id, and
 * viewArray and fragmentArray stay parallel. Selecting a tab, by a click or by setSelectedTab,
 * moves the selected flag to that tab and calls OnTabChangedListener with the old and new
 * fragment. Only after the callback does it record the new index. Text size, colour and icon
 * padding for text tabs come from the TabView styleable attributes.
 */
package com.lanrerio.android.dragonball.customview;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

import java.util.ArrayList;

/**
 * 底部标签栏，每个标签对应一个Fragment，
 * 切换时通过{@link OnTabChangedListener}回调。
 */

public class TabView extends LinearLayout implements View.OnClickListener {
    private OnTabChangedListener listener;
    /**
     * Parallel lists: index i holds the view and fragment of tab i, and i is also that view's id.
     */
    private ArrayList<Fragment> fragmentArray = new ArrayList<>();
    private ArrayList<View> viewArray = new ArrayList<View>();
    /**
     * Starts at 0, matching the first tab, which addTab marks selected.
     */
    private int currentIndex;
    private ColorStateList textColor;
    private int textSize;
    private int drawablePadding;
    
    
    /**
     * Without attributes initAttrs is skipped, so textColor stays null and addTab falls back to
     * black text.
     */
    public TabView(Context context) {
        super(context);
    }
    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }
    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }
    private void initAttrs(AttributeSet attrs){
         TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TabView);
         // 索引：0 文字大小，1 文字颜色，2 图标间距
         textColor = ta.getColorStateList(1);
         // The -1 defaults mark an attribute as unset, and addTab then skips setting the size or
         // the padding.
         textSize = ta.getDimensionPixelSize(0, -1);
         drawablePadding = (int) ta.getDimension(2, -1);
         ta.recycle();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    /**
     * 添加子视图包括Tab文字和图标以及对应的页面
     * @param id 图标id
     * @param textId 标题文字资源id
     * @param fragment 对应的Fragment
     */
    public void addTab(int id, int textId, Fragment fragment){
        addTab(id, getContext().getString(textId), fragment);
    }
    public void addTab(int id, String text, Fragment fragment){
        TextView view = new TextView(getContext());
        view.setText(text);
        // The first tab added is shown selected, matching currentIndex 0.
        if (viewArray.size() == 0) {
            view.setSelected(true);
        }
        view.setGravity(Gravity.CENTER);
        // A ColorStateList lets the selected state change the text colour; without one the text is
        // plain black.
        view.setTextColor(textColor != null ? textColor : ColorStateList.valueOf(Color.BLACK));
        // textSize is in pixels from getDimensionPixelSize, hence COMPLEX_UNIT_PX.
        if(textSize >= 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        // A non-positive id means no icon; otherwise the icon sits above the text.
        if(id > 0){
            Drawable drawable = getResources().getDrawable(id);
            view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            if (drawablePadding >= 0)
                view.setCompoundDrawablePadding(drawablePadding);
        }
        // Weight 1 on every tab shares the row's width among the tabs.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 
                LayoutParams.WRAP_CONTENT, 1);
        addView(view, params);
        view.setOnClickListener(this);
        // The id equals the tab's index because fragmentArray has not grown yet: the third tab
        // gets id 2.
        view.setId(fragmentArray.size());
        viewArray.add(view);
        fragmentArray.add(fragment);
    }
    
    public void addTab(View view, Fragment fragment){
        if (viewArray.size() == 0) {
            view.setSelected(true);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 
                LayoutParams.WRAP_CONTENT, 1);
        addView(view, params);
        view.setOnClickListener(this);
        // Replaces any id the caller set on the view, since onClick uses it as the index.
        view.setId(fragmentArray.size());
        viewArray.add(view);
        fragmentArray.add(fragment);
    }
    
    public void setOnTabChangedListener(OnTabChangedListener listener){
        this.listener = listener;
    }
    
    public int getTabIndex(Fragment fragment){
        // Returns -1 when the fragment was never added.
        return fragmentArray.indexOf(fragment);
    }
    
    public int getCurrentIndex(){
        return currentIndex;
    }
    
    /**
     * 选择现在选中的子view
     * @param index
     */
    public void setSelectedTab(int index){
        // Out-of-range and already-selected indices are ignored, with no callback.
        if (index >= 0 && index < fragmentArray.size() && index != currentIndex ) {
            viewArray.get(currentIndex).setSelected(false);
            viewArray.get(index).setSelected(true);
            
            Fragment oldFragment = fragmentArray.get(currentIndex);
            Fragment newFragment = fragmentArray.get(index);
            
            if (listener != null) {
                // The listener runs before currentIndex changes, so getCurrentIndex still returns
                // the old tab inside the callback.
                listener.onTabChanged(oldFragment, newFragment, index);
            }
            currentIndex = index;
        }
    }

    /**
     * @return 对应位置的Fragment，越界时返回null
     */
    public Fragment getFragment(int index) {
        if(index >= 0 && index < fragmentArray.size())
            return fragmentArray.get(index);
        else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // The id is the tab index set in addTab; this class sets itself as click listener only on
        // tab views there, so no range check is done.
        int id = v.getId();
        if (id != currentIndex) {
            viewArray.get(currentIndex).setSelected(false);
            viewArray.get(id).setSelected(true);   
            
            Fragment oldFragment = fragmentArray.get(currentIndex);
            Fragment newFragment = fragmentArray.get(id);
            
            if (listener != null) {
                listener.onTabChanged(oldFragment, newFragment, id);
            }
            currentIndex = id;
        }
    }
    
    
    public interface OnTabChangedListener{
        public void onTabChanged(Fragment oldFragment, Fragment newFragment, int index);
    }
}
