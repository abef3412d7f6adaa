/*
 * Shows a swipeable run of full-screen guide images with a row of dot indicators, and lets the
 * user leave only through the start button on the last page. The pager adapter builds one
 * ImageView per image. onPageSelected keeps the dots and the start button in step with the current
 * page, and the back key is ignored.
 */
package com.lanrerio.android.dragonball.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * The order and length of this array set the page order and page count; the dot row and the
     * last-page check in onPageSelected both read its length.
     */
    private static final int[] GUIDE_PIC_ID = {
            R.drawable.guide_1,
            R.drawable.guide_2,
            R.drawable.guide_3,
    };

    private ImageButton startBtn;
    private RadioGroup dotGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        ViewPager guide = (ViewPager) findViewById(R.id.guide_pager);
        guide.setAdapter(new GuideAdapter());
        guide.setOnPageChangeListener(this);

        startBtn = (ImageButton) findViewById(R.id.start);
        startBtn.setOnClickListener(this);

        dotGroup = (RadioGroup) findViewById(R.id.dot_container);
        for (int i = 0; i < GUIDE_PIC_ID.length; i++) {
            RadioButton dot = new RadioButton(this);
            dot.setButtonDrawable(R.drawable.selector_icon_guide_dot);
            // Each dot's id equals its page index, so dotGroup.check(position) selects the dot for
            // that page; with three images the ids are 0, 1 and 2.
            dot.setId(i);
            dot.setPadding(25, 0, 0, 0);
            dotGroup.addView(dot);
        }
        dotGroup.check(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // On the last page (index 2 with three images) the dots give way to the start button;
        // every other page hides the button and checks its own dot.
        if (position == GUIDE_PIC_ID.length - 1) {
            startBtn.setVisibility(View.VISIBLE);
            dotGroup.setVisibility(View.INVISIBLE);
        }
        else {
            startBtn.setVisibility(View.INVISIBLE);
            dotGroup.setVisibility(View.VISIBLE);
            dotGroup.check(position);
        }
    }

    @Override
    public void onClick(View v) {
        // The start button is the only view given this listener, so a click here always closes the
        // guide.
        finish();
    }

    /**
     * Left empty so the back key cannot skip the guide.
     */
    @Override
    public void onBackPressed() {

    }

    private class GuideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return GUIDE_PIC_ID.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a page matches only
            // its own view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops it; instantiateItem builds a new one if
            // that page comes back.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setImageResource(GUIDE_PIC_ID[position]);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(image);
            return image;
        }
    }
}
