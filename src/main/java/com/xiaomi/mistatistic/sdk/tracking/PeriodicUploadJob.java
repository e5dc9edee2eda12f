package com.xiaomi.mistatistic.sdk.tracking;

/** Queued by markActive under policy 4; the cycle it starts queues the next one. */
class PeriodicUploadJob implements Job {
    final UploadPolicy uploadPolicy;

    PeriodicUploadJob(UploadPolicy uploadPolicy) {
        this.uploadPolicy = uploadPolicy;
    }

    @Override
    public void execute() {
        // The policy is checked when the job runs, not when it was queued. A refusal starts no
        // cycle.
        if (this.uploadPolicy.shouldUpload())
            new StatController().start();
    }
}
