/*
 * Gives mothership effect code the jet effect render type under its own name.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;

import net.minecraft.client.renderer.RenderType;

/** Shares the jet FX render type. */
public final class MothershipFxRenderType {
    public static final RenderType TYPE = DnvJetRenderType.TYPE;
    private MothershipFxRenderType() {
    }
}
