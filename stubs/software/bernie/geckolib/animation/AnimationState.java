// Stand-in for GeckoLib's AnimationState: per-frame animation data keyed by data tickets.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();

    public AnimationState(T animatable) {
        this.animatable = animatable;
    }

    /** The result type is inferred from the call site (not from the ticket) so that Java 17 pattern matching on it compiles. */
    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<?> ticket) {
        return (D) extraData.get(ticket);
    }

    public <D> void setData(DataTicket<D> ticket, D data) {
        extraData.put(ticket, data);
    }
}
