// Stands in for the host's Mob.
package net.minecraft.world.entity;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private final float[] dropChances = {0.085F, 0.085F, 0.085F, 0.085F, 0.085F, 0.085F, 0.085F};
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    // controls

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // target and state

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isLeashed() {
        // Always reports no leash, unlike the game's Mob, which checks for a leash holder.
        return false;
    }

    public void setBaby(boolean baby) {
    }

    /** Called once by whatever spawns the mob (a command, a spawn egg, ...), before it is added. */
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                        net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData data) {
        // Returns the data untouched; the game's Mob also adds a random follow-range bonus and may
        // make the mob left-handed here.
        return data;
    }

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    // In reach when the attack box, widened by a little less than a block, touches the target.
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = Math.sqrt(2.04) - 0.6;
        return getBoundingBox().inflate(reach, 0.0, reach).intersects(target.getBoundingBox());
    }

    /**
     * Records nothing, unlike the game, which stores the last hurt mob with the tick of the hit.
     */
    public void setLastHurtMob(Entity target) {
    }

    // equipment

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Arrays.asList(armorItems);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()];
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()];
            // The body armor slot always reads empty and setItemSlot drops writes to it, while the
            // game's Mob keeps a body armor item.
            case ANIMAL_ARMOR -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()] = stack;
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()] = stack;
            case ANIMAL_ARMOR -> { }
        }
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances[slot.ordinal()] = chance;
    }

    @Override
    public HumanoidArm getMainArm() {
        // Always right-handed, where the game reads the mob's left-handed flag.
        return HumanoidArm.RIGHT;
    }

    // Picks up part of an item entity: the count taken leaves the ground stack.
    public void take(Entity entity, int amount) {
        // Shrinks or removes the ground stack here; the game's take only sends the pickup
        // animation and leaves that to the caller.
        if (entity instanceof ItemEntity item && !entity.isRemoved()) {
            ItemStack left = item.getItem().copy();
            left.shrink(amount);
            if (left.isEmpty()) item.discard();
            else item.setItem(left);
        }
    }

    // ticking

    @Override
    public void aiStep() {
        if (!noAi && !level().isClientSide) serverAiStep();
        super.aiStep();
    }

    protected void serverAiStep() {
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    // saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves only these two flags; the game's Mob also saves equipment, drop chances, loot
        // pickup and leash data.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
