package melviza.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Traffic listeners (tx, rx) set on MelvizaTunnelService, chosen by kind: 3 Mieru (ignores them). */
public final class TrafficCallback implements Function2<Long, Long, Unit> {
    public final int kind;

    public TrafficCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Unit invoke(Long tx, Long rx) {
        switch (this.kind) {
            case 3:
                // The Mieru channel reads the service's counters on its own timer.
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
