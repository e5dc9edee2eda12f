package com.xiaomi.mistatistic.sdk.tracking;

/** A unit of work that the library posts to one of its workers. */
public interface Job {
    /**
     * When posted to TaskExecutors, this runs on that worker's one thread. A RuntimeException it
     * throws is logged and the worker goes on.
     */
    void execute();
}
