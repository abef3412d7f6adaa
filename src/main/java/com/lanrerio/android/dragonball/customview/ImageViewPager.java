/*
 * Shows a list of image URLs as a pager that seems to loop without end. The inner adapter reports
 * 5000 virtual pages when there is more than one image and maps each virtual position back to a
 * real image with a modulo. Pages are ImageViews that are pooled and reused, and each one
 * remembers its last URL so an image is not loaded twice. Page changes and clicks on images are
 * reported as real indices to the two listener interfaces. `setImages` is the entry point: it
 * feeds the adapter, records the real count and jumps to a starting page in the middle of the
 * virtual range.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPager extends ViewPager {

    /**
     * When false, touch drags are not intercepted, so the user cannot swipe, and `setImages` does
     * not reposition the pager.
     */
    private boolean mAllowSlide = true;
    private OnPageSelectListener mChangeListener;
    private OnPageClickListener mClickListener;
    private ViewPagerAdapter mAdapter;
    /**
     * Number of URLs last passed to `setImages`, or 0 for null. It is the divisor that turns
     * virtual page positions into image indices.
     */
    private int realCount;
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // With 3 images, virtual page 152 is reported as 152 % 3 = 2. The guard avoids a
            // division by zero when there are no images.
            if (realCount > 0)
                dispatchSelect(position % realCount);
            else
                dispatchSelect(0);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ImageViewPager(Context context) {
        super(context);
        init(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only stores the callback. The internal `mPageChangeListener` registered in `init` is what
     * calls it through `dispatchSelect`.
     */
    public void setOnPageChangeListener(OnPageSelectListener listener) {
        mChangeListener = listener;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        mClickListener = listener;
    }

    public void setAllowSlide(boolean value) {
        mAllowSlide = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit means the parent interception logic is not consulted at all while
        // sliding is disabled.
        return mAllowSlide && super.onInterceptTouchEvent(ev);
    }

    public void setImages(List<String> urls) {
        mAdapter.setImages(urls);
        // `realCount` must be set before `setCurrentItem` below, so a selection callback fired by
        // the jump divides by the new count.
        if (urls != null)
            realCount = urls.size();
        else
            realCount = 0;

        if (mAllowSlide) {
            if (mAdapter.getCount() > 0) {
                // Starts near the middle of the virtual range. For example, 3 images give page 150
                // of 5000, and 150 % 3 = 0 shows the first image with room to swipe both ways. A
                // count above 0 implies `urls` is non-null here.
                setCurrentItem(urls.size() * 50);
            } else {
                setCurrentItem(0);
            }
        }
    }

    private void dispatchSelect(int page) {
        if (mChangeListener != null) {
            mChangeListener.onPageSelected(page, realCount);
        }
    }

    private void init(Context context) {
        mAdapter = new ViewPagerAdapter();
        setAdapter(mAdapter);

        // The argument is a `ViewPager.OnPageChangeListener`, so this calls the `ViewPager` setter
        // and not this class's overload that takes an `OnPageSelectListener`.
        setOnPageChangeListener(mPageChangeListener);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("imageview", "xxxd");
            }
        });
    }

    public interface OnPageSelectListener {
        public void onPageSelected(int position, int total);
    }

    public interface OnPageClickListener {
        public void onPageClicked(int position);
    }

    /**
     * Stored as the ImageView tag; records which URL is currently displayed in a pooled view.
     */
    class ImageHolder {
        String url;
    }

    class ViewPagerAdapter extends PagerAdapter {
        private List<String> mImages;
        /**
         * Pool of ImageViews removed by `destroyItem` and handed out again by `instantiateItem`.
         */
        private List<ImageView> mImageViews = new ArrayList<ImageView>();
        /**
         * While loading, for an empty URI and on failure, the default avatar is shown. Images are
         * cached in memory and on disk, decoded as RGB_565, stretched exactly, and faded in over
         * 300 ms.
         */
        private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(300)).build();

        public ViewPagerAdapter() {

        }

        public Object getItem(int position) {
            // Wraps the virtual position. For example, 3 images and position 4999 give 4999 % 3 =
            // 1.
            position = position % mImages.size();
            return mImages.get(position);
        }

        public void setImages(List<String> urls) {
            mImages = urls;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes `ViewPager` drop and re-create every page after `notifyDataSetChanged`, so a
            // new URL list shows at once.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
            // The removed view goes back into the pool for a later `instantiateItem`.
            mImageViews.add((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView v = null;
            // Reused views keep the holder tag and click listener they got when they were first
            // created.
            if (mImageViews.size() > 0) {
                v = mImageViews.remove(0);
            } else {
                v = new ImageView(getContext());
                ViewPager.LayoutParams params = new LayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);

                ImageHolder holder = new ImageHolder();
                v.setTag(holder);

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            if (realCount > 0) {
                                // Reports the pager's current page, not the position this view was
                                // created for.
                                mClickListener.onPageClicked(getCurrentItem() % realCount);
                            } else {
                                mClickListener.onPageClicked(0);
                            }
                        }
                    }
                });
            }

            String url = (String) getItem(position);
            ImageHolder holder = (ImageHolder) v.getTag();
            // A recycled view that already shows this URL is not reloaded. Only a changed URL
            // starts a new load.
            if (!TextUtils.equals(holder.url, url)) {
                holder.url = url;
                ImageLoader.getInstance().displayImage(holder.url, v, mOptions);
            }
            container.addView(v);
            return v;

        }

        @Override
        public int getCount() {
            int count = 0;
            if (mImages != null && mImages.size() != 0) {
                // No images gives 0 pages. One image gives 1 page, so it cannot scroll. More
                // images give 5000 virtual pages, which creates the looping effect.
                count = mImages.size() == 1 ? 1 : 5000;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself.
            return view == object;
        }

    }
}
