/*
 * Shows a set of pictures full screen, one per page of a ViewPager, and offers to save the large
 * version of the current picture. The list and start position come from the launching intent. Each
 * page first shows a local or remote thumbnail and downloads the large file into a temp directory
 * in the background; onSuccess then swaps the large file in. A one-time layout listener measures
 * the usable screen height and passes the page size to the pages. The title's text button becomes
 * Save only while the current picture's large file exists on disk.
 */
package com.lanrerio.android.dragonball.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.customview.DragImageView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.DownloadFileAsyncTask;
import com.lanrerio.android.dragonball.utils.Directories;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class PictureViewActivity extends BaseActivity implements
        ConnectionListener, TitleView.OnTitleViewClickListener, ViewPager.OnPageChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = "PictureViewActivity";

    private TitleView title;

    private ViewPager picVp;

    /**
     * Built at construction but attached only in onCreate after picData is set, because getCount
     * reads picData.size().
     */
    private PicPagerAdapter adapter = new PicPagerAdapter();

    /**
     * Comes from the intent; each entry's bigPicPath is filled in lazily by the adapter.
     */
    private List<PicViewData> picData;

    /**
     * Page viewport size; stays 0 until the first global layout, so pages created earlier receive
     * zeros and are corrected by the layout listener.
     */
    private int screen_width;
    private int screen_height;
    /**
     * Status bar height; a value of 0 also means "not measured yet" to the layout listener.
     */
    private int state_height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picData = getIntent().getParcelableArrayListExtra("pic_view_data");
        int pos = getIntent().getIntExtra("pic_view_data_pos", 0);

        // Without the extra there is nothing to page through, so the activity closes before any
        // view is inflated.
        if(picData==null){
            finish();
        } else {        
            setContentView(R.layout.activity_picture_view);
    
            title = (TitleView) findViewById(R.id.title);
            title.setTitle(R.string.pic_detail);
            title.setOnTitleViewClickListener(this);

            picVp = (ViewPager) findViewById(R.id.picture_pager);
            picVp.setAdapter(adapter);
            picVp.setOnPageChangeListener(this);
            // Called after setAdapter so the position is checked against getCount.
            picVp.setCurrentItem(pos);
            
            @SuppressWarnings("deprecation")
            Point point=new Point();
            
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getSize(point);
            final int windowWidth =point.x;
            final int windowHeight =point.y;
            
            final int screenWidth = windowWidth;
            final int screenHeight = windowHeight;
            ViewTreeObserver viewTreeObserver = picVp.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Measures only while state_height is still 0; once a non-zero status bar
                    // height is stored, later layouts skip this block. If the visible frame's top
                    // is 0, it runs again on every layout.
                    if (state_height == 0) {
                        //获取状况栏高度
                        Rect frame = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                        state_height = frame.top;
                        screen_width = screenWidth;
                        // Example: a 1080x1920 display with a 72 px status bar gives screen_width
                        // 1080 and screen_height 1848.
                        screen_height = screenHeight - state_height;
                        // Pages already instantiated (the current page and its neighbours) were
                        // given zero sizes, so the measured size is pushed to each child; the cast
                        // holds because the adapter adds only DragImageView pages.
                        for (int i = 0; i < picVp.getChildCount(); i++) {
                            DragImageView page = (DragImageView) picVp.getChildAt(i);
                            page.setScreen_W(screen_width);
                            page.setScreen_H(screen_height);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject,
            Object responseObj) {
        // A finished download of a large picture is shown on its page, and Save is offered.
        String path = ((File) responseObj).getPath();
        // Pages are tagged with their bigPicPath, which is the download target, so the finished
        // file's path finds its page; null if that page has been destroyed meanwhile, and then
        // nothing is decoded.
        DragImageView page = (DragImageView) picVp.findViewWithTag(path);
        Bitmap bm = page == null ? null : BitmapFactory.decodeFile(path);
        if (bm != null) {
            // Cancels any pending thumbnail load for this view so a late thumbnail cannot
            // overwrite the large picture.
            ImageLoader.getInstance().cancelDisplayTask(page);
            page.setImageBitmap(bm);
        }
        // Refreshes the Save button for the current page, whichever page's download finished.
        onPageSelected(picVp.getCurrentItem());
    }

    @Override
    public void onError(int requestCode, Object requestObject,
            DBHttpResponse response) {
    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {
    }

    @Override
    public void onImageBtnClick(View v) {
    }

    @Override
    public void onTextBtnClick(View v) {
        // Copies the current page's large file into the photo save directory; does nothing if that
        // file has not been downloaded yet.
        int position = picVp.getCurrentItem();
        PicViewData data = picData.get(position);
        
        String savePath = Directories.getSavePhotoPath();

        if (new File(data.bigPicPath).exists()) {
            Directories.copyFile(data.bigPicPath, savePath);
            Toast.makeText(this, getString(R.string.save_pic_complete, savePath), Toast.LENGTH_SHORT).show();
        }
    }

    private class PicPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return picData.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity test works because instantiateItem returns the page view itself as the key.
            return arg0==arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DragImageView image = new DragImageView(container.getContext());
            PicViewData data = picData.get(position);
            Uri uri;
            Bitmap bm = null;

            // Derives the large picture's path by removing every "_m" from the URL and keeping the
            // last path segment. Example: ".../p/abc_m.jpg" becomes ".../p/abc.jpg", so the path
            // is the temp dir plus "abc.jpg".
            if(TextUtils.isEmpty(data.bigPicPath)){
                String bigUrl = data.url.replace("_m", "");
                uri = Uri.parse(bigUrl);
                data.bigPicPath = Directories.getTempDir() + uri.getLastPathSegment();
            }
            // A large file left by an earlier download is used directly; if decoding returns null,
            // the else branch shows the thumbnail and downloads again.
            if(new File(data.bigPicPath).exists()) {
                bm = BitmapFactory.decodeFile(data.bigPicPath);
            } 
            if(bm!=null){
                image.setImageBitmap(bm);
            } else {
                // Shows the local file when there is one, otherwise loads the remote thumbnail.
                // Then it downloads the large file to bigPicPath; onSuccess swaps it in.
                if(!TextUtils.isEmpty(data.localPath)){
                    bm = BitmapFactory.decodeFile(data.localPath);
                    image.setImageBitmap(bm);
                } else {
                    ImageLoader.getInstance().displayImage(data.url, image, DisplayImageOptions.createSimple());
                }
                String bigUrl = data.url.replace("_m", "");
                uri = Uri.parse(bigUrl);
                DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(bigUrl, data.bigPicPath, false, PictureViewActivity.this);
                downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            image.setmActivity(PictureViewActivity.this);
            // This tag is what onSuccess searches for with the downloaded file's path.
            image.setTag(data.bigPicPath);
            // These are still 0 if the first layout has not happened; the layout listener fixes
            // them.
            image.setScreen_H(screen_height);
            image.setScreen_W(screen_width);

            container.addView(image);

            return image;
        }
        
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Reads getCurrentItem() rather than arg0, so onSuccess can call this with any value.
        PicViewData data = picData.get(picVp.getCurrentItem());
        if(TextUtils.isEmpty(data.bigPicPath)){
            title.setTextBtn(null);
        }else if(new File(data.bigPicPath).exists()){
            title.setTextBtn(R.string.save);
        }else{
            title.setTextBtn(null);
        }
    }

    public static class PicViewData implements Parcelable {
        public String url;
        public String bigPicPath;
        public String localPath;

        public int describeContents() {
            return 0;
        }

        /**
         * bigPicPath is not written, so every received item starts with it null and
         * instantiateItem derives it. The write order (url, localPath) must match the read order
         * in the Parcel constructor.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(localPath);
        }

        public static final Parcelable.Creator<PicViewData> CREATOR = new Parcelable.Creator<PicViewData>() {
            public PicViewData createFromParcel(Parcel in) {
                return new PicViewData(in);
            }

            public PicViewData[] newArray(int size) {
                return new PicViewData[size];
            }
        };

        private PicViewData(Parcel in) {
            url = in.readString();
            localPath = in.readString();
        }
        public PicViewData(){}
    }
}
