/*
 * Schedules a persisted one-off job that waits at least until a given wall-clock time and needs
 * any network connection. When the job starts, it hands the work to FeedRefreshIntentService and
 * marks itself finished 30 seconds later without asking for a reschedule. The next run is then
 * scheduled by the intent service itself.
 */
package jp.norvemex.mb.dtm;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

/**
 * バッチ処理を実行するJobService
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FeedRefreshJobService extends JobService {

    /**
     * Taken from the shared job-type table so this ID does not clash with other jobs.
     */
    private static final int jobId = AppUtils.JobServiceType.FeedRefreshJobService.getJobId();

    /**
     * JobServiceを起動
     *
     * @param delayEndTime Jobを起動させる時刻(エポックミリ秒)
     */
    public static void scheduleJob(Context context, long delayEndTime) {
        // 現在時刻からの遅延時間
        long delay = delayEndTime - System.currentTimeMillis();
        // The delay is relative to now; for example, a time 90,000 ms ahead gives a minimum
        // latency of 90,000 ms.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        // 同じJob IDのJobをキャンセルしてから登録する
        jobScheduler.cancel(jobId);

        //途中で端末が再起動されても起動されるようにPersistedをtrueに設定
        jobScheduler.schedule(
                new JobInfo.Builder(jobId, new ComponentName(context, FeedRefreshJobService.class))
                        /**
                         * 最小遅延時間を設定
                         */
                        .setMinimumLatency(delay)
                        /**
                         * ネットワーク接続時のみ起動する
                         */
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build()

        );
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        AppLogger.debug("FeedRefreshJobService:onStartJob");
        Context context = getApplicationContext();
        // Returning true keeps the job open while a main-thread Handler waits 30,000 ms. It then
        // calls jobFinished with false, no matter whether the enqueued work has ended.
        FeedRefreshIntentService.enqueueWork(context, new Intent(context, FeedRefreshIntentService.class));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);
            }
        }, 30000);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.debug("FeedRefreshJobService:onStopJob");
        // Returning false tells JobScheduler not to retry this stopped job.
        jobFinished(params, false);
        return false;
    }
}
