package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The host's mixin step: every mixin of the four configs applies to its target on this run's side (pom.xml runs both). */
class MixinAuditTest {
    @Test
    void everyMixinAppliesOnThisSide() {
        Host.start(!"server".equals(System.getProperty("host.side")));
        MixinHost.transformer.audit(MixinEnvironment.getCurrentEnvironment());
        assertEquals(List.of(), MixinHost.errors);
    }
}
