package kd.bos.schedule.api;

/** Stand-in for the platform's JobType: how a job is run. */
public enum JobType {
    REALTIME, BIZ, SYSTEM
}
