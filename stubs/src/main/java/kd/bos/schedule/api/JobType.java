// Stand-in for the host platform's schedule job type (kd.bos).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
