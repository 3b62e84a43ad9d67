package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.OfferingTendrilEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Units holding food offerings up to the core, on the server and as the client sees them. */
public final class ColonyOffering {
    private ColonyOffering() {}

    /** Server: the tendril reaching for each unit's offering; weak keys, so gone units drop out. */
    private static final Map<Mob, OfferingTendrilEntity> HOLDS = new WeakHashMap<>();
    /** Client: the game time each unit (by network id) was last seen holding an offering up. */
    private static final Map<Integer, Long> SEEN = new ConcurrentHashMap<>();
    /** How long after the last sighting the client still draws the hold. */
    private static final long SEEN_TICKS = 2L;

    /**
     * Server: the unit holds this food up to the Core, and a tendril reaches out from the Core to
     * take it. A unit already holding one adds the food to it while the tendril still reaches.
     * False when the food is left with the unit.
     */
    public static boolean offer(ServerLevel level, CoreBlockEntity core, Mob unit, ItemStack food) {
        if (food.isEmpty()) return false;
        OfferingTendrilEntity tendril = HOLDS.get(unit);
        if (tendril != null && tendril.isAlive()) return tendril.add(food);
        tendril = OfferingTendrilEntity.reachFor(level, core, Vec3.atCenterOf(core.getBlockPos()).add(0, 0.5, 0),
                unit, food);
        if (!level.addFreshEntity(tendril)) return false;
        HOLDS.put(unit, tendril);
        unit.getNavigation().stop();
        return true;
    }

    /** Server: whether the unit should stand still holding its offering up (until the tendril takes it). */
    public static boolean holdUp(Mob unit) {
        OfferingTendrilEntity tendril = live(unit);
        if (tendril == null || tendril.taken()) return false;
        unit.getNavigation().stop();
        unit.getLookControl().setLookAt(tendril.getX(), tendril.getY(), tendril.getZ());
        return true;
    }

    /** Server: whether the unit holds an offering (its tendril is still out). */
    public static boolean holding(Mob unit) {
        return live(unit) != null;
    }

    private static @Nullable OfferingTendrilEntity live(Mob unit) {
        OfferingTendrilEntity tendril = HOLDS.get(unit);
        if (tendril != null && (!tendril.isAlive() || !unit.isAlive())) {
            HOLDS.remove(unit);
            return null;
        }
        return tendril;
    }

    /** Client: whether the worker is seen holding an offering up. */
    public static boolean holdingUp(CoreWorkerEntity worker) {
        Long seen = SEEN.get(worker.getId());
        return seen != null && worker.level().getGameTime() - seen <= SEEN_TICKS;
    }

    /** Client: the unit with this network id was seen holding an offering at this game time. */
    public static void seenHolding(int entityId, long gameTime) {
        if (entityId < 0) return;
        SEEN.put(entityId, gameTime);
        // Old sightings go, so the map stays small.
        SEEN.values().removeIf(time -> gameTime - time > 200L);
    }

    /** Where the unit's hands are, to the frame: held up in front of it at three quarters of its height. */
    public static Vec3 hands(Entity unit, float partialTick) {
        double x = Mth.lerp(partialTick, unit.xOld, unit.getX());
        double y = Mth.lerp(partialTick, unit.yOld, unit.getY());
        double z = Mth.lerp(partialTick, unit.zOld, unit.getZ());
        float yaw = unit instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : unit.getYRot();
        float rad = yaw * Mth.DEG_TO_RAD;
        return new Vec3(x - Mth.sin(rad) * HANDS_OUT, y + unit.getBbHeight() * HANDS_UP, z + Mth.cos(rad) * HANDS_OUT);
    }

    private static final double HANDS_OUT = 0.4, HANDS_UP = 0.75;
}
