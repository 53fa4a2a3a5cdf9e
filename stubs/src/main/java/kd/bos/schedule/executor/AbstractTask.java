// Stand-in for the host platform's schedule task (kd.bos): a job's work.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;

import java.util.Map;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
