/*
 * Final upload step: sends stored events with the session time, then clears the started flag.
 */
package com.xiaomi.mistatistic.sdk.tracking;

class UploadTask implements Job {
    final StatController manager;

    UploadTask(StatController manager) {
        this.manager = manager;
    }

    @Override
    public void execute() {
        new EventStore().send(this.manager.sessionTime);
        StatController.started = false;
    }
}
