package jp.gr.java_conf.siranet.sky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of starting the app under Robolectric: launches an activity, runs the main
 * looper, and runs the star-loader job that the catalog enqueues, as the platform would
 * (Robolectric's JobScheduler keeps the job but never runs it).
 */
final class TestHost {
	private TestHost() {
	}

	static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		return start(activityClass, null);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		runJobs();
		return controller;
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
