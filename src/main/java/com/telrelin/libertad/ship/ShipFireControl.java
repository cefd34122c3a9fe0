/*
 * Aims, turns and fires the ship's 24 gun mounts on the server each tick. Mounts 0–5 are the twin
 * main battery worked from the helm seat. Mounts 6–23 are secondaries: in multicrew mode they
 * follow two side gunners, otherwise an automatic director scans for hostiles and assigns them.
 * tick() syncs seat controllers, refreshes the hull transforms that every solve, bore check and
 * preview needs, moves each pose a bounded step toward its goal, and fires through SbwGunPort
 * instances. Poses, hold timers, status rows and ready bitmasks are shared state that snapshot()
 * sends to clients and savePoses() persists.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.telrelin.libertad.Libertad;
import com.telrelin.libertad.compat.sbw.LoadedPath;
import com.telrelin.libertad.compat.sbw.NativeShells;
import com.telrelin.libertad.compat.sbw.SbwGunPort;
import com.telrelin.libertad.compat.sbw.WaterEntry;
import com.telrelin.libertad.naval.AirDefenseRules;
import com.telrelin.libertad.naval.CrewControl;
import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.naval.SalvoControl;
import com.telrelin.libertad.naval.SecondaryDirector;
import com.telrelin.libertad.naval.ShellRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Authoritative Libertad multi-mount fire control. */
final class ShipFireControl {
   /**
    * Zero yaw and pitch. It is the rest pose every idle mount steps back to, and the fallback for
    * saved angles that are missing or not finite.
    */
   static final MountGeometry.Angles HOME = new MountGeometry.Angles(0, 0);
   static final float MAIN_CANNON_VOLUME = 6F;
   /**
    * Yaw limits in degrees for main mounts 0–5. mountArc turns each one into the symmetric sector
    * −stop..+stop. tickMain also uses them to keep a mount on its current side when the goal lies
    * beyond the stop.
    */
   private static final double[] MAIN_STOPS = {150, 150, 135, 150, 150, 135};
   /**
    * Entity type ids that relation() treats as hostile, but only when the entity is also on one of
    * two named scoreboard teams.
    */
   private static final Set<ResourceLocation> DNV_BOSSES = Set.of(
      ResourceLocation.fromNamespaceAndPath("doggievehicle", "ses_executor_of_truth"),
      ResourceLocation.fromNamespaceAndPath("doggievehicle", "noise"),
      ResourceLocation.fromNamespaceAndPath("doggievehicle", "silent_heaven"),
      ResourceLocation.fromNamespaceAndPath("doggievehicle", "hover_cube_boss"));
   /**
    * Matches every entity class, so the getEntities queries below filter only through their own
    * predicates and result caps.
    */
   private static final EntityTypeTest<net.minecraft.world.entity.Entity, net.minecraft.world.entity.Entity> ENTITY =
      EntityTypeTest.forClass(net.minecraft.world.entity.Entity.class);
   /**
    * Shell speed and gravity per tick, shared by lead(), clearBore() and trajectoryClear(). Each
    * of them applies gravity after a tick's move, so the drop after t ticks is GRAVITY·t·(t−1)/2.
    * For example, t = 10 gives 0.03·90 = 2.7.
    */
   private static final double SPEED = 15, GRAVITY = 0.06;
   private final LibertadEntity ship;
   private final ShipModel model;
   /**
    * Maps each barrel's gun id to its mount index. It is filled in the constructor so that
    * barrel() and the port lookups can go from a gun id to a mount.
    */
   private final Map<String, Integer> indexByGun = new HashMap<>();
   private final SalvoControl.Arc[] arcs;
   private final double searchRadius;
   private final MountGeometry.Angles[] poses;
   /**
    * Per-mount game time before which an unassigned secondary may not start back toward HOME.
    * track() sets it 10 ticks ahead when the director declines to keep a target.
    */
   private final long[] holdUntil;
   /**
    * Latest status per main mount. tickMain rebuilds it every tick, but keeps the previous markers
    * for mounts not sampled on that tick.
    */
   private final MainBatteryView[] mainView = new MainBatteryView[6];
   /**
    * One nine-slot row per side seat. Slots follow mount index order among the mounts that
    * sideSeat gives to that seat.
    */
   private final MainBatteryView[][] sideView = {new MainBatteryView[9], new MainBatteryView[9]};
   /**
    * For each side seat, a bitmask with bit n set when slot n was ready to fire on the last tick.
    */
   private final int[] sideReady = new int[2];
   /**
    * Whether seat 0, 1 or 2 is using its high or zoom view. An entry is reset to false whenever
    * that seat's controller changes or the crew mode toggles.
    */
   private final boolean[] highView = new boolean[3];
   private final CrewControl crew = new CrewControl();
   private final SecondaryDirector secondary = new SecondaryDirector();
   private final ShipAirDefense airDefense;
   private SalvoControl.Control control;
   /**
    * Scoreboard name of the last helm occupant. It is saved with the poses so air defense can keep
    * the same alliance while the helm is empty.
    */
   private String aaCommander = "";
   /**
    * Game time of the last accepted secondary toggle. A second toggle in the same tick is ignored,
    * so duplicate packets cannot undo each other.
    */
   private long lastToggle = -1;
   /**
    * Director scan in progress. null means the next updateScan begins a new one. A helm change or
    * a mode toggle clears it.
    */
   private ScanWork scan;
   /**
    * This tick's hull-to-world transform and its inverse. tick() refreshes both before any main or
    * secondary work, and all conversions between ship-local and world space below go through them.
    */
   private Matrix4d body, inverse;
   /**
    * Per-mount inverse transforms from model.inverses(poses). They are recomputed after poses
    * move, so obstruction tests see this tick's turret angles.
    */
   private Matrix4d[] hullInverse;
   /**
    * Main-battery bitmasks: bit i marks mount i as ready, blocked, empty or on the wrong ammo, or
    * reloading. All four are cleared and rebuilt every tick.
    */
   private int mainReady, mainBlocked, mainEmpty, mainReload, ammoType;
   /**
    * Ammo index requested while a main gun was reloading. −1 means no request is pending; syncAmmo
    * applies the request once no main gun is reloading.
    */
   private int requestedAmmo = -1;
   /**
    * True only while syncAmmo is itself changing the representative gun's ammo, so deferAmmoChange
    * lets that change through instead of queueing it again.
    */
   private boolean switchingAmmo;

   ShipFireControl(LibertadEntity ship) {
      model = ShipModel.get();
      this.ship = ship;
      airDefense = new ShipAirDefense(ship, model);
      // All per-mount arrays have 24 entries, and the loop reads model.mounts.get(i) for each
      // index, so the model must supply at least 24 mounts in this order.
      arcs = new SalvoControl.Arc[24];
      poses = new MountGeometry.Angles[24];
      holdUntil = new long[24];
      Arrays.fill(poses, HOME);
      Arrays.fill(mainView, MainBatteryView.EMPTY);
      // Largest chain length from the ship origin to any secondary muzzle, added up over
      // origin→yaw centre→pitch centre→muzzle. Segments of 8, 2 and 6 give 16, so searchRadius
      // becomes 616. This widens the scan so targets within range of an outboard muzzle are not
      // missed.
      double muzzleOffset = 0;
      for (int i = 0; i < poses.length; i++) {
         MountGeometry mount = model.mounts.get(i);
         arcs[i] = mountArc(i, mount);
         for (MountGeometry.Barrel barrel : mount.barrels()) {
            indexByGun.put(barrel.gunId(), i);
            if (i >= 6) muzzleOffset = Math.max(muzzleOffset, Math.sqrt(mount.yawCenter().lengthSquared()) +
               Math.sqrt(mount.pitchCenter().minus(mount.yawCenter()).lengthSquared()) +
               Math.sqrt(barrel.muzzle().minus(mount.pitchCenter()).lengthSquared()));
         }
      }
      searchRadius = 600.0 + muzzleOffset;
   }
   MountGeometry.Angles pose(int mount) { return poses[mount]; }
   /**
    * Stores the crew mode and the remembered AA commander, then one Yaw/Pitch compound per mount,
    * keyed by the mount's id rather than its index.
    */
   CompoundTag savePoses() { CompoundTag tag = new CompoundTag();
      tag.putBoolean("Multicrew", crew.multicrew()); tag.putString("AaCommander", aaCommander);
      for (int i = 0; i < poses.length; i++) {
         CompoundTag pose = new CompoundTag(); pose.putDouble("Yaw", poses[i].yaw()); pose.putDouble("Pitch", poses[i].pitch());
         tag.put(model.mounts.get(i).id(), pose);
      } return tag; }
   /**
    * A pose that lacks either numeric key or is not finite becomes HOME. A valid pose is clamped
    * into its mount's arc, so a save can never leave a mount outside its limits.
    */
   void loadPoses(CompoundTag tag) { boolean returning = false; for (int i = 0; i < poses.length; i++) {
      CompoundTag pose = tag.getCompound(model.mounts.get(i).id());
      double yaw = pose.getDouble("Yaw"), pitch = pose.getDouble("Pitch");
      poses[i] = pose.contains("Yaw", Tag.TAG_ANY_NUMERIC) && pose.contains("Pitch", Tag.TAG_ANY_NUMERIC) &&
         Double.isFinite(yaw) && Double.isFinite(pitch)
         ? visualGoal(new MountGeometry.Angles(yaw, pitch), arc(i)) : HOME;
      // returning becomes true if any secondary loaded away from HOME. The director is then told
      // it is still travelling back rather than idle at home.
      returning |= i >= 6 && !poses[i].equals(HOME);
   } crew.restore(tag.getBoolean("Multicrew")); aaCommander = tag.getString("AaCommander"); syncCrew(); secondary.restoreIdle(returning); }
   void vacate() { syncCrew(); }
   boolean multicrew() { return crew.multicrew(); }
   /**
    * Returns null for an unknown gun id. Otherwise it poses the mount at the ship's interpolated
    * angles for that mount and picks the barrel with the matching id.
    */
   MountGeometry.BarrelPose barrel(String gunId, float partial) {
      Integer i = indexByGun.get(gunId);
      return i == null ? null : model.mounts.get(i).at(ship.angles(i, partial)).stream().filter(barrel -> barrel.gunId().equals(gunId)).findFirst().orElse(null);
   }
   void request(LivingEntity entity) {
      // Only a ServerPlayer that the ship accepts as master can queue a helm salvo, and the
      // request always goes to seat 0.
      if (entity instanceof ServerPlayer player && ship.master(entity)) { syncCrew(); crew.request(0, player.getUUID(), ship.level().getGameTime()); }
   }
   /**
    * Updates a side gunner's optic choice and, when primary is set, queues a salvo for that seat.
    */
   void requestSide(ServerPlayer player, long epoch, boolean high, boolean primary) {
      syncCrew();
      int seat = ship.getSeatIndex(player);
      SalvoControl.Control current = crew.controller(seat);
      // Ignored unless the sender holds side seat 1 or 2 and the seat's current controller matches
      // both the sender and the epoch sent with the request. A request made under an earlier
      // occupancy therefore does nothing.
      if (seat < 1 || current == null || current.seatEpoch() != epoch || !current.player().equals(player.getUUID())) return;
      highView[seat] = high;
      if (primary) crew.request(seat, player.getUUID(), ship.level().getGameTime());
   }
   void helmOptic(ServerPlayer player, long epoch, boolean high) {
      syncCrew();
      // Uses the same controller and epoch check for the helm optic, so only the current helm
      // occupancy can switch to the zoom view.
      if (control != null && control.seatEpoch() == epoch && control.player().equals(player.getUUID())) highView[0] = high;
   }

