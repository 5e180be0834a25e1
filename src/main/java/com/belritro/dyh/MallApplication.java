/*
 * Sets up the shared ImageLoader singleton with its default configuration once, when the
 * application is created.
 */
package com.belritro.dyh;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MallApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化ImageLoader
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
