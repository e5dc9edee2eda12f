/*
 * Loads the saved upload policy into UploadPolicy, defaulting to 3; only policy 4 reads a stored
 * interval (default 86400000 ms, one day), others get -1, and policy 3 starts an upload at once.
 */
package com.xiaomi.mistatistic.sdk.tracking;

class PolicyLoader implements Job {
    final UploadPolicy uploadPolicy;

    PolicyLoader(UploadPolicy uploadPolicy) {
        this.uploadPolicy = uploadPolicy;
    }

    @Override
    public void execute() {
        this.uploadPolicy.policy = PrefUtils.getInt(ContextHolder.getContext(), "upload_policy", 3);
        if (this.uploadPolicy.policy == 4)
            this.uploadPolicy.interval = PrefUtils.getLong(ContextHolder.getContext(), "upload_interval", 86400000L);
        else
            this.uploadPolicy.interval = -1L;
        if (this.uploadPolicy.policy == 3)
            new StatController().start();
    }
}
