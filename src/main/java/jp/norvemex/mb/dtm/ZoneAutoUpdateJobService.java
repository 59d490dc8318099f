/*
 * Schedules, cancels and runs a single persisted JobScheduler job that refreshes zone data through
 * ZoneAutoUpdateService. The job id comes from AppUtils.JobServiceType, so scheduleJob and
 * cancelJob act on the same job. onStartJob skips the work when no update is due and otherwise
 * runs updateZoneData on a worker thread.
 */
package jp.norvemex.mb.dtm;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ZoneAutoUpdateJobService extends JobService
{
    private static final int jobId;

    static {
	jobId = AppUtils.JobServiceType.ZoneAutoUpdateJobService.getJobId();
    }

    public static void cancelJob(Context context) {
	JobScheduler scheduler
	    = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
	scheduler.cancel(jobId);
    }

    public static void scheduleJob(Context context, long at) {
	// The delay is relative to now: at = now + 60000 gives a minimum latency of 60 seconds.
	long delay = at - System.currentTimeMillis();
	JobScheduler scheduler
	    = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
	// Cancelling first leaves at most one pending job under this id.
	scheduler.cancel(jobId);
	scheduler.schedule(new JobInfo.Builder(jobId,
		new ComponentName(context, ZoneAutoUpdateJobService.class))
	    .setMinimumLatency(delay)
	    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
	    .setPersisted(true)
	    .build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
	AppLogger.debug("ZoneAutoUpdateJobService:onStartJob");
	if (!ZoneAutoUpdateService.isUpdateDue(this)) {
	    jobFinished(params, false);
	    return true;
	}
	// The update runs off the main thread, where onStartJob is called; returning true keeps the
	// job alive until jobFinished, with no reschedule.
	Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
		    ZoneAutoUpdateService.updateZoneData(getApplicationContext(), false, false);
		    jobFinished(params, false);
		}
	    });
	thread.start();
	return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
	AppLogger.debug("ZoneAutoUpdateJobService:onStopJob");
	jobFinished(params, false);
	// Returning false tells the scheduler not to retry the interrupted job.
	return false;
    }

}
