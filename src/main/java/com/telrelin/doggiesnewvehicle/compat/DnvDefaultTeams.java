/*
 * Puts each player on a default scoreboard team the first time they are seen, and then leaves them
 * alone. A boolean marker in the player's persistent data records that the step is done.
 * `getOrCreate` finds or creates a team by name and gives the three known teams a translatable
 * display name. `initializePlayer` runs on login, and the clone handler copies the marker to the
 * new player entity so a respawned player is not processed again.
 */
package com.telrelin.doggiesnewvehicle.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvDefaultTeams {
    public static final String PLAYERS = "dnv_allied";
    public static final String HELLDIVERS = "dnv_boss";
    public static final String GUARDIANS = "dnv_guardians";
    /**
     * Persistent-data key for the marker; once it is true, login skips the player entirely.
     */
    private static final String PLAYER_INITIALIZED = "doggiesnewvehicle.default_player_team_initialized";

    private DnvDefaultTeams() {
    }

    public static PlayerTeam getOrCreate(Scoreboard scoreboard, String name) {
        PlayerTeam team = scoreboard.getPlayerTeam(name);
        if (team == null) {
            team = scoreboard.addPlayerTeam(name);
        }
        // A new team's display name is its raw name, so this only relabels teams that were never
        // renamed; a name an administrator set later is kept.
        if (team.getDisplayName().getString().equals(name)) {
            String key = switch (name) {
                case PLAYERS -> "players";
                case HELLDIVERS -> "helldivers";
                case GUARDIANS -> "guardians";
                // Any other team name gets no key and keeps its display name.
                default -> null;
            };
            if (key != null) {
                team.setDisplayName(Component.translatable("team.doggiesnewvehicle." + key));
            }
        }
        return team;
    }

    public static void initializePlayer(Player player) {
        // A transient scoreboard failure must not permanently erase or override a later administrator action.
        if (!(player.level() instanceof ServerLevel level)
                || player.getPersistentData().getBoolean(PLAYER_INITIALIZED)) {
            return;
        }
        // A player already on any team is left there but still gets the marker.
        if (player.getTeam() == null) {
            PlayerTeam team = getOrCreate(level.getScoreboard(), PLAYERS);
            if (!level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team)) {
                // The join failed, so return without the marker and let the next login try again.
                return;
            }
        }
        player.getPersistentData().putBoolean(PLAYER_INITIALIZED, true);
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        initializePlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        // The clone is a new player entity, so the marker is copied across; without it, a player
        // who left the default team would be put back on it at their next login.
        if (event.getOriginal().getPersistentData().getBoolean(PLAYER_INITIALIZED)) {
            event.getEntity().getPersistentData().putBoolean(PLAYER_INITIALIZED, true);
        }
    }
}
