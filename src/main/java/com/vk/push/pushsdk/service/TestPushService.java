/*
 * Bound service that builds three SyncLazy holders from TestPushFactory, each with a different
 * byte selector, and passes them to a TestPushBinder on bind. Its default-dispatcher scope is
 * cancelled in onDestroy before super.onDestroy runs, and onStartCommand starts no work.
 */
package com.vk.push.pushsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import unnamed.ServiceScope;
import unnamed.ServiceScopes;
import unnamed.SyncLazy;
import unnamed.TestPushBinder;
import unnamed.TestPushFactory;

public final class TestPushService extends Service {
    public final ServiceScope scope = ServiceScopes.create(Dispatchers.getDefault());
    public final SyncLazy proxyLazy;
    public final SyncLazy controllerLazy;
    public final SyncLazy callbackLazy;

    public TestPushService() {
        this.proxyLazy = new SyncLazy(new TestPushFactory(this, (byte) 0));
        this.controllerLazy = new SyncLazy(new TestPushFactory(this, (byte) 2));
        this.callbackLazy = new SyncLazy(new TestPushFactory(this, (byte) 1));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The argument order is controller, callback, proxy, which differs from the order of the
        // field declarations. It must match the TestPushBinder constructor.
        return new TestPushBinder(this.controllerLazy, this.callbackLazy, this.proxyLazy);
    }

    @Override
    public final void onDestroy() {
        ServiceScope scope = this.scope;
        ServiceScopes.cancel(scope);
        JobKt.cancelChildren(scope.context, null);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