   void toggleCrewMode(ServerPlayer player) {
      syncCrew();
      // A successful toggle reassigns seats under the new mode and then clears every optic choice
      // and all side status, so nothing shown in the old mode carries over. A refused toggle
      // reports the cooldown message.
      if (crew.toggle(player.getUUID(), ship.level().getGameTime())) {
         syncCrew();
         Arrays.fill(highView, false);
         Arrays.fill(sideReady, 0);
         for (MainBatteryView[] row : sideView) Arrays.fill(row, MainBatteryView.EMPTY);
         feedback(player, crew.multicrew() ? "crew_on" : "crew_off");
      } else feedback(player, "mode_cooldown");
   }

   void toggle(ServerPlayer player) {
      syncCrew();
      // In multicrew mode the secondaries belong to the side gunners, so the toggle only tells the
      // player that.
      if (crew.multicrew()) { feedback(player, "secondary_mode"); return; }
      long now = ship.level().getGameTime();
      if (now == lastToggle) return;
      lastToggle = now;
      boolean enable = secondary.mode() != SecondaryDirector.Mode.ACTIVE;
      // When secondary.setEnabled(control, enable) refuses the change, the player gets the "helm"
      // message and the mode stays as it was.
      if (!secondary.setEnabled(control, enable)) { feedback(player, "helm"); return; }
      // Dropping the scan makes the next active tick begin a fresh search under the new mode.
      scan = null;
      // Enabling with no energy is still accepted; the player is only warned.
      if (enable && ship.getEnergy() <= 0) feedback(player, "secondary_no_energy");
      else feedback(player, enable ? "secondary_on" : "secondary_off");
   }

   private static void feedback(ServerPlayer player, String reason) {
      player.displayClientMessage(Component.translatable("message.libertad.control." + reason), true);
   }

   private ServerPlayer occupant(int seat) {
      // A seat counts as occupied only by a ServerPlayer that the ship accepts as crew. Anyone
      // else is treated as an empty seat.
      return ship.getNthEntity(seat) instanceof ServerPlayer player && ship.crewMember(player) ? player : null;
   }

   /**
    * Rebuilds seat controllers from the current passengers. Every public entry point calls it
    * first, so decisions always use current occupancy.
    */
   private void syncCrew() {
      for (int seat = 0; seat < 3; seat++) {
         ServerPlayer occupant = occupant(seat);
         SalvoControl.Control before = crew.controller(seat);
         crew.assign(seat, occupant == null ? null : occupant.getUUID());
         // When a side seat changes hands, its optic, ready mask and status row are wiped so the
         // new gunner never sees the old gunner's data.
         if (seat > 0 && !Objects.equals(before, crew.controller(seat))) {
            highView[seat] = false;
            sideReady[seat - 1] = 0;
            Arrays.fill(sideView[seat - 1], MainBatteryView.EMPTY);
         }
      }
      // If the helm controller is unchanged this returns early, keeping the scan, pending ammo and
      // main status. Otherwise everything tied to the previous helm is reset.
      if (Objects.equals(control, crew.controller(0))) return;
      control = crew.controller(0);
      highView[0] = false;
      secondary.updateController(control);
      scan = null;
      requestedAmmo = -1;
      Arrays.fill(mainView, MainBatteryView.EMPTY);
   }

   void tick(ServerLevel level) {
      syncCrew();
      ServerPlayer player = occupant(0);
      // Remembers the helm occupant by scoreboard name so the alliance survives an empty helm or a
      // reload.
      if (player != null) aaCommander = player.getScoreboardName();
      boolean aaEnabled = AirDefenseRules.enabled(crew.multicrew(), secondary.mode() == SecondaryDirector.Mode.ACTIVE,
         !ship.isWreck() && ship.getEnergy() > 0);
      // With the helm empty but AA enabled, the alliance falls back to the online player with the
      // remembered name. If that player is offline, the team is looked up by name on the
      // scoreboard instead.
      ServerPlayer aaAlliance = player != null || !aaEnabled || aaCommander.isEmpty() ? player
         : level.getServer().getPlayerList().getPlayerByName(aaCommander);
      Team crewTeam = aaAlliance != null ? aaAlliance.getTeam()
         : level.getScoreboard().getPlayersTeam(aaCommander);
      // Air defense ticks before the early return below, so it keeps running when nobody holds the
      // helm.
      airDefense.tick(level, aaEnabled, aaAlliance, entity -> relation(entity, aaAlliance, crewTeam), poses);
      // Single crew with an empty helm: every mount steps toward HOME, the main masks are cleared
      // and nothing fires. body is not refreshed on this path.
      if (player == null && !crew.multicrew()) { returnHome(0); mainReload = 0; mainEmpty = 0; mainBlocked = 0; mainReady = 0; return; }
      // body and inverse must be set before tickMain, tickSides or track, because solve, clearBore
      // and the previews all read them.
      body = ship.getVehicleTransform(1); inverse = new Matrix4d(body).invert();
      // In multicrew mode with an empty helm, only the main mounts drift home; the side gunners
      // keep their own mounts.
      if (player != null) tickMain(level, player); else {
         mainReload = 0; mainEmpty = 0; mainBlocked = 0; mainReady = 0;
         for (int i = 0; i < 6; i++) poses[i] = advance(i, poses[i], HOME);
      }
      // The secondaries follow the side gunners in multicrew mode, the director when it is active
      // with a helm occupant, and otherwise return home.
      if (crew.multicrew()) tickSides(level);
      else if (player != null && secondary.mode() == SecondaryDirector.Mode.ACTIVE) { updateScan(level, player); track(level, player); }
      else returnHome(6);
   }

