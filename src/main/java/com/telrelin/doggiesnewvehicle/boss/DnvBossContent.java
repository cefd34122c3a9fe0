/*
 * Registers the boss content: two entity types and a deployer item. It also wires in the boss
 * sounds, the Silent Heaven and Noise content, the boss-type list for mob retaliation and the
 * creative-tab entries, and supplies attributes for the hover cube boss. register must be called
 * with the mod event bus during mod setup so the deferred registers attach before registry events
 * fire; the holders resolve only after that. Items use the doggiesnewvehicle namespace, while
 * entity types, their built ids and the retaliation boss ids use doggievehicle.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.compat.DnvMobRetaliationPolicy;
import com.telrelin.doggiesnewvehicle.entity.DnvHoverCubeBossEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;
import com.telrelin.doggiesnewvehicle.init.ModCreativeTabs;
import com.telrelin.doggiesnewvehicle.item.DnvMothershipDeployerItem;
import com.telrelin.noise.NoiseContent;
import com.telrelin.silentheaven.SilentHeavenContent;
import com.telrelin.silentheaven.init.ModItems;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DnvBossContent {
	private static final DeferredRegister<Item> ITEMS=DeferredRegister.create(BuiltInRegistries.ITEM,"doggiesnewvehicle");
	private static final DeferredRegister<EntityType<?>> ENTITY_TYPES=DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE,"doggievehicle");
	/**
	 * Updates every tick, is tracked from 192 away and has a 3×3 box; the id string passed to
	 * build matches the registered name.
	 */
	public static final DeferredHolder<EntityType<?>,EntityType<DnvHoverCubeBossEntity>> HOVER_CUBE_BOSS=ENTITY_TYPES.register("hover_cube_boss",()->EntityType.Builder.of(DnvHoverCubeBossEntity::new,MobCategory.MISC).clientTrackingRange(192).updateInterval(1).sized(3,3).build("doggievehicle:hover_cube_boss"));
	/**
	 * Sends updates every 2 ticks, is immune to fire and has a box 12.022 wide by 6.706 tall.
	 */
	public static final DeferredHolder<EntityType<?>,EntityType<DnvMothershipEntity>> MOTHERSHIP=ENTITY_TYPES.register("ses_executor_of_truth",()->EntityType.Builder.of(DnvMothershipEntity::new,MobCategory.MISC).clientTrackingRange(192).updateInterval(2).fireImmune().sized(12.022f,6.706f).build("doggievehicle:ses_executor_of_truth"));
	/**
	 * The deployer item stacks to one.
	 */
	public static final DeferredHolder<Item,Item> MOTHERSHIP_DEPLOYER=ITEMS.register("ses_executor_of_truth_deployer",()->new DnvMothershipDeployerItem(new Item.Properties().stacksTo(1)));
	private DnvBossContent(){}
	public static void register(IEventBus modBus){
		// The three ids are the types the retaliation policy treats as bosses; each must match a
		// registered name in the doggievehicle namespace, such as ses_executor_of_truth above.
		ENTITY_TYPES.register(modBus); ITEMS.register(modBus); MothershipSounds.SOUNDS.register(modBus); SilentHeavenContent.register(modBus); NoiseContent.register(modBus); DnvMobRetaliationPolicy.installBossTypes(Set.of(ResourceLocation.fromNamespaceAndPath("doggievehicle","silent_heaven"),ResourceLocation.fromNamespaceAndPath("doggievehicle","noise"),ResourceLocation.fromNamespaceAndPath("doggievehicle","ses_executor_of_truth")));
		// The callback gets each tab category: DEPLOYERS receives the deployers for all three
		// bosses, TOOLS the two behaviour controllers, and other categories get nothing from it.
		// Items are fetched with get() inside the callback, so it must not run before registration
		// completes.
		ModCreativeTabs.installBossItems((category,output)->{ if(category==ModCreativeTabs.Category.DEPLOYERS){output.accept(MOTHERSHIP_DEPLOYER.get()); output.accept(ModItems.SILENT_HEAVEN_DEPLOYER.get()); output.accept(com.telrelin.noise.init.ModItems.NOISE_DEPLOYER.get());} else if(category==ModCreativeTabs.Category.TOOLS){output.accept(ModItems.SILENT_HEAVEN_BEHAVIOR_CONTROLLER.get()); output.accept(com.telrelin.noise.init.ModItems.NOISE_BEHAVIOR_CONTROLLER.get());} });
	}
	/**
	 * Mod-bus handler that gives the hover cube boss 400 max health and zero movement speed;
	 * living entity types need their attributes supplied through this event, and only this type
	 * gets them here.
	 */
	@EventBusSubscriber(modid="doggiesnewvehicle",bus=EventBusSubscriber.Bus.MOD) public static final class ModEvents{private ModEvents(){} @SubscribeEvent public static void createAttributes(EntityAttributeCreationEvent event){event.put(HOVER_CUBE_BOSS.get(),Mob.createMobAttributes().add(Attributes.MAX_HEALTH,400).add(Attributes.MOVEMENT_SPEED,0).build());}}
}
