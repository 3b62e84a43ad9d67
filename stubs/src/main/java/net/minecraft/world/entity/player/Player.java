// Stands in for the host's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Player.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();
    public AbstractContainerMenu containerMenu;
    public net.minecraft.world.inventory.InventoryMenu inventoryMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        // With no other screen open, the player's menu is its own inventory.
        inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(getInventory(), !level.isClientSide, this);
        containerMenu = inventoryMenu;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Leaves out Minecraft's attack speed and luck attributes.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    // Each tick the carried items get their own tick too.
    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    private int menuCounter;

    // Opens the provider's menu: it becomes the player's open container menu (printed, no screen is drawn).
    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) {
        // Minecraft's Player returns empty here, and only its server player opens a menu and tells
        // the client; this stub sets containerMenu itself and prints a line.
        if (provider == null || level().isClientSide()) return java.util.OptionalInt.empty();
        menuCounter = menuCounter % 100 + 1;
        containerMenu = provider.createMenu(menuCounter, inventory, this);
        System.out.println("[screen] " + gameProfile.getName() + " opened the menu " + provider.getDisplayName().getString()
                + (containerMenu == null ? "" : " (" + containerMenu.getClass().getSimpleName() + ")"));
        return java.util.OptionalInt.of(menuCounter);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
        // Minecraft's Player keeps no counts in this method, while this stub sums them in a
        // private map.
        stats.merge(stat, amount, Integer::sum);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    // A plain hit with the held hand's damage.
    public void attack(Entity target) {
        if (!target.isAlive() || target.is(this)) return;
        // A bare hit: Minecraft also weighs attack cooldown, critical hits, sweeps, knockback and
        // enchantments.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        target.hurt(damageSources().playerAttack(this), damage);
    }

    // Throws the stack out in front of the player.
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        // The throw is the look vector times 0.3, without Minecraft's small upward push and random
        // spread.
        if (!randomly) item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            case ANIMAL_ARMOR -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            case BODY -> { }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // Always right, where Minecraft reads the player's chosen main hand from synced data.
        return HumanoidArm.RIGHT;
    }
}
