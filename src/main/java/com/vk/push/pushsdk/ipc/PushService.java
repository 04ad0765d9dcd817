/*
 * IPC service built on BaseIpcService that only supplies its name, BackgroundPushService, through
 * getServiceName; everything else comes from the base class.
 */
package com.vk.push.pushsdk.ipc;

import unnamed.BaseIpcService;

public final class PushService extends BaseIpcService {
    public final String serviceName;

    public PushService() {
        this.serviceName = "BackgroundPushService";
    }

    @Override
    public final String getServiceName() {
        return this.serviceName;
    }
}
