package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;

import net.minecraft.nbt.CompoundTag;

/** Keeps an allied tank continuously usable without replacing SBW's reload engine. */
/** 保持盟友坦克持续可用，而不替换 SBW 的换弹引擎。 */
final class ApocalypseAutonomousSupply {
    /**
     * Every gun listed here must exist before the supply logic runs.
     */
    private static final String[] GUNS = {"MainL", "MainR", "RocketL", "RocketR", "Missiles"};
    private final DnvAlliedApocalypseEntity tank;
    private boolean primed;
    private long lastTick = Long.MIN_VALUE;

    ApocalypseAutonomousSupply(DnvAlliedApocalypseEntity tank) {
        this.tank = tank;
    }

    void tick() {
        if (!tank.autonomousReady() || !tank.isInitialized()) return;
        long now = tank.level().getGameTime();
        // Runs at most once per game tick even if called more than once.
        if (now == lastTick) return;
        // Wait until every gun's data exists before refilling or priming anything.
        // 等所有武器数据都存在后再补给或预装填。
        for (String name : GUNS) if (tank.getGunData(name) == null) return;
        lastTick = now;
        // Top up energy once it falls to half; keep virtual ammo at four magazines (8 to 512 rounds).
        // 电量降到一半时充满；虚拟弹药保持为四个弹匣（8 到 512 发）。
        final int maximum = tank.getMaxEnergy();
        if (maximum > 0 && tank.getEnergy() <= maximum / 2) tank.setEnergy(maximum);
        for (String name : GUNS) {
            GunData gun = tank.getGunData(name);
            // Computed in long so a large magazine cannot overflow; e.g. a 30-round magazine gives
            // 120, refilled at 60 or less.
            int reserve = (int) Math.max(8L, Math.min(512L, (long) gun.get(GunProp.MAGAZINE) * 4L));
            boolean refill = gun.virtualAmmo.get() <= reserve / 2;
            // On the first pass, start a reload on every empty gun that is not already reloading.
            // 首次执行时，为所有空膛且未在换弹的武器开始换弹。
            boolean prime = !primed && gun.ammo.get() == 0 && !gun.reloading();
            if (refill || prime) {
                tank.modifyGunData(name, data -> {
                    if (refill) data.virtualAmmo.set(reserve);
                    if (prime) data.reloadAmmo(tank, false);
                });
            }
        }
        // Priming happens only on the first complete pass; the flag is saved, so reloads are not
        // primed again after load.
        primed = true;
    }

    void save(CompoundTag tag) {
        tag.putBoolean("SupplyPrimed", primed);
    }

    void load(CompoundTag tag) {
        primed = tag.getBoolean("SupplyPrimed");
        // Reset so the first tick after a load always runs.
        lastTick = Long.MIN_VALUE;
    }
}
