/*
 * Bound service that returns an auth binder built from two SyncLazy holders, one fed by
 * SingletonFactory.AUTH and one by an AuthServiceFactory given this service. On destroy it
 * releases the provider controller only when the SDK is set up, and otherwise just logs a warning.
 */
package com.vk.push.authsdk.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import kotlinx.coroutines.Dispatchers;

import unnamed.AuthBinderFactory;
import unnamed.AuthProviderController;
import unnamed.AuthSdk;
import unnamed.AuthSdkHolder;
import unnamed.AuthServiceFactory;
import unnamed.ServiceScope;
import unnamed.ServiceScopes;
import unnamed.SingletonFactory;
import unnamed.SyncLazy;

public final class AuthService extends Service {
    public final ServiceScope scope = ServiceScopes.create(Dispatchers.getDefault());
    public final SyncLazy binderLazy;
    public final SyncLazy providerLazy;

    public AuthService() {
        binderLazy = new SyncLazy(SingletonFactory.AUTH);
        // The factory receives this service, so whatever it builds can reach the service instance.
        providerLazy = new SyncLazy(new AuthServiceFactory(this, (byte) 1));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return AuthBinderFactory.create(this.providerLazy, this.binderLazy);
    }

    @Override
    public final void onDestroy() {
        // Calling getValue on providerLazy here yields the AuthProviderController. The release
        // call runs only when AuthSdk.instance is non-null and the holder state reports
        // initialized.
        if (AuthSdk.instance != null && AuthSdkHolder.get().state.initialized) {
            ((AuthProviderController) this.providerLazy.getValue()).release();
        } else {
            Log.w("VkpnsAuthSdk", "VKPNS Auth Provider SDK has not been initialized!");
        }
        super.onDestroy();
    }
}
