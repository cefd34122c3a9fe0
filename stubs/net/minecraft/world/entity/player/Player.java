// Stand-in for Minecraft's Player: profile, inventory, abilities, open menu, permission level and received messages.
package net.minecraft.world.entity.player;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private int permissionLevel;
    /** Every message shown to or sent to this player, in order, so tests can read them. */
    public final List<Component> receivedMessages = new ArrayList<>();
    /** The open menu's title and the bytes sent with it to the client. */
    public Component menuTitle;
    public RegistryFriendlyByteBuf menuData;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
        refreshDimensions();
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Always the standing size in this stub; Minecraft's Player sizes itself by pose, smaller
        // when crouching, swimming or sleeping.
        return STANDING_DIMENSIONS;
    }

    // ---- inventory and hands ----

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    // ---- abilities and permissions ----

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        // Reads instabuild here; Minecraft's asks the player's game mode.
        return abilities.instabuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Ignores the position, face and stack here; when mayBuild is false, Minecraft's still
        // allows stacks marked as placeable on the clicked block.
        return abilities.mayBuild;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    // Teams here always allow friendly fire (the vanilla default), so any player may be harmed.
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only GENERIC_KILL gets through here; Minecraft's lets the whole bypasses-invulnerability
        // damage tag through and also checks the drowning, fall, fire and freeze damage game
        // rules.
        return super.isInvulnerableTo(source) || abilities.invulnerable
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    // ---- messages and sounds ----

    public void displayClientMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- menus ----

    /** Creates the provider's menu with a fresh container id and makes it the open menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        menuData = new RegistryFriendlyByteBuf();
        return OptionalInt.of(containerCounter);
    }

    /** As openMenu(provider); the extra data is written into the bytes the client builds its menu copy from. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt id = openMenu(provider);
        if (id.isPresent()) {
            extraData.accept(menuData);
        }
        return id;
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        // Leaves no menu open in this stub; in Minecraft containerMenu falls back to the player's
        // own inventory menu and is never null.
        containerMenu = null;
        if (menu != null) {
            menu.removed(this);
        }
    }

    public double entityInteractionRange() {
        // Fixed in this stub; Minecraft's reads the player's entity interaction range attribute,
        // which defaults to 3.
        return 3.0D;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // Players are moved by their client, so the server applies no travel physics to them.
    @Override
    public void aiStep() {
    }
}
