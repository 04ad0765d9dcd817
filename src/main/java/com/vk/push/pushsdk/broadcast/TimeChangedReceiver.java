/*
 * Receiver that ignores every broadcast except the system time-set action. For that action it
 * builds a TimeChangedTask and passes it to ReceiverTasks.runAsync with a scope owned by this
 * receiver. Time state sits in a SyncLazy built from TimeStateFactory.
 */
package com.vk.push.pushsdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import unnamed.ReceiverTasks;
import unnamed.ServiceScope;
import unnamed.ServiceScopes;
import unnamed.SyncLazy;
import unnamed.TimeChangedTask;
import unnamed.TimeStateFactory;

public final class TimeChangedReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE;
    public final ServiceScope scope;
    public final SyncLazy stateHolder;

    static {
        DEFAULT_VALUE = 0;
    }

    public TimeChangedReceiver() {
        CoroutineContext dispatcher = Dispatchers.getDefault();
        Job job = JobKt.Job(null);
        // The default dispatcher is combined with a newly created job, so this receiver's scope
        // has a job of its own.
        this.scope = ServiceScopes.create(dispatcher.plus(job));
        this.stateHolder = new SyncLazy(TimeStateFactory.INSTANCE);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any action other than TIME_SET returns without creating a task.
        if (!Objects.equals(intent.getAction(), "android.intent.action.TIME_SET")) {
            return;
        }
        // The task is handed this receiver, and runAsync gets both the receiver and the
        // constructor's scope.
        TimeChangedTask task = new TimeChangedTask(this, null, (byte) 6);
        ReceiverTasks.runAsync(this, this.scope, task);
    }
}
