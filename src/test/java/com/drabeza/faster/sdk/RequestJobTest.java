package com.drabeza.faster.sdk;

import static com.drabeza.playkids.start.ServerRequests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod;
import com.drabeza.faster.sdk.analytics.model.requests.Request;
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority;
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker;
import com.drabeza.faster.sdk.services.request.RequestJobScheduler;
import com.drabeza.faster.sdk.services.request.RequestJobService;
import com.drabeza.playkids.start.GameHost;

import java.lang.reflect.Constructor;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestJobTest {

    /** Job parameters as the system hands them to a job service. */
    private static JobParameters parameters() throws Exception {
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Object[] values = new Object[constructor.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            values[i] = type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }
        return (JobParameters) constructor.newInstance(values);
    }

    @Test
    public void scheduledJobDrainsTheQueueUnlessTheWorkerLoopIsBusy() throws Exception {
        GameHost host = new GameHost();
        host.startServers();

        // a job for the service, when a network is there
        RequestJobScheduler.INSTANCE.schedule(host.app);
        JobInfo job = host.app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(RequestJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        RequestWorker worker = RequestWorker.Companion.getInstance(host.app);
        worker.getQueue().add(new Request(HttpMethod.GET, "health", null, RequestPriority.ESSENTIAL, new Date()));
        RequestJobService service = Robolectric.setupService(RequestJobService.class);
        assertTrue(service.onStartJob(parameters()));
        await(host, "GET", "/health");
        for (int i = 0; i < 50 && !shadowOf(service).getIsJobFinished(); i++) host.waitFor(100);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(0, worker.getQueue().size());

        // while the worker's own loop runs, the job leaves the queue to it
        worker.start(host.app);
        RequestJobService skipped = Robolectric.setupService(RequestJobService.class);
        skipped.onStartJob(parameters());
        host.waitFor(2000);
        assertFalse(shadowOf(skipped).getIsJobFinished());
        host.stop();
    }
}
