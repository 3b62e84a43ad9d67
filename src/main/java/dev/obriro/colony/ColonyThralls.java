package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.InfectedCarcassEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Thralls: mobs that died of The Core Must Grow and now hold the ground for the colony. Players
 * carry the same mark while the madness lasts.
 */
public final class ColonyThralls {
    /** The mark: when the thrall becomes a tree, and the colony it belongs to. */
    public record Thrall(long turnsAt, Optional<BlockPos> core, Optional<UUID> coreId) {
        /** These field names are what gets saved. */
        static final Codec<Thrall> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("turns_at").forGetter(Thrall::turnsAt),
                BlockPos.CODEC.optionalFieldOf("core").forGetter(Thrall::core),
                UUIDUtil.CODEC.optionalFieldOf("core_id").forGetter(Thrall::coreId)
        ).apply(i, Thrall::new));
    }

    /** getData would create and store this empty default, so readers check hasData first. */
    public static final AttachmentType<Thrall> THRALL = AttachmentType
            .builder(() -> new Thrall(0L, Optional.empty(), Optional.empty()))
            .serialize(Thrall.CODEC)
            .build();

    /** Colour of the madness screen tint (RGB). */
    public static final int TINT = 0x2B0F33;

    /** How long a thrall lives before it becomes a tree: five minutes. */
    static final long THRALL_TICKS = 5 * 60 * 20L;
    /** How far a thrall sees its prey. */
    static final double SIGHT = 16.0;
    /** A thrall with nothing to fight runs until it is this far from its Core. */
    static final double RUN_FROM = 48.0;

    private ColonyThralls() {}

    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                h -> h.register(ObriRoMod.id("thrall"), THRALL));
    }

    /** The mark, or null when the body carries none. */
    public static @Nullable Thrall of(LivingEntity body) {
        return body.hasData(THRALL) ? body.getData(THRALL) : null;
    }

    /** Whether the entity is a thrall. */
    public static boolean is(Entity entity) {
        return entity instanceof LivingEntity body && body.hasData(THRALL);
    }

    /** Whether the body is a colony pet: a creature that is not the colony's own, yet smells like it. */
    public static boolean pet(LivingEntity body) {
        return !(body instanceof Player) && !(body instanceof CoreLinked) && !is(body) && PleasantSmell.colonyOwn(body);
    }

    /** Whether this kind of mob can become a thrall: a walking creature that is none of the colony's units. */
    public static boolean mayBecome(Mob mob) {
        return mob instanceof PathfinderMob && !(mob instanceof CoreLinked) && !mob.isRemoved();
    }

    /** Live thralls of that colony; with no position and no id, the thralls of no colony. */
    public static int aliveOf(ServerLevel level, @Nullable BlockPos core, @Nullable UUID coreId) {
        int alive = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity body && !(body instanceof Player) && body.isAlive()
                    && ofColony(of(body), core, coreId)) {
                alive++;
            }
        }
        return alive;
    }

    /** Whether the mark belongs to that colony: the same id, or the same Core position when no id is known. */
    private static boolean ofColony(@Nullable Thrall mark, @Nullable BlockPos core, @Nullable UUID coreId) {
        if (mark == null) {
            return false;
        }
        if (coreId != null || mark.coreId().isPresent()) {
            return mark.coreId().equals(Optional.ofNullable(coreId));
        }
        return mark.core().equals(Optional.ofNullable(core));
    }

    /** The cap on live thralls of one colony. */
    public static int maxAlive() {
        return ColonyDifficulty.thrallsAlive(ColonyConfig.get(ColonyConfig.THRALL_MAX_ALIVE));
    }

    /** The cap on carcass trees made of one colony's thralls. */
    public static int carcassMax() {
        return ColonyConfig.get(ColonyConfig.THRALL_CARCASS_MAX);
    }

    /** Whether a tree may still be made for that colony: its trees are under thrall_carcass_max. */
    public static boolean treeRoom(ServerLevel level, @Nullable BlockPos core, @Nullable UUID coreId) {
        int max = carcassMax();
        if (max <= 0) {
            return false;
        }
        int trees = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof InfectedCarcassEntity carcass && entity.isAlive()
                    && Objects.equals(carcass.coreId(), coreId)) {
                trees++;
            }
        }
        return trees < max;
    }

    /** Turns the dying mob into a tree now; false when that cannot be done. */
    public static boolean treeAtOnce(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId,
                                     String reason) {
        if (!treeRoom(level, core, coreId)) {
            return false;
        }
        CoreBlockEntity colony = CoreMustGrow.coreOf(level, core, coreId);
        BlockPos tree = colony != null ? colony.carcasses().form(colony, level, mob)
                : ColonyCarcasses.layAlone(level, mob);
        if (tree == null) {
            return false; // no room for a tree there
        }
        ObriRoMod.LOGGER.info("A {} at {} {}: it became a carcass tree at {}", mob.getType().toShortString(),
                mob.blockPosition().toShortString(), reason, tree.toShortString());
        mob.discard();
        return true;
    }

    /** Turns the dying mob into a thrall of that colony instead of letting it die. */
    public static void make(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId) {
        mob.setHealth(mob.getMaxHealth());
        mob.removeEffect(CoreMustGrow.effect());
        mob.clearFire();
        mob.setTarget(null);
        mob.setData(THRALL, new Thrall(level.getGameTime() + THRALL_TICKS, Optional.ofNullable(core),
                Optional.ofNullable(coreId)));
        joined(mob);
        ObriRoMod.LOGGER.info("A {} at {} would have died with The Core Must Grow: it is a thrall of {} ({} s to a tree)",
                mob.getType().toShortString(), mob.blockPosition().toShortString(),
                core == null ? "no colony" : "the colony at " + core.toShortString(), THRALL_TICKS / 20);
    }

    /**
     * Gives a thrall its goal; make() does it for a new thrall, and a thrall loaded from a save
     * gets it again when it joins the level.
     */
    public static void joined(Entity entity) {
        if (entity instanceof Mob mob && is(mob) && !mob.level().isClientSide()
                && mob.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof ThrallGoal)) {
            mob.goalSelector.addGoal(1, new ThrallGoal(mob));
        }
    }

    /** What the thrall is attacking, or null. */
    public static @Nullable LivingEntity preyOf(Mob thrall) {
        LivingEntity target = thrall.getTarget();
        return is(thrall) && target != null && target.isAlive() && preyFor(thrall, target) ? target : null;
    }

    /** How far a thrall sees its prey, in blocks. */
    public static double sight() {
        return SIGHT;
    }

    /** Prey: a living creature that is neither a player (ColonyPlayerSeek hunts those) nor the colony's. */
    private static boolean preyFor(Mob thrall, LivingEntity other) {
        return other != thrall && other.isAlive() && !(other instanceof Player) && !(other instanceof CoreLinked)
                && !is(other) && !PleasantSmell.colonyOwn(other)
                && other.distanceToSqr(thrall) <= SIGHT * SIGHT;
    }

    /** A thrall's life: fight the prey in sight, run from its Core, and become a tree at its time. */
    static final class ThrallGoal extends Goal {
        private final Mob thrall;
        private int cooldown;

        ThrallGoal(Mob thrall) {
            this.thrall = thrall;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return is(thrall) && thrall.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(thrall.level() instanceof ServerLevel level)) {
                return;
            }
            Thrall mark = of(thrall);
            if (mark == null) {
                return;
            }
            if (level.getGameTime() >= mark.turnsAt()) {
                BlockPos core = mark.core().orElse(null);
                UUID coreId = mark.coreId().orElse(null);
                if (!treeAtOnce(level, thrall, core, coreId, "was a thrall whose time was up")) {
                    thrall.kill(); // no room for its tree: it simply dies
                }
                return;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            LivingEntity prey = preyOf(thrall);
            if (prey == null && thrall.tickCount % 10 == 0) {
                prey = level.getEntitiesOfClass(LivingEntity.class, thrall.getBoundingBox().inflate(SIGHT),
                                other -> preyFor(thrall, other) && thrall.hasLineOfSight(other)).stream()
                        .min(Comparator.comparingDouble(thrall::distanceToSqr)).orElse(null);
                thrall.setTarget(prey);
            }
            if (prey != null) {
                thrall.getLookControl().setLookAt(prey, 30.0F, 30.0F);
                double reach = thrall.getBbWidth() * 2.0 + prey.getBbWidth();
                if (thrall.distanceToSqr(prey) <= reach * reach) {
                    if (cooldown == 0 && thrall.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)) {
                        thrall.swing(InteractionHand.MAIN_HAND);
                        thrall.doHurtTarget(prey);
                        cooldown = 20;
                    }
                } else if (thrall.tickCount % 10 == 0) {
                    thrall.getNavigation().moveTo(prey, 1.2);
                }
                return;
            }
            // Nothing to fight: it runs from its Core until it is far enough away.
            BlockPos core = mark.core().orElse(null);
            if (core != null && thrall.getNavigation().isDone()
                    && thrall.distanceToSqr(Vec3.atCenterOf(core)) < RUN_FROM * RUN_FROM) {
                Vec3 away = thrall.position().subtract(Vec3.atCenterOf(core)).multiply(1.0, 0.0, 1.0);
                if (away.lengthSqr() < 1.0E-4) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                Vec3 to = thrall.position().add(away.normalize().scale(16.0));
                thrall.getNavigation().moveTo(to.x, thrall.getY(), to.z, 1.1);
            }
        }
    }
}
