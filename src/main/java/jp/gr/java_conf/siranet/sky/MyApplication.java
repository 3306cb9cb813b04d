package jp.gr.java_conf.siranet.sky;

import android.app.Application;

/**
 * The app's Application: it holds the one AppSettings of the process.
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private final AppSettings settings = new AppSettings();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public AppSettings getSettings() {
		return settings;
	}
}
