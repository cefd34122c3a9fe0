// Stand-in for Minecraft's LevelEntityGetter: lookups of a level's entities by id, UUID, box and type.
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();

    void get(AABB box, Consumer<T> output);

    <U extends T> void get(EntityTypeTest<T, U> test, AABB box, AbortableIterationConsumer<U> output);
}
