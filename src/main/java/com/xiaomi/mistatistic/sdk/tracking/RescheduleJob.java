package com.xiaomi.mistatistic.sdk.tracking;

/** Queued when policy 4 is set: the first upload cycle after its interval. */
class RescheduleJob implements Job {
    final UploadPolicyUpdater updater;

    RescheduleJob(UploadPolicyUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void execute() {
        // The policy is read when the job runs, so one set after queuing decides. A refusal starts
        // no cycle.
        if (this.updater.uploadPolicy.shouldUpload())
            new StatController().start();
    }
}