   private void tickMain(ServerLevel level, ServerPlayer player) {
      // If the main ammo type changes, every main status row is cleared, because its loads and
      // markers describe the old shell.
      int before = ammoType; syncAmmo(); if (ammoType != before) Arrays.fill(mainView, MainBatteryView.EMPTY);
      // aim is null when aimPoint gives up, for example when the view ray starts in unloaded
      // terrain. Every goal is then null and no main mount moves this tick.
      Vec3 aim = worldAim(level, player); MountGeometry.Angles[] goals = new MountGeometry.Angles[6];
      for (int i = 0; i < 6; i++) {
         goals[i] = aim == null ? null : solve(i, aim, Vec3.ZERO, false);
         if (goals[i] != null) {
            SalvoControl.Arc arc = arc(i); MountGeometry.Angles edge = goals[i];
            // When the goal lies beyond the stop, its yaw sign is forced to match the current yaw.
            // Example: stop 150, pose 140, goal −170 becomes +170, which visualGoal clamps to 150.
            // The mount waits at its near stop instead of swinging back through 0.
            if (Math.abs(edge.yaw()) > MAIN_STOPS[i] && poses[i].yaw() != 0)
               edge = new MountGeometry.Angles(Math.copySign(Math.abs(edge.yaw()), poses[i].yaw()), edge.pitch());
            poses[i] = advance(i, poses[i], visualGoal(edge, arc));
         }
      }
      // Recomputed after the poses move, so the clearance tests below use this tick's angles.
      hullInverse = model.inverses(poses);
      // One queued helm salvo is consumed per tick and applies to all six main mounts at once.
      boolean salvo = crew.consume(0, level.getGameTime());
      mainReload = 0; mainEmpty = 0; mainBlocked = 0; mainReady = 0;
      // Picks one main mount per tick, cycling 0..5, for the costly clearance and preview work
      // even when that mount is not aligned.
      int sample = Math.floorMod(ship.tickCount, mainView.length);
      for (int i = 0; i < mainView.length; i++) {
         MountGeometry mount = model.mounts.get(i); SalvoControl.Arc arc = arc(i);
         SbwGunPort port = port(level, player, i); MountGeometry.Angles goal = goals[i];
         // legal needs both the goal and the current pose inside the arc. aligned also needs the
         // pose within 0.7° of the goal on both axes.
         boolean legal = goal != null && arc.allows(goal) && arc.allows(poses[i]), ready = legal, aligned = legal && near(poses[i], goal);
         for (MountGeometry.Barrel barrel : mount.barrels()) {
            GunData gun = ship.getGunData(barrel.gunId());
            // Each barrel is classified in this order: wrong ammo or missing gun counts as empty,
            // then reloading, then a port not ready counts as empty. A mount may set both the
            // empty and reload bits.
            if (gun == null || gun.selectedAmmoType.get() != ammoType) { ready = false; mainEmpty |= 1 << i; }
            else if (gun.reloading()) { ready = false; mainReload |= 1 << i; }
            else if (legal && !port.ready(barrel.gunId())) { ready = false; mainEmpty |= 1 << i; }
         }
         List<MountGeometry.BarrelPose> barrels = mount.at(poses[i]);
         // Only an aligned mount or the sampled mount pays for bore tests. Other mounts are left
         // not clear and therefore count as blocked.
         boolean visualClear = (aligned || i == sample) && port.clear(barrels.get(0)),
            rightClear = (aligned || i == sample) && (visualClear || i == sample) && port.clear(barrels.get(1)),
            clear = aligned && visualClear && rightClear;
         if (!clear) mainBlocked |= 1 << i;
         // A mount is ready only when it is clear and NativeShells has room for its two shells.
         ready = ready && clear && NativeShells.room(level, 2); if (ready) mainReady |= 1 << i;
         if (salvo && ready) SalvoControl.executeTwin(control, mount, arc, poses[i], goal, 0.7, port);
         // Status priority: no goal gives UNKNOWN, outside the arc gives LIMIT, not yet on target
         // gives TURNING, then CLEAR or BLOCKED.
         MainBatteryView.Aim status = goal == null ? MainBatteryView.Aim.UNKNOWN : !legal ? MainBatteryView.Aim.LIMIT :
            !aligned ? MainBatteryView.Aim.TURNING : clear ? MainBatteryView.Aim.CLEAR : MainBatteryView.Aim.BLOCKED;
         MainBatteryView previous = mainView[i];
         MountGeometry.BarrelPose left = barrels.get(0), right = barrels.get(1);
         // Trajectory markers are only recomputed for the sampled mount; the others reuse their
         // previous markers, which refresh every six ticks.
         mainView[i] = new MainBatteryView(status, observedLoad(left.gunId()), observedLoad(right.gunId()),
            i == sample ? preview(level, player, left, visualClear) : previous.leftMarker(),
            i == sample ? preview(level, player, right, rightClear) : previous.rightMarker());
      }
   }

   private void tickSides(ServerLevel level) {
      ServerPlayer[] gunners = {null, occupant(1), occupant(2)}; Vec3[] aims = new Vec3[3];
      MountGeometry.Angles[] sideGoals = new MountGeometry.Angles[poses.length];
      for (int seat = 1; seat <= 2; seat++) if (gunners[seat] != null) {
         // Side gunner yaw comes from CrewControl.viewYaw. Pitch is clamped to ±80°, and the aim
         // ray reaches 600 instead of the helm's 720.
         float yaw = CrewControl.viewYaw(gunners[seat].getYRot(), ship.getYRot(), seat, !highView[seat]);
         Vec3 view = Vec3.directionFromRotation(Mth.clamp(gunners[seat].getXRot(), -80, 80), yaw);
         aims[seat] = aimPoint(level, ship, ship.sideCamera(seat, 1, highView[seat]), view, 600.0);
      }
      // A secondary with no aim, because its seat is empty or the aim failed, steps back toward
      // HOME.
      for (int i = 6; i < poses.length; i++) {
         int seat = sideSeat(i);
         if (aims[seat] != null) sideGoals[i] = solve(i, aims[seat], Vec3.ZERO, false);
         poses[i] = advance(i, poses[i], sideGoals[i] == null ? HOME : visualGoal(sideGoals[i], arc(i)));
      }
      hullInverse = model.inverses(poses);
      for (int seat = 1; seat <= 2; seat++) {
         ServerPlayer player = gunners[seat]; if (player == null) continue;
         // Each side seat consumes its own queued salvo. slot counts that seat's mounts in index
         // order, matching the row layout.
         boolean salvo = crew.consume(seat, level.getGameTime()); int slot = 0, ready = 0;
         // As on the main battery, one slot per tick is sampled for the expensive clearance and
         // marker work.
         MainBatteryView[] row = sideView[seat - 1]; int sample = Math.floorMod(ship.tickCount, row.length);
         for (int i = 6; i < poses.length; i++) {
            if (sideSeat(i) != seat) continue;
            if (tickSideMount(level, player, seat, i, sideGoals[i], salvo, row, slot, sample == slot)) ready |= 1 << slot;
            slot++;
         }
         sideReady[seat - 1] = ready;
      }
   }

   /**
    * A mount's side seat is chosen from the x coordinate of its yaw centre.
    */
   private int sideSeat(int i) { return CrewControl.sideSeat(model.mounts.get(i).yawCenter().x()); }

   private boolean tickSideMount(ServerLevel level, ServerPlayer player, int seat, int i, MountGeometry.Angles goal,
      boolean salvo, MainBatteryView[] row, int slot, boolean expensive) {
      MountGeometry mount = model.mounts.get(i); SalvoControl.Arc arc = arc(i); SbwGunPort port = port(level, player, i, seat);
      List<MountGeometry.BarrelPose> barrels = mount.at(poses[i]);
      // Also handles single-barrel mounts. For them right is null, right clearance counts as true,
      // the right load mirrors the left, and the right marker is null.
      MountGeometry.BarrelPose left = barrels.get(0), right = barrels.size() == 2 ? barrels.get(1) : null;
      boolean legal = goal != null && arc.allows(goal) && arc.allows(poses[i]), aligned = legal && near(poses[i], goal),
         clearLeft = (aligned || expensive) && port.clear(left), clearRight = right == null || (aligned || expensive) && port.clear(right),
         clear = aligned && clearLeft && clearRight,
         ready = clear && port.ready(left.gunId()) && (right == null || port.ready(right.gunId())) && NativeShells.room(level, barrels.size());
      if (salvo && ready) {
         SalvoControl.Control controller = crew.controller(seat);
         // A twin mount fires through executeTwin. A single mount fires directly, but only while
         // the port still recognises this seat's controller as master.
         if (right != null) SalvoControl.executeTwin(controller, mount, arc, poses[i], goal, 0.7, port);
         else if (port.isCurrentMaster(controller)) port.tryFire(left);
      }
      MainBatteryView.Aim status = goal == null ? MainBatteryView.Aim.UNKNOWN : !legal ? MainBatteryView.Aim.LIMIT :
         !aligned ? MainBatteryView.Aim.TURNING : clear ? MainBatteryView.Aim.CLEAR : MainBatteryView.Aim.BLOCKED;
      MainBatteryView previous = row[slot]; MainBatteryView.Load leftLoad = observedLoad(left.gunId());
      row[slot] = new MainBatteryView(status, leftLoad, right == null ? leftLoad : observedLoad(right.gunId()),
         expensive ? preview(level, player, left, clearLeft) : previous.leftMarker(),
         right == null ? null : expensive ? preview(level, player, right, clearRight) : previous.rightMarker());
      return ready;
   }

