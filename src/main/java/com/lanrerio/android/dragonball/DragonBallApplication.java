/*
 * Application entry point that keeps a static reference to itself and sets up app-wide services in
 * a fixed order. The order is: analytics debug mode, image loader, storage directories, search,
 * app update center and the Baidu map SDK. Last, the database and shared-preferences managers are
 * registered with UserManager as user-change listeners, so both are notified when the user
 * changes.
 */
package com.lanrerio.android.dragonball;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;
import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.search.SearchManager;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;

public class DragonBallApplication extends Application 
{
/**
 * Null until onCreate has run, so getInstance returns null before the application is created.
 */
private static DragonBallApplication instance;
public static DragonBallApplication getInstance(){
	return instance;
}

@Override
public void onCreate()
{
	super.onCreate();
	MobclickAgent.setDebugMode(BuildConfig.DEBUG);
	// Set before the init calls below, so any of them that reaches getInstance gets this object
	// instead of null.
	instance = this;
	initImageLoader();
	Directories.init(this);
	SearchManager.getInstance().init(this);
	initUpdateCenter();
	SDKInitializer.initialize(this);
	UserManager.getInstance().registeUserChangeListener(DataBaseManager.getInstance());
	UserManager.getInstance().registeUserChangeListener(SharedPreferencesManager.getInstance());

}

/**
 * The builder is given only this context, so every other update setting takes the builder's
 * defaults.
 */
private void initUpdateCenter() {
	AppUpdateConfiguration config = new AppUpdateConfiguration.Builder(this).build();
	AppUpdateCenter.getInstance().init(config);
}

private void initImageLoader() {
	// Corner radius in pixels from a dimension resource, so it scales with screen density.
	int conerSize = getResources().getDimensionPixelSize(R.dimen.avatar_coner_size);
	// Default display options: shows the default avatar while loading, caches in memory and on
	// disk, and respects EXIF orientation. Images are downsampled by powers of two and drawn with
	// rounded corners.
	DisplayImageOptions options = new DisplayImageOptions.Builder()
														.showImageOnLoading(R.drawable.default_avatar)
														.cacheInMemory(true)
														.cacheOnDisk(true)
														.considerExifParams(true)
														.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
														.displayer(new RoundedBitmapDisplayer(conerSize))
														.build();
	// Decoded images are kept at up to 400x400 in memory, one size per URI. Three loader threads
	// run at priority 5-2=3, with a 2,097,152-byte (2 MB) memory cache and a 52,428,800-byte (50
	// MB) disk cache of at most 100 files named by MD5. LIFO means the newest request loads first.
	// The downloader has a 5 s connect timeout and a 30 s read timeout.
	ImageLoaderConfiguration config = 
	new ImageLoaderConfiguration.Builder(this)
															.memoryCacheExtraOptions(400, 400)
															.threadPoolSize(3)
															.threadPriority(Thread.NORM_PRIORITY-2)
															.denyCacheImageMultipleSizesInMemory()
															.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
															.memoryCacheSize(2 * 1024 * 1024)
															.diskCacheSize(50 * 1024 * 1024)
															.diskCacheFileNameGenerator(new Md5FileNameGenerator())
															.tasksProcessingOrder(QueueProcessingType.LIFO)
															.diskCacheFileCount(100)
															.defaultDisplayImageOptions(options)
															.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
															.build();
	ImageLoader.getInstance().init(config);
}

}
