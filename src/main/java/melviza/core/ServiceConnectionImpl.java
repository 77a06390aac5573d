package melviza.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** The sing-box channel's binding: keeps the service's Messenger and registers with it. */
public final class ServiceConnectionImpl implements ServiceConnection {
    public final SingBoxChannel channel;

    public ServiceConnectionImpl(SingBoxChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Set before register, so register runs with the new Messenger in place.
        channel.serviceMessenger = new Messenger(binder);
        channel.register();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays set, so the next bindToService drops the stale binding first.
        channel.serviceMessenger = null;
    }
}