   private void syncAmmo() {
      // main_01_l is the representative main gun; its ammo type becomes the battery's. Without it,
      // ammo sync is skipped.
      GunData representative = ship.getGunData("main_01_l"); if (representative == null) return;
      // A pending request is applied only once no main gun is reloading. The finally block makes
      // sure switchingAmmo is cleared even if the change throws.
      if (requestedAmmo >= 0 && !mainReloading()) try { switchingAmmo = true;
         representative.changeAmmoConsumer(requestedAmmo, ship.getAmmoSupplier()); requestedAmmo = -1; } finally { switchingAmmo = false; }
      // Clamped to 0..1, so at most two main ammo types are ever tracked.
      ammoType = Mth.clamp(representative.selectedAmmoType.get(), 0, 1);
      for (int mount = 0; mount < 6; mount++) for (MountGeometry.Barrel barrel : model.mounts.get(mount).barrels()) {
         GunData gun = ship.getGunData(barrel.gunId());
         // Brings every non-reloading main barrel onto the battery's type. A reloading barrel
         // keeps its type until a later tick.
         if (gun != null && !gun.reloading() && gun.selectedAmmoType.get() != ammoType) gun.changeAmmoConsumer(ammoType, ship.getAmmoSupplier());
      }
   }
   /**
    * Returns true to defer a change only when it targets the representative gun, comes from
    * outside syncAmmo, and some main gun is reloading. The request is stored only server-side for
    * a master in seat 0, yet true is returned either way, so other changes are dropped.
    */
   boolean deferAmmoChange(GunData gun, int index) {
      if (switchingAmmo || gun != ship.getGunData("main_01_l") || !mainReloading()) return false;
      if (ship.level() instanceof ServerLevel && ship.master(ship.getNthEntity(0))) requestedAmmo = Mth.clamp(index, 0, 1);
      return true;
   }
   /**
    * Any gun whose id starts with "main_" and is reloading counts.
    */
   private boolean mainReloading() { return ship.getGunDataMap().entrySet().stream().anyMatch(entry -> entry.getKey().startsWith("main_") && entry.getValue().reloading()); }

