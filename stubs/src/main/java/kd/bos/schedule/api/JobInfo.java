// Stand-in for the host platform's schedule job description (kd.bos): the task class to run and
// its parameters. App, job type, name and run-as user are accepted and not kept: the stand-in
// scheduler runs a job at once in the caller's context.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {
    private String id;
    private String taskClassname;
    private final Map<String, Object> params = new HashMap<>();

    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setName(String name) {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunByUserId(long runByUserId) {
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
