// Stand-in for the platform's JobType: how a job is run.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
