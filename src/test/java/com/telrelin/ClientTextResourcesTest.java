/*
 * Checks the mods' client text against their asset files. The first test reads every registered
 * sound, item, block and entity type in the listed namespaces and requires an entry for each in
 * that namespace's sounds.json or lang/en_us.json. The second opens the carrier cube panel and
 * checks that its hint appears translated, not as a raw key.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.Host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.junit.jupiter.api.Test;

/** Every sound the mods register has a sounds.json entry, every item, block and entity an English name, and the client shows them. */
class ClientTextResourcesTest {
    /**
     * Only ids in these namespaces are checked.
     */
    private static final List<String> MODS = List.of("doggiesnewvehicle", "doggievehicle", "dnvcarriercube",
            "libertad", "noise", "silent_heaven", "dnv_mothership");
    private final ReloadableResourceManager assets = new ReloadableResourceManager("assets");

    /**
     * Each call opens and parses the file again, and try-with-resources closes the reader.
     */
    private JsonObject json(String namespace, String path) throws Exception {
        try (var reader = new InputStreamReader(assets.open(ResourceLocation.fromNamespaceAndPath(namespace, path)),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void registeredSoundsAndNamesHaveTheirEntries() throws Exception {
        // The host is started before the registries are read, and its handle is not kept.
        Host.start(true);
        for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
            if (MODS.contains(id.getNamespace())) assertTrue(json(id.getNamespace(), "sounds.json").has(id.getPath()), id.toString());
        }
        List<String> names = new ArrayList<>();
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> MODS.contains(id.getNamespace()))
                .forEach(id -> names.add(BuiltInRegistries.ITEM.get(id).getDescriptionId()));
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> MODS.contains(id.getNamespace()))
                .forEach(id -> names.add(BuiltInRegistries.BLOCK.get(id).getDescriptionId()));
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> MODS.contains(id.getNamespace()))
                .forEach(id -> names.add(BuiltInRegistries.ENTITY_TYPE.get(id).getDescriptionId()));
        for (String key : names) {
            // The second dot-separated part of a description id names the lang file. For example,
            // "entity.doggievehicle.blizzard" is looked up in doggievehicle's en_us.json.
            assertTrue(json(key.split("\\.")[1], "lang/en_us.json").has(key), key);
        }
    }

    @Test
    void theClientShowsItsMessagesInEnglish() {
        Host host = Host.start(true);
        host.run("carriercube spawn");
        String shown = host.run("key key.dnvcarriercube.panel");
        // The English hint text must appear, and the raw translation key must not.
        assertTrue(shown.contains("> Panel hint: ") && !shown.contains("message.dnvcarriercube.panel_hint"), shown);
    }
}
