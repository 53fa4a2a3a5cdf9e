// Stand-in for the host platform's schedule dispatcher (kd.bos): a real-time job runs at once, in
// the caller's thread and request context, so a run's store is complete when the host call returns.
package kd.bos.schedule.serviceImpl;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobDispatcherImpl {

    public String dispatch(JobInfo job) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return job.getId();
    }
}
