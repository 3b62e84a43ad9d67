package dev.obriro.colony;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a unit is doing with its hands: the working pose and the item it shows, driven by synced entity data and
 * display-only, and which blocks its claws may break.
 */
public final class UnitTools {
    private UnitTools() {}

    /**
     * The claws of a unit, by its core's phase (see {@link ClawTier}); {@link ClawTier#ONE} without a core.
     */
    public static ClawTier claws(Mob unit) {
        // On the client, for entities that are not CoreLinked, or when no core is found, the claws
        // are ClawTier.ONE.
        if (unit.level() instanceof ServerLevel level && unit instanceof CoreLinked linked) {
            return linked.obriRo$getCore(level)
                    .map(core -> ClawTier.of(core.phase()))
                    .orElse(ClawTier.ONE);
        }
        return ClawTier.ONE;
    }

    /**
     * Whether the unit can break {@code state}; decided by its claw tier (see {@link ClawTier#breaks}).
     */
    public static boolean breaks(Mob unit, BlockState state) {
        return claws(unit).breaks(state);
    }

    /** The tool the unit works this block with (empty when it has none for it). */
    public static ItemStack forBlock(Mob unit, BlockState state) {
        // The hands first, then what the unit carries; the stack itself is returned, so wear()
        // wears the very tool. A tool that gets the drops beats a faster one that does not.
        ItemStack best = ItemStack.EMPTY;
        float bestSpeed = 1.0F;
        boolean bestRight = false;
        java.util.List<ItemStack> candidates = new java.util.ArrayList<>();
        candidates.add(unit.getMainHandItem());
        candidates.add(unit.getOffhandItem());
        if (unit instanceof CoreLaborer laborer) {
            for (int slot = 0; slot < laborer.inventory().getContainerSize(); slot++) {
                candidates.add(laborer.inventory().getItem(slot));
            }
        }
        for (ItemStack stack : candidates) {
            if (stack.isEmpty() || !stack.isDamageableItem()) continue;
            float speed = stack.getDestroySpeed(state);
            boolean right = state.requiresCorrectToolForDrops() && stack.isCorrectToolForDrops(state);
            if (speed <= 1.0F && !right) continue;
            if ((right && !bestRight) || (right == bestRight && speed > bestSpeed)) {
                best = stack;
                bestSpeed = speed;
                bestRight = right;
            }
        }
        return best;
    }

    /** Takes the unit's tool for this block from its pack into the main hand; what the hand held goes to the pack. */
    public static void hold(Mob unit, BlockState state) {
        ItemStack tool = forBlock(unit, state);
        if (!tool.isEmpty() && unit instanceof CoreLaborer laborer) {
            for (int slot = 0; slot < laborer.inventory().getContainerSize(); slot++) {
                if (laborer.inventory().getItem(slot) == tool) {
                    laborer.inventory().setItem(slot, unit.getMainHandItem());
                    unit.setItemSlot(EquipmentSlot.MAINHAND, tool);
                }
            }
        }
    }

    /** Wears the tool down by one use. */
    public static void wear(Mob unit, ItemStack tool) {
        if (tool.isEmpty() || !tool.isDamageableItem() || unit.level().isClientSide) return;
        EquipmentSlot slot = tool == unit.getOffhandItem() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
        tool.hurtAndBreak(1, unit, slot);
    }

    /**
     * Server-side show times, keyed weakly so removed units drop out.
     */
    private static final java.util.Map<Mob, Long> SHOWN_AT = new java.util.WeakHashMap<>();
    /**
     * How long a show survives without refreshing; {@link #tick} hides it after that.
     */
    private static final long SHOWN_TICKS = 5;

    /**
     * Shows the working pose with nothing in hand, refreshing the timer and clearing any carried item.
     */
    public static void show(Mob unit) {
        shown(unit, ItemStack.EMPTY);
    }

    /**
     * Shows the working pose with {@code carried} in hand; display only, no items move.
     */
    public static void carry(Mob unit, ItemStack carried) {
        shown(unit, carried);
    }

