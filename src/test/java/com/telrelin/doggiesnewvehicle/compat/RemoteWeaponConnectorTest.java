/*
 * Deploys an M1 from its deployer, places a remote weapon station at 3 64 0 and gives the player a
 * connector. The connector's selection flow runs through console lines, and the management menu is
 * driven by sending requests straight to it. A link is made by selecting the station, picking the
 * M1 and using the station again to open the menu; CONFIRM then quotes the operation token read
 * from the held item. Each request carries a rising sequence number, a revision from an earlier
 * view, and the session key the latest reply returned.
 */
package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi.Action;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi.AimDelta;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi.SessionKey;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi.View;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponSession;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import example.Host;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The remote weapon connector, its management menu and a remote session on an M1 put down by its deployer. */
class RemoteWeaponConnectorTest {
    /**
     * The station placed on top of the block at 3 63 0.
     */
    private static final BlockPos STATION = new BlockPos(3, 64, 0);
    private Host host;
    private DnvM1YunlongEntity m1;
    /**
     * Request counter: send increments it before each request, and prepareLinkAndOpenMenu resets
     * it to 1.
     */
    private int sequence;

    @BeforeEach
    void deployM1AndStation() {
        // Each test gets a fresh host, M1 and station; the connector is given last.
        host = Host.start(true);
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        host.run("useon 0 63 8");
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof DnvM1YunlongEntity deployed) m1 = deployed;
        }
        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useon 3 63 0");
        host.run("give doggiesnewvehicle:remote_weapon_connector");
    }

    /**
     * Returns only the messages the player received while the line ran, by noting the count first
     * and copying the tail.
     */
    private List<Component> said(String line) {
        int before = host.player.receivedMessages.size();
        host.run(line);
        List<Component> all = host.player.receivedMessages;
        return List.copyOf(all.subList(before, all.size()));
    }

    private static Component connector(String key, Object... args) {
        return Component.translatable("message.doggiesnewvehicle.connector." + key, args);
    }

    /**
     * Reads the operation token from the held item's data; returns null when the item has no data
     * or no token.
     */
    private UUID token() {
        var data = DnvNeoItemData.read(host.player.getMainHandItem());
        return data != null && data.hasUUID(DnvRemoteWeaponConnectorItem.TOKEN)
                ? data.getUUID(DnvRemoteWeaponConnectorItem.TOKEN) : null;
    }

    /**
     * Casts the open menu, so a remote weapon menu must be open, and passes the request straight
     * to its handler for the player.
     */
    private View send(Action action, long revision, UUID operation, SessionKey key, AimDelta aim) {
        DnvRemoteWeaponMenu menu = (DnvRemoteWeaponMenu) host.player.containerMenu;
        return menu.handle(host.player, new DnvRemoteWeaponUi.Request(menu.containerId, menu.identity, ++sequence,
                action, revision, operation, key, aim)).view();
    }

    /** Selects the station, picks the M1 and opens the management menu on the prepared link. */
    private UUID prepareLinkAndOpenMenu() {
        assertTrue(said("useon 3 64 0").contains(connector("selected", "3, 64, 0")));
        assertTrue(said("useentity " + m1.getId()).contains(connector("confirm", "3, 64, 0")));
        // The token stored on the connector after the pick is the operation id that CONFIRM and
        // CANCEL must quote.
        UUID operation = token();
        host.run("useon 3 64 0");
        assertTrue(host.player.containerMenu instanceof DnvRemoteWeaponMenu);
        sequence = 1; // the client's screen asked for the first view (request 1) as it opened
        return operation;
    }

    private View confirm(UUID operation) {
        // Revision 0, an empty session key and zero aim are enough to confirm a prepared link.
        View view = send(Action.CONFIRM, 0, operation, SessionKey.EMPTY, AimDelta.ZERO);
        assertTrue(view.accepted(), view::toString);
        return view;
    }

    @Test
    void connectorLinksTheStationToTheDeployedM1() {
        // The deployer makes the player who used it the M1's remote manual owner.
        assertEquals(host.player.getUUID(), m1.remoteManualOwner());
        confirm(prepareLinkAndOpenMenu());
        assertEquals(m1.getUUID(), DnvRemoteWeaponServices.station(host.player, STATION).orElseThrow()
                .target().orElseThrow().id());
    }

    @Test
    void remoteSessionTurnsTheM1PaysItsServoAndRunsItsTestMechanism() {
        View linked = confirm(prepareLinkAndOpenMenu());
        // Claiming starts from an empty key; each later action passes the key from the previous
        // view.
        View claimed = send(Action.CLAIM, linked.revision(), DnvRemoteWeaponUi.NONE, SessionKey.EMPTY, AimDelta.ZERO);
        assertEquals("CLAIMED", claimed.issue());
        host.tick(2);
        // Energy is set just before aiming so the servo cost reads exactly: 100 before and 92
        // after a yaw step of 10.
        m1.setEnergy(100);
        float yaw = m1.getTurretYRot();
        View aimed = send(Action.AIM, linked.revision(), DnvRemoteWeaponUi.NONE, claimed.control().key(), new AimDelta(10, 0));
        assertEquals("NONE", aimed.issue());
        assertNotEquals(yaw, m1.getTurretYRot());
        assertEquals(100 - 8, m1.getEnergy());
        host.tick(2);
        View configured = send(Action.CONFIGURE_TEST, linked.revision(), DnvRemoteWeaponUi.NONE, aimed.control().key(), AimDelta.ZERO);
        assertEquals("MECHANISM_UPDATED", configured.issue());
        host.tick(2);
        View reloading = send(Action.RELOAD_TEST, linked.revision(), DnvRemoteWeaponUi.NONE, configured.control().key(), AimDelta.ZERO);
        assertEquals("RELOADING", reloading.mechanism().phase());
        // Releasing while the test mechanism reloads leaves it INTERRUPTED.
        View released = send(Action.RELEASE, linked.revision(), DnvRemoteWeaponUi.NONE, reloading.control().key(), AimDelta.ZERO);
        assertEquals("INTERRUPTED", released.mechanism().phase());
    }

    @Test
    void sessionWhoseHeartbeatLapsesEndsOnTheServerTick() {
        View linked = confirm(prepareLinkAndOpenMenu());
        assertEquals("CLAIMED", send(Action.CLAIM, linked.revision(), DnvRemoteWeaponUi.NONE, SessionKey.EMPTY, AimDelta.ZERO).issue());
        assertEquals(1, DnvRemoteWeaponSessions.activeCount(host.server));
        // With no heartbeat for LEASE_TICKS, the server tick ends the one active session.
        host.tick(DnvRemoteWeaponSession.LEASE_TICKS);
        assertEquals(0, DnvRemoteWeaponSessions.activeCount(host.server));
    }

    @Test
    void managementCancelDropsOnlyTheMatchingOperation() {
        UUID operation = prepareLinkAndOpenMenu();
        // A random operation id doesn't match the draft, so the draft is reported missing and the
        // prepared link survives.
        View wrong = send(Action.CANCEL, 0, UUID.randomUUID(), SessionKey.EMPTY, AimDelta.ZERO);
        assertEquals("DRAFT_MISSING", wrong.issue());
        assertEquals(DnvRemoteWeaponUi.Stage.PREPARED, wrong.stage());
        View cancelled = send(Action.CANCEL, 0, operation, SessionKey.EMPTY, AimDelta.ZERO);
        assertEquals("CANCELLED", cancelled.issue());
        assertEquals(DnvRemoteWeaponUi.Stage.EMPTY, cancelled.stage());
        // Once cancelled, the same operation can no longer be confirmed.
        assertEquals("DRAFT_MISSING", send(Action.CONFIRM, 0, operation, SessionKey.EMPTY, AimDelta.ZERO).issue());
    }

    @Test
    void connectorReportsMissingWrongExpiredAndDistantSelections() {
        // Picking the M1 before selecting any station fails with DRAFT_MISSING.
        assertTrue(said("useentity " + m1.getId()).contains(connector("failed", "DRAFT_MISSING")));

        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useon -3 63 0");
        host.run("give doggiesnewvehicle:remote_weapon_connector");
        said("useon 3 64 0");
        // With the first station selected, using the second one at -3 64 0 is refused as the wrong
        // station.
        assertTrue(said("useon -3 64 0").contains(connector("wrong_station")));

        host.player.setShiftKeyDown(true);
        // Sneak-using without a target cancels the selection and clears the token, so a later pick
        // again finds no draft.
        assertTrue(said("use").contains(connector("cancelled")));
        host.player.setShiftKeyDown(false);
        assertEquals(null, token());
        assertTrue(said("useentity " + m1.getId()).contains(connector("failed", "DRAFT_MISSING")));

        // An expired selection is reported; at a station placed out of reach, so never linked,
        // the management screen falls back to the status line.
        host.run("tp 30 64 30");
        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useon 0 63 30");
        host.run("tp 0 64 0");
        host.run("give doggiesnewvehicle:remote_weapon_connector");
        said("useon 3 64 0");
        // Waiting DRAFT_TICKS lets the selection at 3 64 0 expire before the far station is used.
        host.tick(DnvRemoteWeaponServices.DRAFT_TICKS);
        host.run("tp 0 64 28");
        List<Component> fallback = said("useon 0 64 30");
        assertTrue(fallback.contains(connector("failed", "DRAFT_EXPIRED")), fallback::toString);
        assertTrue(fallback.contains(Component.translatable("message.doggiesnewvehicle.rws.unavailable")), fallback::toString);

        host.run("tp 20 64 0");
        host.player.setShiftKeyDown(true);
        // Sneak-using the station from 20 64 0 is refused as too far, and the player is left
        // riding nothing.
        assertTrue(said("useon 3 64 0").contains(connector("failed", "TOO_FAR")));
        assertFalse(host.player.isPassenger());
    }
}
