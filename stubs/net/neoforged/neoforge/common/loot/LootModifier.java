// Stand-in for NeoForge's LootModifier: base global loot modifier holding its loot conditions.
package net.neoforged.neoforge.common.loot;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
    }

    /** Starts a record codec with the shared "conditions" field (codecs encode nothing here). */
    protected static <T extends LootModifier> ConditionsField<T> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new ConditionsField<>();
    }

    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return null;
    }

    /** The conditions field of a modifier codec, finished by apply with the modifier's constructor. */
    public static class ConditionsField<T extends LootModifier> {
        public Function<LootItemCondition[], T> apply(RecordCodecBuilder.Instance<T> instance, Function<LootItemCondition[], T> constructor) {
            return constructor;
        }
    }
}
