// Stand-in for NeoForge's LootModifier: base global loot modifier holding its loot conditions.
package net.neoforged.neoforge.common.loot;

import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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

    /** Starts a record codec with the shared "conditions" field. */
    protected static <T extends LootModifier> ConditionsField<T> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new ConditionsField<>();
    }

    /** Changes the loot only when every condition passes. */
    @Override
    public ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return generatedLoot;
        }
        return doApply(generatedLoot, context);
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
        /** Reads "conditions"; no loot condition type is registered here, so any listed one is unknown. */
        public Function<JsonObject, T> apply(RecordCodecBuilder.Instance<T> instance, Function<LootItemCondition[], T> constructor) {
            return json -> {
                JsonArray listed = json.getAsJsonArray("conditions");
                if (!listed.isEmpty()) throw new IllegalArgumentException("Unknown loot condition type: " + listed.get(0));
                return constructor.apply(new LootItemCondition[0]);
            };
        }
    }
}
