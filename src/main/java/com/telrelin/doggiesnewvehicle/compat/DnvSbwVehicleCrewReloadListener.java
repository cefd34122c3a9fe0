/*
 * Feeds the game's JSON resource reload into the vehicle crew catalog. On each reload it turns
 * every JSON file under dnv/vehicle_crew_adapters into a document keyed by its resource location
 * string, replaces the catalog, runs the change callback and logs the outcome.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class DnvSbwVehicleCrewReloadListener extends SimpleJsonResourceReloadListener {
    public static final String DIRECTORY = "dnv/vehicle_crew_adapters";
    /**
     * HTML escaping is off, so characters such as < and > are kept as written.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    private final DnvSbwVehicleCrewCatalog catalog;
    private final Runnable catalogChanged;

    public DnvSbwVehicleCrewReloadListener(DnvSbwVehicleCrewCatalog catalog, Runnable catalogChanged) {
        super(GSON, DIRECTORY);
        this.catalog = catalog;
        this.catalogChanged = catalogChanged;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<String, JsonElement> documents = new LinkedHashMap<>();
        // Sorting by resource location fixes the map order; the catalog sorts again by the string
        // key.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                documents.put(entry.getKey().toString(), entry.getValue()));
        // Passes the revision read just before, so the stale check passes unless the catalog
        // changes in between.
        DnvSbwVehicleCrewCatalog.ReloadResult result = catalog.replace(documents, catalog.snapshot().revision());
        // Runs even on rejection, because a rejected reload still installs an empty snapshot at a
        // new revision.
        catalogChanged.run();
        if (result.accepted()) {
            LOGGER.info("Loaded {} DNV SBW vehicle crew adapters at catalog revision {}", result.snapshot().entries().size(), result.snapshot().revision());
        } else {
            for (DnvSbwVehicleCrewCatalog.Issue issue : result.issues()) {
                LOGGER.error("Rejected DNV SBW vehicle crew adapter {} field {}: {}", issue.source(), issue.field(), issue.code());
            }
            // Listing every issue first and then the fail-closed state shows why no adapters are
            // active.
            LOGGER.error("DNV vehicle crew catalog revision {} is fail-closed with zero active adapters", result.snapshot().revision());
        }
    }
}
