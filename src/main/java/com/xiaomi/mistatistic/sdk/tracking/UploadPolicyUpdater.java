/*
 * Applies and persists a new policy on the primary executor: the interval is kept only for policy
 * 4 and set to -1 otherwise, the code is saved, and for policy 4 the interval is saved too and a
 * RescheduleJob is posted to run after it.
 */
package com.xiaomi.mistatistic.sdk.tracking;

class UploadPolicyUpdater implements Job {
    final UploadPolicy uploadPolicy;
    final int policy;
    final long interval;

    UploadPolicyUpdater(UploadPolicy uploadPolicy, int policy, long interval) {
        this.uploadPolicy = uploadPolicy;
        this.policy = policy;
        this.interval = interval;
    }

    @Override
    public void execute() {
        this.uploadPolicy.policy = this.policy;
        if (this.uploadPolicy.policy == 4)
            this.uploadPolicy.interval = this.interval;
        else
            this.uploadPolicy.interval = -1L;
        PrefUtils.putInt(ContextHolder.getContext(), "upload_policy", this.uploadPolicy.policy);
        if (this.uploadPolicy.policy == 4) {
            PrefUtils.putLong(ContextHolder.getContext(), "upload_interval", this.uploadPolicy.interval);
            TaskExecutors.getPrimary().postDelayed(new RescheduleJob(this), this.uploadPolicy.interval);
        }
    }
}
