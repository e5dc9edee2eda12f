package com.xiaomi.mistatistic.sdk.tracking;

class PolicyLoader implements Job {
    final UploadPolicy manager;

    PolicyLoader(UploadPolicy paramUploadPolicy) {
        this.manager = paramUploadPolicy;
    }

    @Override
    public void execute() {
        // Falls back to policy 3 and, for policy 4, to 86400000 ms, which is one day.
        this.manager.policy = PrefUtils.getInt(ContextHolder.getContext(), "upload_policy", 3);
        if (this.manager.policy == 4)
            this.manager.interval = PrefUtils.getLong(ContextHolder.getContext(), "upload_interval", 86400000L);
        else
            this.manager.interval = -1L;
        // Policy 3 starts an upload cycle right after the policy is loaded.
        if (this.manager.policy == 3)
            new StatController().start();
    }
}
