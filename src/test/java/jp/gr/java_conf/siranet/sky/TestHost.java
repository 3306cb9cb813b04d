package jp.gr.java_conf.siranet.sky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.app.JobIntentService;

import com.charmingstars.map.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of starting the app under Robolectric: launches an activity, runs the main
 * looper, and runs the star-loader job that the catalog enqueues, as the platform would
 * (Robolectric's JobScheduler keeps the job but never runs it). It also waits for the banner that
 * the main screen's ad thread posts, so that no task of one test runs in the next.
 */
final class TestHost {
	private TestHost() {
	}

	static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		return start(activityClass, null);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		forgetEnqueuers();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		runJobs();
		ViewGroup adArea = controller.get().findViewById(R.id.ad_area);
		long end = System.currentTimeMillis() + 10000;
		while (adArea != null && adArea.getChildCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return controller;
	}

	/**
	 * JobIntentService keeps its enqueuer, and with it the first test's JobScheduler, in a static
	 * map: each test starts with an empty one, as each start of the app does.
	 */
	private static void forgetEnqueuers() {
		try {
			java.lang.reflect.Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
			field.setAccessible(true);
			((java.util.Map<?, ?>) field.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's shared preferences, where the screens save their settings. */
	static SharedPreferences data() {
		return app().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
	}

	static AppSettings settings() {
		return AppSettings.getInstance();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the pending star-loader job, if one is enqueued, then the main looper. */
	static void runJobs() {
		Context context = RuntimeEnvironment.getApplication();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler.getPendingJob(1000) != null) {
			scheduler.cancel(1000);
			Robolectric.buildService(MyJobIntentService.class).create().get().onHandleWork(new Intent());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