    private static void shown(Mob unit, ItemStack carried) {
        // Everything is done on the server only; the client learns the pose and item through the
        // synced entity data.
        if (unit instanceof Shows shows && !unit.level().isClientSide) {
            // Each call restarts the expiry timer, so a show lasts as long as it is refreshed.
            SHOWN_AT.put(unit, unit.level().getGameTime());
            net.minecraft.network.syncher.SynchedEntityData data = unit.getEntityData();
            if (!data.get(shows.obriRo$workingData())) {
                data.set(shows.obriRo$workingData(), true);
            }
            // Written only when item or components differ. The copy keeps later changes to the
            // caller's stack out of the synced value.
            if (!ItemStack.isSameItemSameComponents(data.get(shows.obriRo$carriedData()), carried)) {
                data.set(shows.obriRo$carriedData(), carried.copy());
            }
            // Only changed values are written, so repeated calls leave the synced data untouched.
        }
    }

    /**
     * Drops the working pose and the shown item right away, rather than waiting out {@link #SHOWN_TICKS}.
     */
    public static void hide(Mob unit) {
        if (unit instanceof Shows shows && !unit.level().isClientSide) {
            SHOWN_AT.remove(unit);
            net.minecraft.network.syncher.SynchedEntityData data = unit.getEntityData();
            if (data.get(shows.obriRo$workingData())) {
                data.set(shows.obriRo$workingData(), false);
            }
            if (!data.get(shows.obriRo$carriedData()).isEmpty()) {
                data.set(shows.obriRo$carriedData(), ItemStack.EMPTY);
            }
        }
    }

    /**
     * Ends an expired show and keeps the block-breaking machine running.
     */
    public static void tick(Mob unit) {
        Long at = SHOWN_AT.get(unit);
        // Expires once more than SHOWN_TICKS have passed. A show last refreshed at tick 100 is
        // first hidden at tick 106.
        if (at != null && unit.level().getGameTime() - at > SHOWN_TICKS) {
            hide(unit);
        }
        // Block breaking is ticked whether or not a show is active.
        UnitBlockBreaking.tick(unit);
    }

    /**
     * Whether the unit currently shows its working pose.
     */
    public static boolean working(Mob unit) {
        return unit instanceof Shows shows && unit.getEntityData().get(shows.obriRo$workingData());
    }

    /**
     * The item the unit shows in hand while working.
     */
    public static ItemStack carried(Mob unit) {
        return unit instanceof Shows shows ? unit.getEntityData().get(shows.obriRo$carriedData()) : ItemStack.EMPTY;
    }

    /**
     * The hands to render on the client: a working unit shows its carried item in the main hand and nothing in the
     * off hand; otherwise the held item.
     */
    public static ItemStack shownInHand(Mob unit, EquipmentSlot slot, ItemStack held) {
        // Only hand slots on the client are swapped. Server and armour lookups always get the real
        // held item.
        if (slot.getType() != EquipmentSlot.Type.HAND || unit.level() == null || !unit.level().isClientSide) {
            return held;
        }
        if (unit instanceof Shows shows && unit.getEntityData().get(shows.obriRo$workingData())) {
            // While working, the off hand renders empty and the main hand shows the carried item,
            // even an empty one.
            return slot == EquipmentSlot.MAINHAND ? unit.getEntityData().get(shows.obriRo$carriedData()) : ItemStack.EMPTY;
        }
        return held;
    }

    /**
     * Clears any item in the main or off hand that {@code keep} rejects.
     */
    public static void emptyHandsOnLoad(Mob unit, java.util.function.Predicate<ItemStack> keep) {
        // Only the two hand slots are checked; armour slots are left alone.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack held = unit.getItemBySlot(slot);
            if (!held.isEmpty() && !keep.test(held)) {
                unit.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * A unit that can show a working pose and a carried item through synced entity data.
     */
    public interface Shows {
        net.minecraft.network.syncher.EntityDataAccessor<ItemStack> obriRo$carriedData();

        net.minecraft.network.syncher.EntityDataAccessor<Boolean> obriRo$workingData();
    }
}