   private Vec3 worldAim(ServerLevel level, ServerPlayer player) {
      // The helm ray starts from the zoom position when the high view is on, otherwise from the
      // normal camera.
      return aimPoint(level, ship, highView[0] ? ship.getZoomPos(player, 1) : ship.getCameraPos(player, 1), player.getViewVector(1));
   }
   private MainBatteryView.Load observedLoad(String gunId) {
      // A main barrel loaded with a shell other than the battery's type reads as EMPTY.
      GunData gun = ship.getGunData(gunId); if (gun == null || gunId.startsWith("main_") && gun.selectedAmmoType.get() != ammoType) return MainBatteryView.Load.EMPTY;
      if (!gun.reloading()) return new MainBatteryView.Load(0, 0, gun.ammo.get() > 0);
      int remaining = gun.reload.time(); int total = gun.get(gun.reload.empty() ? GunProp.EMPTY_RELOAD_TIME : GunProp.NORMAL_RELOAD_TIME);
      // total is at least remaining and at least 1, so the progress ratio stays within 0..1 with
      // no division by zero. Example: remaining 30 with a reported total of 0 gives total 30.
      return new MainBatteryView.Load(remaining, Math.max(1, Math.max(total, remaining)), false);
   }
   /**
    * Builds the predicted shell path marker for one barrel. A barrel that failed its clearance
    * test gets a BLOCKED marker at its muzzle.
    */
   private MainBatteryView.Marker preview(ServerLevel level, ServerPlayer player, MountGeometry.BarrelPose barrel, boolean admissible) {
      Vec3 start = ShipModel.point(body, ShipModel.vec(barrel.muzzle()));
      if (!admissible) return new MainBatteryView.Marker(start, MainBatteryView.Endpoint.BLOCKED);
      GunData gun = ship.getGunData(barrel.gunId());
      // Guns that add the shooter's motion, and missing guns, get no marker, since the prediction
      // below ignores hull motion.
      if (gun == null || gun.get(GunProp.ADD_SHOOTER_DELTA_MOVEMENT)) return null;
      float muzzleSpeed = ((Double) gun.get(GunProp.VELOCITY)).floatValue(), gravity = ((Double) gun.get(GunProp.GRAVITY)).floatValue();
      // Muzzle speeds outside (0, 64] or gravity outside [0, 2] also get no marker.
      if (!(muzzleSpeed > 0 && muzzleSpeed <= 64 && gravity >= 0 && gravity <= 2)) return null;
      Vec3 speed = ShipModel.vector(body, ShipModel.vec(barrel.forward())).normalize().scale(muzzleSpeed);
      boolean main = barrel.gunId().startsWith("main_");
      // Main guns are traced to 720 and secondaries to 600. Water handling in segments is enabled
      // only for main guns on ammo type 0.
      return MainGunPrediction.trace(start, speed, gravity, main ? 720 : 600, (from, to) -> previewSegment(level, player, from, to, main && ammoType == 0));
   }
   private MainBatteryView.Marker previewSegment(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to, boolean wateredShell) {
      // Checks one segment of the predicted arc. An unloaded start or an end point outside the
      // world border stops at from with BOUNDARY.
      double fraction = LoadedPath.limit(level, from, to); if (fraction <= 0) return new MainBatteryView.Marker(from, MainBatteryView.Endpoint.BOUNDARY);
      Vec3 loaded = from.lerp(to, fraction); if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(loaded)))
         return new MainBatteryView.Marker(from, MainBatteryView.Endpoint.BOUNDARY);
      // A segment that starts in any fluid ends there as WATER.
      if (!level.getFluidState(BlockPos.containing(from)).isEmpty()) return new MainBatteryView.Marker(from, MainBatteryView.Endpoint.WATER);
      // The first clip also stops at fluids. When the shell has water handling and that hit is in
      // fluid, a second clip ignoring fluids decides: unless a solid hit lands at the same point
      // (within 1e-8 squared), the endpoint becomes WATER.
      BlockHitResult blocker = level.clip(new ClipContext(from, loaded, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, ship));
      boolean impact = blocker.getType() != HitResult.Type.MISS;
      Vec3 closest = impact ? blocker.getLocation() : loaded;
      MainBatteryView.Endpoint endpoint = impact ? MainBatteryView.Endpoint.CONTACT :
         fraction < 1 ? MainBatteryView.Endpoint.BOUNDARY : null;
      if (impact && wateredShell && !level.getFluidState(blocker.getBlockPos()).isEmpty()) {
         BlockHitResult solid = level.clip(new ClipContext(from, loaded, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
         if (solid.getType() == HitResult.Type.MISS || solid.getLocation().distanceToSqr(closest) > 1e-8)
            endpoint = MainBatteryView.Endpoint.WATER;
      }
      List<net.minecraft.world.entity.Entity> found = new ArrayList<>();
      level.getEntities(ENTITY, new AABB(from, closest).inflate(0.3), entity -> entity != ship && entity != player && entity.isAlive() &&
         !entity.isSpectator() && entity.getRootVehicle() != ship && !(entity instanceof Projectile) &&
         (entity.isPickable() || entity instanceof OBBEntity), found, 24);
      // A full cap of 24 entities means the result may be incomplete, so the segment is reported
      // as a BOUNDARY instead of guessing a contact.
      if (found.size() == 24) return new MainBatteryView.Marker(from, MainBatteryView.Endpoint.BOUNDARY);
      Vec3 nearest = closest;
      // The entity hit closest to from replaces the block endpoint and becomes a CONTACT. A null
      // return means this segment ended without a marker.
      for (net.minecraft.world.entity.Entity entity : found) { Vec3 aim = entityAim(entity, from, closest);
         if (aim != null && from.distanceToSqr(aim) < from.distanceToSqr(nearest)) { nearest = aim; endpoint = MainBatteryView.Endpoint.CONTACT; } }
      return endpoint == null ? null : new MainBatteryView.Marker(nearest, endpoint);
   }
   static Vec3 aimPoint(ServerLevel level, net.minecraft.world.entity.Entity vehicle, Vec3 eye, Vec3 view) {
      // The helm aim ray defaults to 720 blocks.
      return aimPoint(level, vehicle, eye, view, 720);
   }
   /**
    * Casts the view ray and returns the first entity or block it meets, or null when the ray
    * cannot be resolved.
    */
   private static Vec3 aimPoint(ServerLevel level, net.minecraft.world.entity.Entity vehicle, Vec3 eye, Vec3 view, double range) {
      Vec3 ray = eye.add(view.scale(range));
      // Cut to the loaded part of the ray; a ray whose start is not loaded gives null.
      double fraction = LoadedPath.limit(level, eye, ray); if (fraction <= 0) return null;
      Vec3 loaded = eye.lerp(ray, fraction);
      BlockHitResult blocker = level.clip(new ClipContext(eye, loaded, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
      Vec3 limit = blocker.getType() == HitResult.Type.MISS ? loaded : blocker.getLocation();
      // The path up to the block hit is searched in pieces of at most 32 blocks, nearest first.
      // Example: 100 blocks gives ceil(100/32) = 4 pieces of 25.
      int segments = Math.max(1, (int) Math.ceil(eye.distanceTo(limit) / 32));
      List<net.minecraft.world.entity.Entity> found = new ArrayList<>();
      Vec3 previous = eye;
      for (int sample = 1; sample <= segments; sample++) {
         Vec3 next = eye.lerp(limit, sample / (double) segments);
         found.clear(); level.getEntities(ENTITY, new AABB(previous, next).inflate(0.3), entity -> entity != vehicle && entity.isAlive() &&
            !entity.isSpectator() && entity.getRootVehicle() != vehicle && !(entity instanceof Projectile) &&
            (entity.isPickable() || entity instanceof OBBEntity), found, 24);
         // A full cap of 24 entities in one piece gives null rather than a possibly wrong aim
         // point.
         if (found.size() == 24) return null;
         Vec3 nearest = next;
         for (net.minecraft.world.entity.Entity entity : found) { Vec3 aim = entityAim(entity, previous, next);
            if (aim != null && previous.distanceToSqr(aim) < previous.distanceToSqr(nearest)) nearest = aim; }
         // nearest stays the same object as next unless an entity was hit, so this reference test
         // returns the first entity hit in the earliest piece.
         if (nearest != next) return nearest;
         previous = next;
      }
      // With no entity hit, the aim point is the block hit or the end of the loaded ray.
      return limit;
   }

   private static Vec3 entityAim(net.minecraft.world.entity.Entity entity, Vec3 from, Vec3 to) {
      // Falls back to the axis-aligned box when the entity has no oriented boxes or enables AABB.
      // If from is already inside the box, from is the hit.
      if (!(entity instanceof OBBEntity obbEntity) || obbEntity.enableAABB() || obbEntity.getOBBs().isEmpty()) {
         AABB bounds = entity.getBoundingBox();
         return bounds.contains(from) ? from : bounds.clip(from, to).orElse(null);
      }
      Vec3 nearest = null; Vector3d start = OBB.vec3ToVector3d(from), end = OBB.vec3ToVector3d(to);
      // COLLISION and INTERACTIVE oriented boxes are skipped. The nearest hit among the remaining
      // parts is returned, or null if there is none.
      for (OBB obb : obbEntity.getOBBs()) { if (obb.part == OBB.Part.COLLISION || obb.part == OBB.Part.INTERACTIVE) continue;
         Optional<Vector3d> hit = obb.clip(start, end); if (hit.isEmpty()) continue;
         Vec3 point = OBB.vector3dToVec3(hit.get()); if (nearest == null || from.distanceToSqr(point) < from.distanceToSqr(nearest)) nearest = point; }
      return nearest;
   }

   /**
    * Converts a world target into mount yaw and pitch, leading a moving target. Returns null when
    * the target is within 2 blocks of the muzzle or, with gameplayRange, beyond 600.
    */
   private MountGeometry.Angles solve(int i, Vec3 worldTarget, Vec3 worldVelocity, boolean gameplayRange) {
      MountGeometry mount = model.mounts.get(i); List<MountGeometry.BarrelPose> barrels = mount.at(poses[i]);
      Vec3 muzzle = ShipModel.vec(barrels.get(0).muzzle());
      // A twin mount aims from the midpoint of its two muzzles.
      if (barrels.size() == 2) muzzle = muzzle.lerp(ShipModel.vec(barrels.get(1).muzzle()), 0.5);
      Vec3 displacement = worldTarget.subtract(ShipModel.point(body, muzzle));
      if (displacement.lengthSqr() < 4 || gameplayRange && displacement.lengthSqr() > 360000) return null;
      // The led direction is carried into ship-local space through inverse, so the angles are
      // relative to the hull.
      Vec3 localAim = ShipModel.vector(inverse, lead(displacement, worldVelocity));
      // side is forward turned 90° about the vertical axis. Example: forward (0,0,1) gives side
      // (1,0,0), and a local aim of (1,0,1) gives yaw atan2(1,1) = 45°.
      Vec3 forward = ShipModel.vec(mount.forward()), side = new Vec3(forward.z, 0, -forward.x);
      return new MountGeometry.Angles(Math.toDegrees(Math.atan2(localAim.dot(side), localAim.dot(forward))),
         Math.toDegrees(Math.atan2(localAim.y, localAim.horizontalDistance())));
   }
   /**
    * Finds a lead point by four rounds of fixed-point iteration on flight time. Example: 300
    * blocks level with a still target gives t = 20, a lift of 0.03·20·19 = 11.4, then t ≈ 20.01.
    * The lift cancels the same per-tick drop used elsewhere.
    */
   static Vec3 lead(Vec3 displacement, Vec3 velocity) {
      double time = displacement.length() / SPEED;
      Vec3 aim = displacement;
      for (int step = 0; step < 4; step++) {
         // Target motion is extrapolated at most 40 ticks ahead, however long the flight.
         aim = displacement.add(velocity.scale(Math.min(time, 40)))
            .add(0, GRAVITY * 0.5 * time * Math.max(0, time - 1), 0);
         time = aim.length() / SPEED;
      }
      return aim;
   }
   private SbwGunPort port(ServerLevel level, ServerPlayer player, int i) { return port(level, player, i, 0); }
   private SbwGunPort port(ServerLevel level, ServerPlayer player, int i, int seat) { return port(level, player, i, seat, Map.of()); }
   /**
    * Builds a port whose controller lookup runs again at fire time. It yields the seat's
    * controller only while that seat still controls mount i and the controller is still current,
    * so a stale port cannot fire.
    */
   private SbwGunPort port(ServerLevel level, ServerPlayer player, int i, int seat, Map<String, Vec3> approvedShots) {
      SalvoControl.Control controller = crew.controller(seat);
      return new SbwGunPort(Libertad.SHIP.get(), ship, player, seat, () ->
         CrewControl.controls(crew.multicrew(), seat, i, model.mounts.get(i).yawCenter().x()) && crew.current(seat, controller) ? controller : null,
         new SbwGunPort.WorldAdmission() {
            // Belongs to this port instance, so a twin main salvo through one port plays the
            // cannon sound once, not once per barrel.
            private boolean primarySoundPlayed;
            @Override public boolean clear(VehicleEntity vehicle, MountGeometry.BarrelPose barrel) {
               return ShipFireControl.this.clearBore(level, i, barrel);
            }
            @Override public boolean admit(VehicleEntity vehicle, ServerPlayer source, GunData gun, MountGeometry.BarrelPose barrel) {
               // A main barrel holding a shell other than the battery's type is refused.
               if (i < 6 && gun.selectedAmmoType.get() != ammoType) return false;
               Vec3 muzzle = ShipModel.point(body, ShipModel.vec(barrel.muzzle()));
               Vec3 rayDirection = approvedShots.get(barrel.gunId());
               // Shots already approved by track() use their pre-rolled direction without a new
               // check. Any other shot rolls spread now and must pass the bore check along that
               // exact direction.
               if (rayDirection == null) {
                  rayDirection = shotDirection(level, barrel, gun);
                  if (!ShipFireControl.this.clearBore(level, i, barrel, ShipModel.vector(ShipFireControl.this.inverse, rayDirection))) return false;
               }
               ShootParameters params = new ShootParameters(ship.getAmmoSupplier(), source, level, muzzle, rayDirection, gun, 0, true, null, null);
               // Recoil, muzzle flash and sound follow only when NativeShells accepts the shot.
               if (!NativeShells.fire(gun, params, i >= 6)) return false;
               ShipFireControl.this.ship.afterShoot(gun, rayDirection);
               // Muzzle effects follow index bands: 0–5 main, 6–15 heavy secondary, 16–23 light
               // secondary.
               ShipMuzzleEffects effect = i < 6 ? ShipMuzzleEffects.MAIN : i < 16 ? ShipMuzzleEffects.HEAVY_SECONDARY : ShipMuzzleEffects.LIGHT_SECONDARY;
               effect.flash(level, muzzle, ShipModel.vector(body, ShipModel.vec(barrel.forward())).normalize());
               if (i >= 6) ShipFireControl.this.ship.playShootSound3p(source, gun, muzzle);
               else if (!primarySoundPlayed) {
                  primarySoundPlayed = true;
                  level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                     Libertad.MAIN_CANNON_FIRE.get(), SoundSource.PLAYERS, MAIN_CANNON_VOLUME, 1F);
               }
               return true;
            }
         });
   }
   private Vec3 shotDirection(ServerLevel level, MountGeometry.BarrelPose barrel, GunData gun) {
      // Turns the barrel's ship-local forward into world space, then applies the gun's random
      // spread.
      Vec3 local = ShipModel.vector(body, ShipModel.vec(barrel.forward())).normalize();
      return VectorTool.INSTANCE.randomSpreadVec(level.getRandom(), local, gun.get(GunProp.SPREAD)).normalize();
   }
   private boolean clearBore(ServerLevel level, int i, MountGeometry.BarrelPose barrel) {
      return clearBore(level, i, barrel, ShipModel.vec(barrel.forward()));
   }
   /**
    * Takes the muzzle, pitch centre and forward direction in ship-local coordinates; callers
    * convert world directions through inverse. The breech is the point on the bore axis level with
    * the pitch centre, and the tested segment runs from there to 1.9 blocks past the muzzle.
    */
   private boolean clearBore(ServerLevel level, int i, MountGeometry.BarrelPose barrel, Vec3 worldForward) {
      Vec3 worldMuzzle = ShipModel.vec(barrel.muzzle());
      Vec3 pitchCenter = ShipModel.vec(barrel.pitchCenter());
      Vec3 breech = worldMuzzle.subtract(worldForward.scale(worldMuzzle.subtract(pitchCenter).dot(worldForward)));
      Vec3 clearanceMuzzle = worldMuzzle.add(worldForward.scale(1.9));
      if (model.obstructed(breech, clearanceMuzzle, i, hullInverse)) return false;
      // Main guns also step their flight path for up to 10 ticks against the hull model. Gravity
      // is turned into local space, and the walk stops once the shell leaves the ship's culling
      // box.
      if (i < 6) { Vec3 previous = clearanceMuzzle;
         for (int tick = 1; tick <= 10; tick++) {
            Vec3 dropLocal = new Vec3(0, -GRAVITY * 0.5 * tick * (tick - 1), 0);
            Vec3 next = worldMuzzle.add(worldForward.scale(SPEED * tick))
               .add(ShipModel.vector(inverse, dropLocal));
            if (model.obstructed(previous, next, i, hullInverse)) return false;
            if (!ship.getBoundingBoxForCulling().contains(ShipModel.point(body, next))) break;
            previous = next;
         }
      }
      // Finally the breech-to-clearance segment must be free of world blocks.
      return blockClear(level, ShipModel.point(body, breech), ShipModel.point(body, clearanceMuzzle));
   }
   private boolean blockClear(ServerLevel level, Vec3 muzzle, Vec3 trace) {
      // Needs the whole path loaded, the end point inside the world border, and no collider block
      // in between; fluids are ignored.
      return LoadedPath.limit(level, muzzle, trace) == 1
         && level.getWorldBorder().isWithinBounds(BlockPos.containing(trace)) &&
         level.clip(new ClipContext(muzzle, trace, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship)).getType() == HitResult.Type.MISS;
   }

   /**
    * Steps mounts from start onward toward HOME. The director is told it reached home only when
    * every secondary is exactly at HOME.
    */
   private void returnHome(int start) { boolean homed = true;
      for (int i = start; i < poses.length; i++) { poses[i] = advance(i, poses[i], HOME); if (i >= 6) homed &= poses[i].equals(HOME); }
      if (homed) secondary.reachedHome();
   }
   private SalvoControl.Arc arc(int i) { return arcs[i]; }
   static SalvoControl.Arc mountArc(int i, MountGeometry mount) {
      // Main mounts get a symmetric yaw sector and pitch −5..35.
      if (i < 6) return new SalvoControl.Arc(List.of(new SalvoControl.YawSector(-MAIN_STOPS[i], MAIN_STOPS[i])), -5, 35);
      boolean medium = i < 16;
      double extent = medium ? 165 : 175;
      // A secondary's sector opens toward its own side. Example: x = 5 with forward z = 1 gives a
      // positive product, so yaw runs −15..165 for medium mounts (indices below 16) or −15..175
      // for light mounts.
      boolean starboard = mount.yawCenter().x() * mount.forward().z() > 0;
      return new SalvoControl.Arc(List.of(starboard ? new SalvoControl.YawSector(-15, extent) : new SalvoControl.YawSector(-extent, 15)),
         medium ? -5 : -10, medium ? 45 : 75);
   }
   /**
    * Clamps to the first yaw sector and the pitch range only, producing a pose the mount can
    * actually hold.
    */
   private static MountGeometry.Angles visualGoal(MountGeometry.Angles raw, SalvoControl.Arc arc) {
      SalvoControl.YawSector sector = arc.yawSectors().get(0);
      return new MountGeometry.Angles(Mth.clamp(raw.yaw(), sector.from(), sector.to()),
         Mth.clamp(raw.pitch(), arc.minPitch(), arc.maxPitch()));
   }
   private static boolean near(MountGeometry.Angles actual, MountGeometry.Angles desired) {
      // Yaw error is wrapped into ±180°, so 359.5° against 0° is −0.5° and counts as aligned.
      return Math.abs(Math.IEEEremainder(actual.yaw() - desired.yaw(), 360)) <= 0.7 &&
         Math.abs(actual.pitch() - desired.pitch()) <= 0.7;
   }
   /**
    * Moves each axis at most one step toward the goal per tick: main 0.5°/0.4°, heavy 0.8°/0.6°,
    * light 1.2°/0.9°. Example: main yaw 10 toward 12 becomes 10.5. Yaw is not wrapped.
    */
   static MountGeometry.Angles advance(int index, MountGeometry.Angles actual, MountGeometry.Angles desired) {
      double yawStep = index < 6 ? 0.5 : index < 16 ? 0.8 : 1.2;
      double pitchStep = index < 6 ? 0.4 : index < 16 ? 0.6 : 0.9;
      return new MountGeometry.Angles(actual.yaw() + Mth.clamp(desired.yaw() - actual.yaw(), -yawStep, yawStep),
         actual.pitch() + Mth.clamp(desired.pitch() - actual.pitch(), -pitchStep, pitchStep));
   }

   private SecondaryDirector.Relation relation(net.minecraft.world.entity.Entity entity, ServerPlayer player) {
      return relation(entity, player, player.getTeam());
   }

   /**
    * Checks run in order and the first match decides. The ship itself, its riders, dead, removed
    * or other-dimension entities and wrecks are NEUTRAL.
    */
   private SecondaryDirector.Relation relation(net.minecraft.world.entity.Entity entity, ServerPlayer player,
                                               Team crewTeam) {
      if (entity == null || entity == ship || entity == player || entity.isRemoved() || !entity.isAlive() ||
         entity.level() != ship.level() || entity.getRootVehicle() == ship) return SecondaryDirector.Relation.NEUTRAL;
      if (entity instanceof VehicleEntity vehicle && vehicle.isWreck()) return SecondaryDirector.Relation.NEUTRAL;
      if (entity instanceof Player player2) {
         net.minecraft.world.entity.Entity root = player2.getRootVehicle();
         // A player on foot is judged by team through playerRelation. A mounted player is judged
         // by the vehicle they ride.
         return root == player2 ? playerRelation(crewTeam, player2) : relation(root, player, crewTeam);
      }
      net.minecraft.world.entity.Entity driver = entity instanceof VehicleEntity vehicle ?
         vehicle.getNthEntity(0) : entity.getControllingPassenger();
      // A player-driven entity is HOSTILE only if its pilot is hostile and no player riding it is
      // on a different team, non-hostile, or allied to our player. Otherwise it is FRIENDLY, so
      // one friendly passenger protects the whole vehicle.
      if (driver instanceof Player pilot) { net.minecraft.world.scores.Team controller = pilot.getTeam();
         return playerRelation(crewTeam, pilot) == SecondaryDirector.Relation.HOSTILE &&
            !java.util.stream.StreamSupport.stream(entity.getIndirectPassengers().spliterator(), false).anyMatch(passenger ->
               passenger instanceof Player rider && (rider.getTeam() != controller ||
                  playerRelation(crewTeam, rider) != SecondaryDirector.Relation.HOSTILE || player != null && player.isAlliedTo(passenger))) ?
            SecondaryDirector.Relation.HOSTILE : SecondaryDirector.Relation.FRIENDLY; }
      if (entity.isSpectator()) return SecondaryDirector.Relation.NEUTRAL;
      // Any player aboard an entity without a player driver also makes it FRIENDLY.
      if (java.util.stream.StreamSupport.stream(entity.getIndirectPassengers().spliterator(), false).anyMatch(Player.class::isInstance))
         return SecondaryDirector.Relation.FRIENDLY;
      if (player != null && (entity.isAlliedTo(player) || player.isAlliedTo(entity) || SeekTool.IS_FRIENDLY.test(player, entity)) ||
         crewTeam != null && entity.getTeam() != null && crewTeam.isAlliedTo(entity.getTeam())
            || SeekTool.IS_FRIENDLY.test(ship, entity))
         return SecondaryDirector.Relation.FRIENDLY;
      // Vehicles carrying our player or allies are FRIENDLY. Vehicles carrying Enemy mobs or
      // riders tagged libertad_hostile are HOSTILE.
      if (entity instanceof VehicleEntity vehicle) {
         if (player != null && vehicle.getPassengers().stream().anyMatch(rider -> rider == player || player.isAlliedTo(rider)))
            return SecondaryDirector.Relation.FRIENDLY;
         if (vehicle.getPassengers().stream().anyMatch(rider -> rider instanceof net.minecraft.world.entity.monster.Enemy ||
            rider.getTags().contains("libertad_hostile"))) return SecondaryDirector.Relation.HOSTILE;
      }
      if (entity.getTeam() instanceof net.minecraft.world.scores.PlayerTeam team && ("dnv_boss".equals(team.getName()) ||
         "dnv_guardians".equals(team.getName())) && DNV_BOSSES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))
         return SecondaryDirector.Relation.HOSTILE;
      // Finally, Enemy mobs, tagged entities and mobs targeting our player are HOSTILE; anything
      // else is NEUTRAL.
      if (entity instanceof net.minecraft.world.entity.monster.Enemy || entity.getTags().contains("libertad_hostile") ||
         player != null && entity instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == player) return SecondaryDirector.Relation.HOSTILE;
      return SecondaryDirector.Relation.NEUTRAL;
   }

   static SecondaryDirector.Relation playerRelation(net.minecraft.world.scores.Team crewTeam, Player target) {
      return playerRelation(crewTeam, target.getTeam(), target.isAlive() && !target.isRemoved() &&
         !target.isSpectator() && !target.isCreative());
   }

   /**
    * HOSTILE only when the target is engageable and both teams exist and are not allied. A player
    * on no team, or a crew with no team, is therefore never hostile.
    */
   static SecondaryDirector.Relation playerRelation(net.minecraft.world.scores.Team crewTeam,
                                                    net.minecraft.world.scores.Team targetTeam, boolean engageable) {
      return engageable && crewTeam != null && targetTeam != null && !crewTeam.isAlliedTo(targetTeam) ?
         SecondaryDirector.Relation.HOSTILE : SecondaryDirector.Relation.FRIENDLY;
   }

   /**
    * Advances the director scan by a bounded amount each tick. A new scan is seeded with targets
    * that are already assigned, so they stay under consideration.
    */
   private void updateScan(ServerLevel level, ServerPlayer player) {
      if (scan == null) {
         SecondaryDirector.Scan token = secondary.beginScan(level.getGameTime());
         if (token == null) return;
         scan = new ScanWork(token);
         for (UUID target : secondary.assignments().values()) scan.consider(level.getEntity(target), player);
      }
      // Either phase may return false to continue on a later tick. Nothing is published until both
      // finish.
      if (!scan.columns(level, player) || !scan.geometry(level, player)) return;
      boolean finished = !scan.columns.hasNext();
      secondary.publishScan(scan.token, scan.contacts, scan.stations, finished);
      // A pass that covered every column ends the scan. Otherwise reset keeps the same spiral
      // iterator, so the next pass continues outward from where this one stopped.
      if (finished) scan = null;
      else scan.reset(player, level);
   }

   /**
    * Holds one incremental scan: a spiral walk over chunk columns collects hostile candidates,
    * then each secondary station solves angles for them under a work budget.
    */
   private final class ScanWork {
      final SecondaryDirector.Scan token;
      /**
       * Fixed when the scan starts, so a moving ship searches around where it began.
       */
      final Vec3 origin = ShipModel.point(body, Vec3.ZERO);
      final Iterator<BlockPos.MutableBlockPos> columns = searchColumns(origin, searchRadius);
      /**
       * Candidate UUIDs mapped to squared distance from origin, at most 32 entries. Assigned
       * targets are stored as 0, so they sort first.
       */
      final Map<UUID, Double> candidates = new HashMap<>();
      int station = 6, cursor, discoveryTicks; boolean discovered; List<SecondaryDirector.Contact> contacts; final List<SecondaryDirector.Station> stations = new ArrayList<>();
      Map<UUID, MountGeometry.Angles> solutions = new LinkedHashMap<>();
      ScanWork(SecondaryDirector.Scan token) { this.token = token; }
      /**
       * Starts a new pass that keeps the column iterator. The current assignments and the previous
       * pass's candidates are considered again, so known tracks persist.
       */
      void reset(ServerPlayer player, ServerLevel level) {
         List<UUID> oldTracks = List.copyOf(candidates.keySet());
         candidates.clear(); stations.clear(); contacts = null;
         station = 6; discoveryTicks = 0; cursor = 0; discovered = false;
         for (UUID id : secondary.assignments().values()) consider(level.getEntity(id), player);
         for (UUID id : oldTracks) consider(level.getEntity(id), player);
      }
      boolean columns(ServerLevel level, ServerPlayer player) {
         if (contacts != null) return true; int loaded = 0;
         // Each tick looks at up to 64 spiral positions but queries at most 6 loaded,
         // entity-ticking columns.
         for (int index = 0; index < 64 && columns.hasNext() && loaded < 6; index++) {
            BlockPos column = columns.next(); int minX = column.getX() << 4, minZ = column.getZ() << 4;
            // Distance from origin to the nearest point of the column's 16×16 square. Columns
            // wholly outside the search radius are skipped.
            double dx = origin.x - Mth.clamp(origin.x, minX, minX + 16);
            double dz = origin.z - Mth.clamp(origin.z, minZ, minZ + 16);
            if (dx * dx + dz * dz > searchRadius * searchRadius || !level.isPositionEntityTicking(new BlockPos(minX, ship.getBlockY(), minZ))) continue;
            List<net.minecraft.world.entity.Entity> found = new ArrayList<>();
            level.getEntities(ENTITY, new AABB(minX, origin.y - searchRadius, minZ, minX + 16, origin.y + searchRadius, minZ + 16),
               entity -> entity.getRootVehicle() == entity && !(entity instanceof Projectile) && entity != ship, found, 64);
            for (net.minecraft.world.entity.Entity entity : found) consider(entity, player);
            loaded++;
         }
         discoveryTicks = Math.min(discoveryTicks + 1, 8);
         // Discovery continues until the columns run out, or until a new candidate has been found
         // and 8 ticks have passed, so early finds are published without waiting for the whole
         // spiral.
         if (columns.hasNext() && (!discovered || discoveryTicks < 8)) return false;
         // Contacts are ordered nearest first. All are marked HOSTILE because consider() admits
         // nothing else.
         contacts = candidates.entrySet().stream().sorted(Map.Entry.comparingByValue())
            .map(entry -> new SecondaryDirector.Contact(entry.getKey(), SecondaryDirector.Relation.HOSTILE, entry.getValue())).toList();
         return true;
      }
      void consider(net.minecraft.world.entity.Entity entity, ServerPlayer player) {
         // Skips null entities, duplicates and anything relation() does not call HOSTILE.
         if (entity == null || candidates.containsKey(entity.getUUID()) || ShipFireControl.this.relation(entity, player) != SecondaryDirector.Relation.HOSTILE) return;
         double distance = origin.distanceToSqr(entity.getBoundingBox().getCenter());
         boolean owned = secondary.assignments().containsValue(entity.getUUID());
         if (!owned && distance > searchRadius * searchRadius) return;
         if (owned) distance = 0;
         // When 32 candidates are held, a new one replaces the farthest only if strictly closer.
         // Example: worst at 400 (20 blocks) with a newcomer at 300 evicts the worst; a newcomer
         // at 400 is rejected.
         if (candidates.size() >= 32) { Map.Entry<UUID, Double> worst = candidates.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow();
            if (worst.getValue() <= distance) return; candidates.remove(worst.getKey()); }
         candidates.put(entity.getUUID(), distance); discovered |= !owned;
      }
      boolean geometry(ServerLevel level, ServerPlayer player) {
         // Allows 24 target solves per tick across stations 6–23. Finishing a station's contact
         // list stores its solutions and moves on to the next mount.
         int work = 24;
         while (station < poses.length && work > 0) {
            if (cursor >= contacts.size()) { stations.add(new SecondaryDirector.Station(model.mounts.get(station).id(), arc(station), solutions));
               solutions = new LinkedHashMap<>(); station++; cursor = 0; continue; }
            UUID id = contacts.get(cursor++).id();
            work--;
            net.minecraft.world.entity.Entity target = level.getEntity(id);
            // Each target is checked again, since it may have died, mounted or unloaded since
            // discovery.
            if (target == null || target.getRootVehicle() != target || !level.isPositionEntityTicking(target.blockPosition()) ||
               relation(target, player) != SecondaryDirector.Relation.HOSTILE) continue;
            Vec3 targetPos = target.getBoundingBox().getCenter();
            MountGeometry.Angles angles = ShipFireControl.this.solve(station, targetPos, target.getDeltaMovement(), true);
            // A solution is kept only if it fits the arc and every barrel has a clear line from
            // the posed muzzle.
            if (angles != null && arc(station).allows(angles) && ShipFireControl.this.visibleFrom(level, station, angles, targetPos)) solutions.put(id, angles);
         }
         return station == poses.length;
      }
   }

   static Iterator<BlockPos.MutableBlockPos> searchColumns(Vec3 center, double radius) {
      // Works in chunk coordinates. Example: a radius of 620 spirals ceil(620/16) = 39 chunks out
      // from the ship's chunk.
      BlockPos start = new BlockPos(Mth.floor(center.x) >> 4, 0, Mth.floor(center.z) >> 4);
      return BlockPos.spiralAround(start, Mth.ceil(radius / 16), Direction.EAST, Direction.SOUTH).iterator();
   }

   /**
    * Drives each secondary toward its assigned target and fires when it is aligned. Budgets per
    * tick: shots from at most 8 barrels and 192 barrel-ticks of simulated flight.
    */
   private void track(ServerLevel level, ServerPlayer player) {
      int used = 0, steps = 192, pool = poses.length - 6;
      for (int offset = 0; offset < pool; offset++) {
         // The starting mount rotates with tickCount, so the budgets are shared fairly across
         // mounts over time.
         int i = 6 + Math.floorMod(ship.tickCount + offset, pool);
         MountGeometry mount = model.mounts.get(i); UUID id = secondary.assignments().get(mount.id());
         if (id == null) { if (level.getGameTime() >= holdUntil[i]) poses[i] = advance(i, poses[i], HOME); continue; }
         net.minecraft.world.entity.Entity target = level.getEntity(id);
         // A missing, unloaded or mounted target counts as NEUTRAL, so the director can decide
         // whether to drop it.
         SecondaryDirector.Relation relation = target != null && level.isPositionEntityTicking(target.blockPosition()) &&
            target.getRootVehicle() == target ? relation(target, player) : SecondaryDirector.Relation.NEUTRAL;
         Vec3 targetPos = relation == SecondaryDirector.Relation.HOSTILE ? target.getBoundingBox().getCenter() : Vec3.ZERO;
         MountGeometry.Angles angles = relation == SecondaryDirector.Relation.HOSTILE ? solve(i, targetPos, target.getDeltaMovement(), true) : null;
         boolean clear = angles != null && arc(i).allows(angles) && visibleFrom(level, i, angles, targetPos);
         // If the director lets the assignment go, the mount stays put for 10 ticks before heading
         // home.
         if (!secondary.retain(mount.id(), id, relation, arc(i), angles, clear)) { holdUntil[i] = level.getGameTime() + 10; continue; }
         poses[i] = advance(i, poses[i], angles);
         if (used >= 8 || !near(poses[i], angles) || !NativeShells.room(level, mount.barrels().size())) continue;
         SbwGunPort port = port(level, player, i); List<MountGeometry.BarrelPose> barrels = mount.at(poses[i]);
         if (barrels.stream().anyMatch(barrel -> !port.ready(barrel.gunId()))) continue;
         // Heavy mounts (6–15) check a blast radius of 3 and light mounts 1.
         int blast = i < 16 ? 3 : 1; Vec3 targetVelocity = target.getDeltaMovement();
         Vec3 muzzle = ShipModel.point(body, ShipModel.vec(barrels.get(0).muzzle()));
         // One tick is added to the led flight time. Example: a led distance of 150 gives 10 + 1 =
         // 11 ticks, and a twin mount then spends 22 of the 192 steps.
         double time = lead(targetPos.subtract(muzzle), targetVelocity).length() / SPEED + 1;
         int ticks = (int) Math.ceil(time);
         if (ticks > 200 || ticks * barrels.size() > steps) continue;
         steps -= ticks * barrels.size();
         // Impact is estimated where the target will be after time − 1 ticks at its current
         // velocity.
         Vec3 estimatedImpact = targetPos.add(targetVelocity.scale(time - 1));
         if (!safeImpact(level, estimatedImpact, player, target, blast)) continue;
         Map<String, Vec3> approved = new HashMap<>();
         // Each barrel rolls its spread now and must pass both the bore check and the full flight
         // simulation. One failure stops the loop, and the size check below then skips the mount.
         for (MountGeometry.BarrelPose barrel : barrels) {
            GunData gun = ship.getGunData(barrel.gunId()); Vec3 approvedShot = shotDirection(level, barrel, gun);
            if (!clearBore(level, i, barrel, ShipModel.vector(inverse, approvedShot)) ||
                !trajectoryClear(level, barrel, approvedShot, target, player, blast, time - 1)) break;
            approved.put(barrel.gunId(), approvedShot);
         }
         // Relation is checked once more, since the simulations above may have taken long enough
         // for it to change.
         if (approved.size() != barrels.size() || relation(target, player) != SecondaryDirector.Relation.HOSTILE) continue;
         // Barrels count against the budget before the fire attempt, whether or not the shot goes
         // off. The port carries the approved directions, so admit fires exactly what was vetted.
         used += barrels.size(); SbwGunPort checked = port(level, player, i, 0, approved);
         if (barrels.size() == 2) SalvoControl.executeTwin(control, mount, arc(i), poses[i], angles, 0.7, checked);
         else if (checked.isCurrentMaster(control) && checked.clear(barrels.get(0))) checked.tryFire(barrels.get(0));
      }
   }

   /**
    * Steps the shell tick by tick from the muzzle until gameplayTicks. It fails on any unloaded or
    * blocked step, water entry, crossing a friendly, or an unsafe impact.
    */
   private boolean trajectoryClear(ServerLevel level, MountGeometry.BarrelPose barrel, Vec3 worldForward,
                                   net.minecraft.world.entity.Entity target, ServerPlayer player, int blastRadius, double gameplayTicks) {
      Vec3 muzzle = ShipModel.point(body, ShipModel.vec(barrel.muzzle())); Vec3 previous = muzzle;
      Vec3 velocity = worldForward.scale(SPEED);
      ShellRange range = new ShellRange(new MountGeometry.Point(muzzle.x, muzzle.y, muzzle.z), 600, 200);
      List<net.minecraft.world.entity.Entity> found = new ArrayList<>();
      for (int tick = 0; tick < gameplayTicks; tick++) {
         // The last step covers only the leftover fraction. Example: 11.4 ticks gives steps 0–11,
         // and the last one moves 0.4 of a tick.
         double elapsed = Math.min(1, gameplayTicks - tick); Vec3 displacement = velocity.scale(elapsed);
         ShellRange.Step step = range.next(new MountGeometry.Point(previous.x, previous.y, previous.z),
            new MountGeometry.Point(displacement.x, displacement.y, displacement.z), tick);
         Vec3 next = ShipModel.vec(step.endpoint());
         if (!step.trace() || !blockClear(level, previous, next) ||
            WaterEntry.limit(level, ship, previous, next) < 1) return false;
         found.clear(); level.getEntities(ENTITY, new AABB(previous, next).inflate(0.65), entity -> true, found, 24);
         // A full cap of 24 entities means friendlies may be missed, so the path is refused.
         if (found.size() >= 24) return false;
         for (net.minecraft.world.entity.Entity entity : found) if (entity != ship && entity != player && entity != target &&
               entity.getRootVehicle() != ship && relation(entity, player) == SecondaryDirector.Relation.FRIENDLY) {
            // Friendly boxes are widened by 0.3 blocks. A segment that starts inside one or passes
            // through it blocks the shot.
            AABB box = entity.getBoundingBox().inflate(0.3);
            if (box.contains(previous) || box.clip(previous, next).isPresent()) return false;
         }
         // Gravity is applied after the move, matching the drop that lead() compensates for.
         previous = next; velocity = velocity.add(0, -GRAVITY, 0);
         if (step.discardIfMiss()) break;
      }
      // The final check uses the simulated end point, not the estimated impact.
      return safeImpact(level, previous, player, target, blastRadius);
   }

   /**
    * Checks every barrel at the candidate angles: within 600 blocks of the target, bore clear, no
    * world blocks on the direct line, and no hull part in the way in local space.
    */
   private boolean visibleFrom(ServerLevel level, int i, MountGeometry.Angles angles, Vec3 target) {
      for (MountGeometry.BarrelPose barrel : model.mounts.get(i).at(angles)) {
         Vec3 localMuzzle = ShipModel.vec(barrel.muzzle()); Vec3 muzzle = ShipModel.point(body, localMuzzle);
         if (muzzle.distanceToSqr(target) > 360000 || !clearBore(level, i, barrel) ||
            !blockClear(level, muzzle, target) ||
            model.obstructed(localMuzzle, ShipModel.point(inverse, target), i, hullInverse)) return false;
      }
      return true;
   }
   /**
    * Needs both diagonals of the blast cube loaded, fewer than 32 entities inside, and none other
    * than the target being the ship, its riders, our player or a friendly. Example: radius 3 tests
    * a 6-block cube.
    */
   private boolean safeImpact(ServerLevel level, Vec3 center, ServerPlayer player, net.minecraft.world.entity.Entity target, int radius) {
      Vec3 min = center.subtract(radius, radius, radius), max = center.add(radius, radius, radius);
      if (LoadedPath.limit(level, min, max) < 1 || LoadedPath.limit(level,
         new Vec3(min.x, min.y, max.z), new Vec3(max.x, max.y, min.z)) < 1) return false;
      List<net.minecraft.world.entity.Entity> found = new ArrayList<>();
      level.getEntities(ENTITY, new AABB(min, max), entity -> true, found, 32);
      return found.size() < 32 && found.stream().noneMatch(entity -> entity != target && (entity == ship || entity == player ||
         entity.getRootVehicle() == ship || relation(entity, player) == SecondaryDirector.Relation.FRIENDLY));
   }

   /**
    * Reads the snapshot's keys: searchlights are on only when the director is ACTIVE outside
    * multicrew mode.
    */
   static boolean searchlightsOn(CompoundTag data) { return !data.getBoolean("multicrew") && data.getInt("secondary") == SecondaryDirector.Mode.ACTIVE.ordinal(); }

   /**
    * Builds the client state: angles for every mount and the four AA headings, the director mode,
    * main bitmasks and ammo, crew mode, and per-seat status.
    */
   CompoundTag snapshot() { CompoundTag data = new CompoundTag();
      for (int i = 0; i < poses.length; i++) { data.putFloat("y" + i, (float) poses[i].yaw()); data.putFloat("p" + i, (float) poses[i].pitch()); }
      for (int i = 0; i < 4; i++) { data.putFloat("aa" + i, airDefense.heading(i)); data.putFloat("aap" + i, airDefense.pitch(i)); }
      data.putInt("secondary", secondary.mode().ordinal());
      data.putInt("ready", mainReady); data.putInt("blocked", mainBlocked); data.putInt("empty", mainEmpty); data.putInt("reload", mainReload); data.putInt("ammo", ammoType);
      data.putBoolean("multicrew", crew.multicrew());
      for (int seat = 1; seat <= 2; seat++) {
         SalvoControl.Control current = crew.controller(seat);
         // Seats with no controller write no operator or status keys.
         if (current == null) continue;
         data.putLong("operator" + seat, current.seatEpoch());
         data.putInt("ready" + seat, sideReady[seat - 1]);
         MainBatteryView.write(data, "SideBattery" + seat, sideView[seat - 1]);
      }
      // Main status and the helm epoch are written only while the helm has a controller.
      if (control != null) { data.putLong("operator0", control.seatEpoch());
         MainBatteryView.write(data, mainView); }
      return data;
   }
}
