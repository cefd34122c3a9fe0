/*
 * Keeps one DnvTacticalRouteDrafts per running server in a map keyed by server instance, created
 * lazily by routes. Server events maintain the map. Every 20th tick, that server's drafts are
 * expired against the current tick count. On server stop, the entry is removed and cleared. A
 * logout or a dimension change invalidates that player's drafts. bounds and dimension derive
 * values from a level and a player.
 */
package com.telrelin.doggiesnewvehicle.platform;

import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** 路线草稿服务注册表。 */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvRouteDraftServices {
    /**
     * Keyed by instance identity; an entry is removed only when its server stops.
     */
    private static final Map<MinecraftServer, DnvTacticalRouteDrafts> ROUTES = new IdentityHashMap<>();

    private DnvRouteDraftServices() {}

    public static DnvTacticalRouteDrafts routes(MinecraftServer server) {
        // A null server throws before the map is touched.
        return ROUTES.computeIfAbsent(Objects.requireNonNull(server, "server"), ignored ->
                new DnvTacticalRouteDrafts());
    }

    public static DnvTacticalRouteDrafts.Bounds bounds(ServerLevel level) {
        WorldBorder border = level.getWorldBorder();
        // X and Z come from the world border. The top Y is one below the build height limit; for
        // example, a range of -64 to 320 gives bounds from -64 to 319.
        return new DnvTacticalRouteDrafts.Bounds(
                border.getMinX(), border.getMaxX(),
                level.getMinBuildHeight(), level.getMaxBuildHeight() - 1.0D,
                border.getMinZ(), border.getMaxZ());
    }

    public static String dimension(ServerPlayer player) {
        // The dimension key as text, such as minecraft:overworld.
        return player.serverLevel().dimension().location().toString();
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // Runs only on ticks that are multiples of 20; for example, tick 40 proceeds and tick 41
        // returns.
        if ((event.getServer().getTickCount() % 20) != 0) {
            return;
        }
        // Uses get rather than routes, so a server that never used drafts does not get an empty
        // entry here.
        DnvTacticalRouteDrafts routes = ROUTES.get(event.getServer());
        if (routes != null) {
            routes.expire(event.getServer().getTickCount());
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        DnvTacticalRouteDrafts routes = ROUTES.remove(event.getServer());
        if (routes != null) {
            routes.clear();
        }
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        invalidate(event.getEntity());
    }

    private static void invalidate(Player player) {
        // Ignores players that are not ServerPlayer instances.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DnvTacticalRouteDrafts routes = ROUTES.get(serverPlayer.server);
        if (routes != null) {
            routes.invalidate(serverPlayer.getUUID());
        }
    }
}
