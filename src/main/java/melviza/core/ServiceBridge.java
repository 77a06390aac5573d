package melviza.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * No-argument callbacks, chosen by kind: 2 is the Mieru channel's stop callback (set on
 * MelvizaTunnelService), 4 builds ObjectSerializer's descriptor (a Lazy initializer).
 */
public final class ServiceBridge implements Function0<Object>, Initializer {
    public final int kind;
    public final Object target;

    public ServiceBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Unknown kinds do nothing and return Unit.
        switch (this.kind) {
            case 2: {
                // May arrive off the main thread; the timer and the sink are used on the main looper.
                MieruChannel channel = (MieruChannel) this.target;
                // The flags are cleared at once on the calling thread. Only the timer and the
                // event wait for the main looper.
                channel.running = false;
                channel.stopping = false;
                channel.mainHandler.post(() -> {
                    if (channel.timer != null) channel.timer.cancel();
                    channel.timer = null;
                    channel.send("DISCONNECTED", 0, 0, 0, 0);
                });
                return Unit.INSTANCE;
            }
            case 4: {
                // An object's descriptor is named after the object's class.
                return new TypeDescriptor(((ObjectSerializer) this.target).instance.getClass().getName());
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
