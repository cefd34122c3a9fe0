package com.telrelin.doggiesnewvehicle.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.Host;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The vehicle tab, filled when the loader builds tab contents from the artillery and boss callbacks. */
class CreativeTabTest {
    @Test
    void eachCategoryListsArtilleryThenBossEntriesInCategoryOrder() {
        Host.start(true);
        List<String> all = ModCreativeTabs.DOGGIES_VEHICLE_TAB.get().getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
        // The tab's own entries; the other mods' contents listeners append their crates after them.
        List<String> ids = all.subList(0, all.indexOf("noise_behavior_controller") + 1);
        // VEHICLES: the artillery's 13 container boxes replace the tab's default three.
        assertEquals(13, ids.stream().filter("container"::equals).count());
        assertEquals(List.of("nuclear_silo_deployer", "dogegg_silo_deployer", "apocalypse_ai_deployer",
                "ses_executor_of_truth_deployer", "silent_heaven_deployer", "noise_deployer", "changfeng_blueprint"),
                ids.subList(13, 20));
        assertEquals(List.of("cryo_missile", "nuclear_missile", "dogegg_missile", "explosive_core"),
                ids.subList(ids.indexOf("cryo_missile"), ids.indexOf("cryo_missile") + 4));
        assertEquals(List.of("remote_weapon_station", "nuclear_deployment_remote", "nuclear_preparation_remote",
                "silent_heaven_behavior_controller", "noise_behavior_controller"),
                ids.subList(ids.size() - 5, ids.size()));
    }
}
