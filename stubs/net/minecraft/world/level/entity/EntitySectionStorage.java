// Stand-in for Minecraft's EntitySectionStorage: entity sections keyed by packed section position, keys kept sorted.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

public class EntitySectionStorage<T extends Entity> {
    private final Class<T> entityClass;
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();
    private final LongSortedSet sectionIds = new LongAVLTreeSet();

    public EntitySectionStorage(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public EntitySection<T> getSection(long sectionKey) {
        return sections.get(sectionKey);
    }

    /** Re-files every entity by the section its block position lies in. */
    public void rebuild(Iterable<T> entities) {
        // Minecraft's storage is updated as entities move, but here it changes only when rebuild
        // is called, which discards every section first.
        sections.clear();
        sectionIds.clear();
        for (T entity : entities) {
            long key = SectionPos.asLong(entity.blockPosition().getX() >> 4, entity.blockPosition().getY() >> 4,
                    entity.blockPosition().getZ() >> 4);
            EntitySection<T> section = sections.get(key);
            if (section == null) {
                section = new EntitySection<>(entityClass);
                sections.put(key, section);
                sectionIds.add(key);
            }
            section.add(entity);
        }
    }
}
