/*
 * Service that can be both bound and started. onBind builds a binder from two SyncLazy holders,
 * and onStartCommand launches a StartCommandTask in a scope on the default dispatcher. onDestroy
 * cancels that scope, so launched tasks share the service's lifetime.
 */
package com.vk.push.pushsdk.masterhost;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import unnamed.Coroutines;
import unnamed.MasterSelectionBinderFactory;
import unnamed.MasterSelectionFactory;
import unnamed.ServiceScope;
import unnamed.ServiceScopes;
import unnamed.SingletonFactory;
import unnamed.StartCommandTask;
import unnamed.SyncLazy;

public final class MasterSelectionService extends Service {
    public static final int DEFAULT_VALUE;
    public final ServiceScope scope = ServiceScopes.create(Dispatchers.getDefault());
    public final SyncLazy primaryLazy;
    public final SyncLazy secondaryLazy;

    static {
        DEFAULT_VALUE = 0;
    }

    public MasterSelectionService() {
        this.primaryLazy = new SyncLazy(SingletonFactory.MASTER_SELECTION);
        // Only this holder's factory receives the service. The binder factory takes the secondary
        // holder first and the primary second.
        this.secondaryLazy = new SyncLazy(new MasterSelectionFactory(this, (byte) 0));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return MasterSelectionBinderFactory.create(this.secondaryLazy, this.primaryLazy);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ServiceScope scope = this.scope;
        // The scope is cancelled, then cancelChildren is applied to its context. Here this happens
        // after super.onDestroy, unlike TestPushService.
        ServiceScopes.cancel(scope);
        JobKt.cancelChildren(scope.context, null);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The start id goes into the task. Returning START_NOT_STICKY means the system will not
        // recreate the service after killing it unless new start intents are pending.
        StartCommandTask task = new StartCommandTask(this, startId, null, (byte) 6);
        Coroutines.launch(this.scope, null, 0, task, 3);
        return START_NOT_STICKY;
    }
}
