/*
 * Builds read-only views of colony units, thralls, sick mobs, Guardians, vines, Growths, the
 * Heart, Ascended Trees and the Core Tree itself, as chat lines, one-line summaries and particles
 * sent to a player. The describe methods gather state from the unit, its linked Core Tree and its
 * recorded mind, then format it through the shared helpers pos, ago and line, so every report uses
 * the same positions, durations and label colours. marks turns nearby units' navigation paths and
 * stuck state into points, and overlay maps those points to particles and adds a hotbar line for
 * whatever the crosshair lands on. Several small formatters, such as jobLabel, shortName and
 * cargo, are shared by the per-entity reports and the core-wide dump.
 */
package dev.obriro.debug;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPlayerSeek;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.mixin.MobGoalsAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Everything the player sees about the colony's minds, kept in one place so the
 * chat description, the floating particles, the colony-wide dump and the
 * one-line summary cannot drift apart.
 *
 * Creative only. Nothing here touches the simulation: it reads the units' minds,
 * colonies and paths. The particle trails follow the units' actual navigation
 * paths, and "no route" is not inferred from behaviour - it is read from the
 * units' own failure to reach the goal (see {@link UnitMind}).
 */
public final class ColonyLens {
    /** How far the lens reaches for paths and looked-at units. */
    public static final double RANGE = 40.0;

    /** Longest job list printed in one piece before the rest is counted. */
    private static final int MAX_JOBS = 10;

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private ColonyLens() {
    }

    /** True when this player may see into the colony. */
    public static boolean canUse(Player player) {
        // The lens is gated on creative mode alone; no permission level or other check is made
        // here.
        return player.isCreative();
    }

    /**
     * Short kind word for a unit, checked subclass by subclass; anything that matches none of them
     * falls back to the entity type's translated description, so vanilla mobs read as their usual
     * names.
     */
    public static String kind(Entity unit) {
        if (unit instanceof CoreWorkerEntity) return "Worker";
        if (unit instanceof CoreBruteEntity) return "Brute";
        if (unit instanceof CoreBargeEntity) return "Barge";
        if (unit instanceof CoreTurretEntity) return "Turret";
        // A Growth carries the label of the unit kind it is growing, so two Growths of different
        // kinds read differently.
        if (unit instanceof CoreGrowthEntity growth) return "Growth (" + growth.kind().label + ")";
        if (unit instanceof CoreHeartEntity) return "Heart";
        return unit.getType().getDescription().getString();
    }

    /** The formal name of a unit kind, as the chat uses it. */
    public static String name(Entity unit) {
        // Only four unit kinds and Growths get formal names here; a Heart and any other entity
        // take the shorter kind() wording.
        if (unit instanceof CoreWorkerEntity) return "Gardener";
        if (unit instanceof CoreBruteEntity) return "Brute Guard";
        if (unit instanceof CoreBargeEntity) return "Scout Guard";
        if (unit instanceof CoreTurretEntity) return "Seedpod Launcher";
        if (unit instanceof CoreGrowthEntity growth) return "Growth (" + growth.kind().displayName() + ")";
        return kind(unit);
    }

    /** "Gardener f3a2": the formal name plus four characters that tell two apart. */
    public static String shortName(Entity unit) {
        // The first four characters of the UUID, all hex digits, tell two units of the same kind
        // apart in chat; they are not unique, only short.
        return name(unit) + " " + unit.getUUID().toString().substring(0, 4);
    }

    /** "Gardener f3a2" for a job's assignee, from its kind and id. */
    public static String shortName(ColonyActor actor) {
        // Same naming as name(Entity), but built from a job's recorded assignee, so it works when
        // the unit itself is not loaded.
        return switch (actor.type()) {
            case WORKER -> "Gardener";
            case BRUTE -> "Brute Guard";
            case BARGE -> "Scout Guard";
            case TURRET -> "Seedpod Launcher";
            case CORE -> "Core Tree";
            default -> {
                String code = actor.type().name().toLowerCase(Locale.ROOT);
                // Any other actor type is its enum name lowercased with the first letter raised,
                // so a constant named FOO_BAR would read "Foo_bar"; underscores are kept.
                yield Character.toUpperCase(code.charAt(0)) + code.substring(1);
            }
        } + " " + actor.id().toString().substring(0, 4);
    }

    /** What a job is: its target and the numbers behind it, name-spaces stripped. */
    public static String jobLabel(ColonyJob job) {
        // Feed hauls get their own wording.
        if (CoreBlockEntity.isFeedHaul(job)) {
            // A feed haul skips the target and item wording below and shows only its completed and
            // target counts.
            return "feed the Core " + job.completedCount() + "/" + job.targetCount();
        }
        // The target id's path with underscores as spaces names the job; with no target, the
        // lowercased job type name stands in.
        String kind = job.targetId() != null
                ? job.targetId().getPath().replace('_', ' ')
                : job.type().name().toLowerCase(Locale.ROOT);
        // The item is appended only when the kind text does not already mention it: a target
        // "oak_log" with item "oak_log" gives "oak log 2/5", while a target "haul" with item
        // "oak_log" gives "haul oak_log 2/5". The appended item keeps its underscores.
        String item = job.itemId() != null && !kind.contains(job.itemId().getPath().replace('_', ' '))
                ? " " + job.itemId().getPath() : "";
        // The completed and target counts end every label, which is why rows that merge under one
        // label always share the same counts.
        return kind + item + " " + job.completedCount() + "/" + job.targetCount();
    }

    /** The standing stock order, as the jobs publish it. See {@link #ordersTogether}. */
    private static final ResourceLocation STOCK_REQUEST =
            ResourceLocation.fromNamespaceAndPath("core_colony", "stock_request");

    /**
     * For a row that stands for two or more stock requests, what those orders
     * add up to together; null for anything else.
     */
    @Nullable
    static String ordersTogether(ColonyJob job, int count) {
        // Because merged rows share a label, and the label ends with completed/target, scaling one
        // sample job is exact: three stock requests each at 2/5 give "6/15". One row, or any job
        // that is not a stock request, gets null and the caller prints a plain count.
        return count >= 2 && STOCK_REQUEST.equals(job.targetId())
                ? count * job.completedCount() + "/" + count * job.targetCount() : null;
    }

    /** What is in a unit's hands, condensed: "3 oak_log, 1 stick". */
    public static String cargo(Container inventory) {
        // Insertion order keeps item names in the order their first stack appears in the slots,
        // while merge adds stacks of the same item from different slots together.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                // Only the registry path is kept, so items from different namespaces with the same
                // path share one entry.
                counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(), stack.getCount(), Integer::sum);
            }
        }
        // An inventory with every slot empty reads "nothing" rather than an empty string.
        if (counts.isEmpty()) return "nothing";
        List<String> parts = new ArrayList<>();
        counts.forEach((item, count) -> parts.add(count + " " + item));
        // At most five item kinds are listed: seven kinds give the first five followed by " +2
        // more".
        return parts.size() <= 5 ? String.join(", ", parts)
                : String.join(", ", parts.subList(0, 5)) + " +" + (parts.size() - 5) + " more";
    }

    /**
     * Block position as "x y z"; a null position prints "-", which lets callers pass optional
     * positions straight in.
     */
    private static String pos(BlockPos pos) {
        return pos == null ? "-" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Game-time gap in ticks turned into text, 20 ticks to the second. Negative gaps clamp to 0 s.
     * Under 90 seconds prints seconds, so 1,500 ticks gives "75 s"; from 90 seconds on it prints
     * whole minutes, so 3,000 ticks gives "2 min".
     */
    private static String ago(long now, long then) {
        // Integer division truncates, so 39 ticks reads as 1 s.
        long seconds = Math.max(0, (now - then) / 20);
        return seconds < 90 ? seconds + " s" : (seconds / 60) + " min";
    }

    /**
     * One report row: a leading space indents it under the header, the label is always grey and
     * only the value takes the given colour.
     */
    private static MutableComponent line(String label, String text, ChatFormatting color) {
        return Component.literal(" " + label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(text).withStyle(color));
    }

    /** The unit's Core Tree, if it is linked to one. */
    public static Optional<CoreBlockEntity> core(ServerLevel level, Entity unit) {
        // Only entities implementing CoreLinked can name a Core Tree; every other entity gets an
        // empty Optional without any lookup.
        return unit instanceof CoreLinked linked ? linked.obriRo$getCore(level) : Optional.empty();
    }

    /** "Gardener f3a2: <current thought> [STUCK 12 s]". */
    public static String oneLine(Mob unit) {
        // Thralls and sick creatures are described by what they do, not by a colony mind.
        if (isThrall(unit)) {
            return thrallName(unit) + ": " + thrallDoing(unit);
        }
        if (isSick(unit)) {
            return sickName(unit) + ": " + sickDoing(unit);
        }
        // Times here are measured against the unit's own level clock, the same clock the mind's
        // timestamps are compared with.
        long now = unit.level().getGameTime();
        // peek is used, and its result null-checked, so a summary line for a unit with no recorded
        // mind still prints "(no thought recorded yet)".
        UnitMind mind = UnitMind.peek(unit);
        // A mind can exist with no current thought; both cases print the same placeholder.
        String thought = mind != null && mind.current() != null ? mind.current().text() : "(no thought recorded yet)";
        String tail = "";
        if (mind != null && mind.stuck(now)) {
            // Passing now minus the stuck ticks makes ago print the stuck time itself: 240 stuck
            // ticks give "[STUCK 12 s]".
            tail = " [STUCK " + ago(now, now - mind.stuckTicks(now)) + "]";
        } else if (mind != null && mind.blocker() != null) {
            tail = " [" + mind.blocker().text() + "]";
        }
        // The summary always starts with shortName, so lines for two units of the same kind stay
        // distinguishable.
        return shortName(unit) + ": " + thought + tail;
    }

    /** The full report for chat. */
    public static List<Component> describeUnit(ServerLevel level, Mob unit) {
        // One clock reading is used for every duration in the report so all the "for" and "ago"
        // values agree.
        long now = level.getGameTime();
        List<Component> lines = new ArrayList<>();
        // Unlike oneLine, this report uses UnitMind.of and reads from the result below without a
        // null check.
        UnitMind mind = UnitMind.of(unit);
        // Looked up once and reused for the header, the order line and the possible-orders
        // section.
        Optional<CoreBlockEntity> core = core(level, unit);

        // Header: name, position, whole-number health, a Gardener's role, and the Core Tree's
        // phase or "no Core Tree".
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(unit)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(unit.blockPosition()) + ", health "
                        + (int) unit.getHealth() + "/" + (int) unit.getMaxHealth()
                        + (unit instanceof CoreWorkerEntity worker ? ", role " + worker.role().name().toLowerCase(Locale.ROOT) : "")
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));

        // The current thought shows its target position when it has one and how long it has been
        // held.
        UnitMind.Thought thought = mind.current();
        lines.add(line("Thinking", thought == null ? "(nothing recorded yet)"
                : thought.text() + (thought.target() == null ? "" : " -> " + pos(thought.target()))
                        + " (for " + ago(now, thought.since()) + ")", ChatFormatting.WHITE));

        // The claimed job comes from the Core Tree, so a unit without a core always shows "none"
        // here.
        ColonyJob job = core.flatMap(c -> c.claimedJob(unit)).orElse(null);
        // The order line shows label, lowercased state and priority, destination, and the
        // description only when it is not blank.
        lines.add(line("Order", job == null ? "none" : jobLabel(job) + " ["
                + job.state().name().toLowerCase(Locale.ROOT) + ", "
                + job.priority().name().toLowerCase(Locale.ROOT) + "] at "
                + pos(job.destination()) + (job.description().isBlank() ? "" : " - " + job.description()),
                ChatFormatting.AQUA));

        // Not the same as the order: the errand a unit is on, which new work waits for.
        UnitAgenda agenda = unit instanceof CoreBargeEntity barge ? barge.agenda()
                : unit instanceof CoreBruteEntity brute ? brute.agenda() : null;
        // The errand line is printed only while an errand is set; an agenda with none adds
        // nothing.
        if (agenda != null && agenda.errand() != null) {
            lines.add(line("Errand", agenda.errand() + " (for " + ago(now, agenda.since())
                    + "; new work waits for it)", ChatFormatting.AQUA));
        }

        // The live navigation path is read, not a plan stored in the mind, so this line matches
        // what the unit is walking right now.
        Path path = unit.getNavigation().getPath();
        // A finished path counts the same as none, so a unit standing at its last node reads "not
        // walking anywhere".
        if (path != null && !path.isDone()) {
            // The end node is where the path actually stops; it differs from the target when the
            // target cannot be reached.
            BlockPos end = path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
            // Remaining steps are node count minus the next node index: 20 nodes with node 5 next
            // gives "15 steps".
            lines.add(line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to "
                    + pos(path.getTarget())
                    + (path.canReach() ? "" : " (the path only gets as far as " + pos(end) + ")"),
                    path.canReach() ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else {
            lines.add(line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY));
        }

        // The stuck line also says whether a route exists, which separates "moving but getting
        // nowhere" from "has no path at all".
        if (mind.stuck(now)) {
            lines.add(line("STUCK", "no closer to " + pos(mind.goal()) + " for "
                    + ago(now, now - mind.stuckTicks(now))
                    + (path != null && !path.isDone() ? " although it has a route" : " and it has no route"),
                    ChatFormatting.RED));
        }

        // What the unit is building to get through, if anything.
        String wayfinding = CoreWayfinder.doing(unit);
        // A gold line is added only when wayfinding is under way.
        if (wayfinding != null) {
            lines.add(line("Building its way", wayfinding.isBlank() ? "planning" : wayfinding, ChatFormatting.GOLD));
        }
        // Blocker and failure carry their own timestamps, so each "ago" counts from when that note
        // was recorded, not from the current thought.
        if (mind.blocker() != null) {
            lines.add(line("Blocked", mind.blocker().text() + " (" + ago(now, mind.blocker().at()) + " ago)",
                    ChatFormatting.RED));
        }
        if (mind.failure() != null) {
            lines.add(line("Last failure", mind.failure().text() + " (" + ago(now, mind.failure().at()) + " ago)",
                    ChatFormatting.LIGHT_PURPLE));
        }
        // The combat target comes from the mob's own target field, so any targeted entity shows
        // here, colony member or not.
        if (unit.getTarget() != null) {
            lines.add(line("Target", unit.getTarget().getName().getString() + " at "
                    + pos(unit.getTarget().blockPosition()), ChatFormatting.RED));
        }

        // The goal list is reached through a mixin accessor; only goals running this tick are
        // listed, named through goalName.
        List<String> goals = ((MobGoalsAccessor) unit).obriRo$goals().getAvailableGoals()
                .stream().filter(WrappedGoal::isRunning)
                .map(goal -> goalName(goal.getGoal().getClass().getSimpleName())).toList();
        if (!goals.isEmpty()) {
            lines.add(line("Instincts", String.join(", ", goals), ChatFormatting.GRAY));
        }

        // Only Gardeners, Brute Guards and Scout Guards have an inventory; every other kind prints
        // "-" before the main-hand text.
        Container inventory = unit instanceof CoreWorkerEntity worker ? worker.inventory()
                : unit instanceof CoreBruteEntity brute ? brute.inventory()
                : unit instanceof CoreBargeEntity barge ? barge.inventory() : null;
        // The main hand is reported apart from the inventory, so an item held but not stored still
        // shows.
        String hand = unit.getMainHandItem().isEmpty() ? "empty hand"
                : "holds " + BuiltInRegistries.ITEM.getKey(unit.getMainHandItem().getItem()).getPath();
        lines.add(line("Carrying", (inventory == null ? "-" : cargo(inventory)) + "; " + hand, ChatFormatting.GRAY));

        // At most four earlier thoughts are shown, in the order history returns them, joined on
        // one line with "; ".
        List<UnitMind.Thought> earlier = mind.history();
        if (!earlier.isEmpty()) {
            lines.add(line("Earlier", earlier.stream().limit(4)
                    .map(old -> old.text() + " (" + ago(now, old.since()) + " ago)")
                    .reduce((a, b) -> a + "; " + b).orElse(""), ChatFormatting.DARK_GRAY));
        }

        // The possible-orders section needs the colony's job list, so units with no Core Tree end
        // the report here.
        core.ifPresent(c -> lines.addAll(possibleOrders(c, unit)));
        return lines;
    }

    // --- thralls and sick creatures --------------------------------------

    /** A colony thrall that is not also a living colony unit. */
    public static boolean isThrall(Entity entity) {
        // A thrall must be a Mob, must not implement CoreLinked, and must be listed by
        // ColonyThralls; a linked unit is never treated as a thrall.
        return entity instanceof Mob && !(entity instanceof CoreLinked) && ColonyThralls.is(entity);
    }

    /** "Thrall (Gardener) f3a2": its kind then tag, so two are easy to tell apart. */
    public static String thrallName(Mob thrall) {
        // Uses kind(), not name(), so a thrall of a vanilla mob shows that mob's type name in the
        // brackets.
        return "Thrall (" + kind(thrall) + ") " + thrall.getUUID().toString().substring(0, 4);
    }

    /** A mob carrying the colony's sickness that is neither a colony unit nor a thrall. */
    public static boolean isSick(Entity entity) {
        // Sick means carrying CoreMustGrow while being neither a colony unit nor a thrall; a
        // thrall with the sickness is reported as a thrall.
        return entity instanceof Mob
                && !(entity instanceof CoreLinked)
                && !ColonyThralls.is(entity)
                && CoreMustGrow.has((Mob) entity);
    }

    /** "Sick (Zombie) f3a2": its kind then tag. */
    public static String sickName(Mob sick) {
        // Same tag scheme as thrallName, so both read alike in chat.
        return "Sick (" + kind(sick) + ") " + sick.getUUID().toString().substring(0, 4);
    }

    /**
     * What such a creature does about players, as text, following
     * {@link ColonyPlayerSeek}: the player it seeks if there is one, else why
     * not - still ignoring players after a no, seeking switched off, a body that
     * cannot walk to them, no player near, or the chance it is about to roll.
     */
    public static String seekPlayers(Mob body) {
        // Checks run in a fixed order and the first that applies gives the answer: an active hunt,
        // a running ignore timer, seeking switched off by range, a body that cannot path, no
        // player near, and finally the roll chance.
        Player hunted = ColonyPlayerSeek.hunted(body);
        // The "seeking " prefix is matched by startsWith in thrallDoing, sickDoing and both
        // reports; changing this wording changes their colours and suffixes.
        if (hunted != null) return "seeking " + hunted.getName().getString();
        long wait = ColonyPlayerSeek.ignoringTicks(body);
        // Ticks round up to whole seconds: 21 ticks left print "2 s", so a timer that is still
        // running never reads "0 s".
        if (wait > 0) return "ignoring players (" + ((wait + 19) / 20) + " s)";
        int range = ColonyPlayerSeek.range();
        // A range of zero or less means seeking is switched off for every body.
        if (range <= 0) return "never seeks players (thrall_seek_player_range 0)";
        // Only a PathfinderMob can walk to a player, so other mobs stop here even with players
        // near.
        if (!(body instanceof PathfinderMob)) return "cannot walk to players";
        Player near = ColonyPlayerSeek.nearest(body);
        if (near == null) return "no survival or adventure player within " + range + " blocks";
        // The chance is a fraction scaled to a percentage and rounded: 0.255 prints "26% chance".
        return "about to roll for " + near.getName().getString()
                + " (" + Math.round(ColonyPlayerSeek.chance(body) * 100.0) + "% chance)";
    }

    /** What a thrall is doing about the colony. */
    public static String thrallDoing(Mob thrall) {
        // Attacking prey takes precedence over anything about players.
        LivingEntity prey = ColonyThralls.preyOf(thrall);
        if (prey != null) return "attacking " + prey.getName().getString();
        String players = seekPlayers(thrall);
        // When it is not seeking a player, the player answer gets the thrall's default behaviour
        // appended.
        return players.startsWith("seeking ") ? players : players + "; running from its Core";
    }

    /** What a sick creature is doing about the colony. */
    public static String sickDoing(Mob sick) {
        // Sick creatures have no prey check; only the player answer is used, with their own
        // default appended.
        String players = seekPlayers(sick);
        return players.startsWith("seeking ") ? players : players + "; going its own way";
    }

    /** The full report for a thrall, for chat. */
    public static List<Component> describeThrall(ServerLevel level, Mob thrall) {
        List<Component> lines = new ArrayList<>();
        // The thrall record may be absent; the header and the "Becomes a tree in" line both check
        // for null.
        ColonyThralls.Thrall data = ColonyThralls.of(thrall);
        long now = level.getGameTime();

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(thrallName(thrall)).withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal(" at " + pos(thrall.blockPosition()) + ", health "
                        + (int) thrall.getHealth() + "/" + (int) thrall.getMaxHealth()
                        + (data == null || data.core().isEmpty() ? ", of no colony"
                                : ", of the colony at " + pos(data.core().get())))
                        .withStyle(ChatFormatting.GRAY)));

        LivingEntity prey = ColonyThralls.preyOf(thrall);
        // With nothing to fight, the line shows the sight distance, cast to whole blocks.
        lines.add(line("Fighting", prey == null ? "nothing in sight (within "
                + (int) ColonyThralls.sight() + " blocks)" : prey.getName().getString()
                + " at " + pos(prey.blockPosition()),
                prey == null ? ChatFormatting.DARK_GRAY : ChatFormatting.RED));
        String players = seekPlayers(thrall);
        lines.add(line("Players", players,
                players.startsWith("seeking ") ? ChatFormatting.RED : ChatFormatting.WHITE));
        // The retry time is ticks divided by 20 and truncated, unlike the rounded-up ignore timer
        // in seekPlayers.
        lines.add(line("Its chance", Math.round(ColonyPlayerSeek.chance(thrall) * 100.0) + "% when it notices "
                + "a survival or adventure player; a no ignores players for "
                + (ColonyPlayerSeek.retryTicks() / 20) + " s", ChatFormatting.GRAY));
        if (data != null) {
            // The arguments are swapped relative to "ago" use, so this prints time until turning:
            // 1,200 ticks to go reads "60 s", and a time already past clamps to "0 s".
            lines.add(line("Becomes a tree in", ago(data.turnsAt(), now), ChatFormatting.GRAY));
        }
        // Thralls and sick mobs show only steps and target; reachability is not reported for them.
        Path path = thrall.getNavigation().getPath();
        lines.add(path != null && !path.isDone()
                ? line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to " + pos(path.getTarget()),
                        ChatFormatting.GREEN)
                : line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The full report for a sick creature, for chat. */
    public static List<Component> describeSick(ServerLevel level, Mob sick) {
        List<Component> lines = new ArrayList<>();
        // The colony mark may be null, which the header prints as "of no colony".
        BlockPos mark = CoreMustGrow.colonyOf(sick);

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(sickName(sick)).withStyle(ChatFormatting.DARK_GREEN))
                .append(Component.literal(" at " + pos(sick.blockPosition()) + ", health "
                        + (int) sick.getHealth() + "/" + (int) sick.getMaxHealth()
                        + (mark == null ? ", of no colony" : ", of the colony at " + pos(mark)))
                        .withStyle(ChatFormatting.GRAY)));

        String players = seekPlayers(sick);
        lines.add(line("Players", players,
                players.startsWith("seeking ") ? ChatFormatting.RED : ChatFormatting.WHITE));
        lines.add(line("Its chance", Math.round(ColonyPlayerSeek.chance(sick) * 100.0) + "% when it notices "
                + "a survival or adventure player; a no ignores players for "
                + (ColonyPlayerSeek.retryTicks() / 20) + " s", ChatFormatting.GRAY));

        // The report shows the remaining time only while the effect is present; an expired effect
        // adds no line.
        MobEffectInstance effect = sick.getEffect(CoreMustGrow.effect());
        if (effect != null) {
            // Remaining duration rounds up: 41 ticks print "3 s more".
            lines.add(line("Sick for", ((effect.getDuration() + 19) / 20) + " s more", ChatFormatting.GRAY));
        }
        Path path = sick.getNavigation().getPath();
        lines.add(path != null && !path.isDone()
                ? line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to " + pos(path.getTarget()),
                        ChatFormatting.GREEN)
                : line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The right report for whatever was looked at. */
    public static List<Component> describe(ServerLevel level, Mob mob) {
        // Picks thrall, then sick, then unit; anything else looked at falls through to
        // describeUnit.
        return isThrall(mob) ? describeThrall(level, mob) : isSick(mob) ? describeSick(level, mob) : describeUnit(level, mob);
    }

    // --- phase 8 creatures: guardians and vines -------------------------------

    /** A Guardian or a vine, which get their own reports. */
    public static boolean isCreature(Entity entity) {
        // Guardians and vines are kept out of the unit reports and get describeGuardian and
        // describeVine instead.
        return entity instanceof CoreGuardianEntity || entity instanceof CoreVineEntity;
    }

    /** "Guardian III f3a2": its own name, with its level as a Roman numeral. */
    public static String creatureName(Entity creature) {
        // The four UUID characters go after the name, with the leading space already in place.
        String id = " " + creature.getUUID().toString().substring(0, 4);
        if (creature instanceof CoreGuardianEntity guardian) {
            int lvl = guardian.guardianLevel();
            // A level of zero or less means the Guardian has no level yet, so it is named as being
            // made instead of taking a numeral.
            return (lvl > 0 ? "Guardian " + CoreGuardianEntity.roman(lvl) : "Guardian (being made)") + id;
        }
        // A vine is named "Wrapping Vine"; any other entity falls back to kind().
        return (creature instanceof CoreVineEntity ? "Wrapping Vine" : kind(creature)) + id;
    }

    /** One line about a creature, for the general lens and the colony dump. */
    public static String creatureLine(LivingEntity creature) {
        if (creature instanceof CoreGuardianEntity guardian) {
            // Guardians and vines take their doing-text from Phase8Readout, so this line and their
            // full reports agree.
            return creatureName(guardian) + ": " + Phase8Readout.guardianDoing(guardian);
        }
        if (creature instanceof CoreVineEntity vine) {
            return creatureName(vine) + ": " + Phase8Readout.vineDoing(vine);
        }
        // Any other Mob gets the same line as a unit, thrall or sick mob; a living entity that is
        // not a Mob gets only its name.
        return creature instanceof Mob mob ? oneLine(mob) : creatureName(creature);
    }

    /**
     * Shared header for Guardians and vines, naming the colony's Core Tree position and phase or
     * "of no colony".
     */
    private static MutableComponent creatureHeader(ServerLevel level, LivingEntity creature) {
        Optional<CoreBlockEntity> core = core(level, creature);
        return Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(creatureName(creature)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(creature.blockPosition()) + ", health "
                        + (int) creature.getHealth() + "/" + (int) creature.getMaxHealth()
                        + core.map(c -> ", of the colony at " + pos(c.getBlockPos())
                                + " (" + c.phase().component().getString() + ")").orElse(", of no colony"))
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Fixed description of what each Guardian level does; any level other than 1 to 4, including 0
     * while it is still being made, gets the default text.
     */
    private static String guardianWays(int level) {
        return switch (level) {
            case 1 -> "an acidic bite; spins the Sap Webs round the Core; eats only to heal";
            case 2 -> "brute strength: a heavy bite, breaks weak blocks in its way; lives in the caves under the Core";
            case 3 -> "the healer, a nomad: rests by an Ascended Tree a day, spits sap on the colony's hurt units, vines, worms, Guardians and trees, hunts on sight (no web)";
            case 4 -> "a stunning bite (1 s); lives by the heart, inside the dome";
            default -> "still being made: it eats what its colony brings it, then its chrysalis decides its level";
        };
    }

    /** What a Guardian has eaten and what it still wants. */
    static String guardianMeals(CoreGuardianEntity guardian) {
        // Read once so the three cases below all quote the same numbers.
        int eaten = guardian.eaten();
        int lvl = guardian.guardianLevel();
        return switch (guardian.state()) {
            // While feeding, the remaining feed time is feed ticks minus ticks in this state,
            // rounded up and clamped at zero: 600 and 550 give "3 s". The target level is clamped
            // to at least 1 so the numeral is always valid.
            case FEEDING -> "fed " + eaten + " of " + guardian.goal()
                    + " toward Guardian " + CoreGuardianEntity.roman(Math.max(1, guardian.target()))
                    + " (" + Math.max(0, (guardian.feedTicks() - guardian.stateTicks() + 19) / 20) + " s of its feeding left)";
            // In the chrysalis the current level is named, clamped to at least 1.
            case CHRYSALIS -> "ate " + eaten + ": becoming Guardian " + CoreGuardianEntity.roman(Math.max(1, lvl));
            // Any other state is a finished Guardian: a hurt one wants a meal; otherwise level 1
            // eats only to heal and the rest eat nothing more.
            default -> "ate " + eaten + " as it was made: Guardian " + CoreGuardianEntity.roman(Math.max(1, lvl)) + " for good"
                    + (guardian.mealsWanted() > 0 ? "; hurt: wants 1 meal to heal (each heals it to full)"
                            : lvl == 1 ? "; eats only to heal" : "; eats nothing more");
        };
    }

    /** What a Guardian lays and hides on its own. */
    static String guardianWeb(CoreGuardianEntity guardian) {
        // The web cell count is read before the level check, though only the non-nomad branch uses
        // it.
        int cells = guardian.largeWeb().size();
        // Level 3 returns early with its rest trees instead; the last tree is printed only when a
        // rest tree exists.
        if (guardian.guardianLevel() == 3) {
            // No web at all, so say so outright instead of printing "its large web: 0 cells laid".
            return "none (a nomad: no large web, no Sap Webs)"
                    + (guardian.restTree() == null ? "" : "; rest tree at " + pos(guardian.restTree())
                            + (guardian.lastTree() == null ? "" : ", the last at " + pos(guardian.lastTree())));
        }
        // A large web is shown only after something touched it; otherwise it stays hidden.
        String web = cells == 0 ? "no large web spun"
                : "its large web: " + cells + " cells laid, " + (guardian.webShown() ? "shown (something touched it lately)" : "hidden");
        // Sap Webs are counted against the shared cap only for Guardians that spin them.
        if (guardian.spinsWebs()) {
            web += "; Sap Webs: " + guardian.webs().size() + " of " + CoreGuardianEntity.webCap();
        }
        // The pit trap is reported only for cave dwellers: digging takes precedence, then a
        // missing lid, then the lid with how often it sprang.
        if (guardian.livesInCaves()) {
            web += guardian.pitDiggingAt() != null ? "; digging its pit trap"
                    : guardian.pitLid().isEmpty() ? "; no pit trap"
                    : "; its pit trap's lid spun (sprung " + guardian.lidsSprung() + " time(s))";
        }
        // Stuck items are appended whenever any exist, for every non-nomad level.
        if (!guardian.stuckItems().isEmpty()) {
            web += "; " + guardian.stuckItems().size() + " item(s) stuck to it";
        }
        return web;
    }

    /** The full report for a Guardian, for chat. */
    public static List<Component> describeGuardian(ServerLevel level, CoreGuardianEntity guardian) {
        List<Component> lines = new ArrayList<>();
        lines.add(creatureHeader(level, guardian));

        int lvl = guardian.guardianLevel();
        // Kind and behaviour text come from the same level, so a Guardian still being made shows
        // the default "still being made" wording.
        lines.add(line("Kind", Phase8Readout.guardianKind(lvl) + " - " + guardianWays(lvl), ChatFormatting.LIGHT_PURPLE));

        String home = Phase8Readout.guardianHome(guardian);
        // The "home: " prefix from Phase8Readout is stripped because the row label already says
        // Home; a null home text prints "-".
        lines.add(line("Home", (home == null ? "-" : home.startsWith("home: ") ? home.substring("home: ".length()) : home)
                + (guardian.home() == null ? "" : " (" + pos(guardian.home()) + ")"), ChatFormatting.WHITE));
        lines.add(line("Meals", guardianMeals(guardian), ChatFormatting.WHITE));
        lines.add(line("Web", guardianWeb(guardian), ChatFormatting.WHITE));
        lines.add(line("Doing", Phase8Readout.guardianDoing(guardian), ChatFormatting.AQUA));
        // Guardians use peek, so a Guardian with no mind still reports "(nothing recorded yet)".
        thoughts(lines, UnitMind.peek(guardian), level.getGameTime());
        return lines;
    }

    /** The full report for a vine, for chat, with the timings read from the vine itself. */
    public static List<Component> describeVine(ServerLevel level, CoreVineEntity vine) {
        List<Component> lines = new ArrayList<>();
        lines.add(creatureHeader(level, vine));
        // The behaviour text depends only on whether the vine is upgraded.
        lines.add(line("Kind", Phase8Readout.vineKind(vine) + " - " + (vine.upgraded()
                ? "longer, lower, harder to see, a surer grapple"
                : "whips what comes near, grapples it and squeezes it; holds it unhurt for a Guardian that wants a meal"),
                ChatFormatting.LIGHT_PURPLE));

        // With nothing held, the struggle line is skipped as well.
        LivingEntity held = vine.held();
        if (held == null) {
            lines.add(line("Holding", "nothing", ChatFormatting.DARK_GRAY));
        } else {
            // Hold timings are read from the vine and its class, not fixed here, so this report
            // follows any change to them.
            int heldTicks = vine.heldTicks();
            int after = CoreVineEntity.grappleDamageAfterTicks();
            // A held mob kept for a Guardian is not being squeezed: spell that out.
            String how = vine.keptForGuardianNow() ? "for a Guardian (not squeezed)"
                    : heldTicks > after ? "squeezing it"
                    : "squeezing it in " + Math.max(0, (after - heldTicks + 19) / 20) + " s";
            // Held time is truncated to whole seconds, so 39 ticks reads "1 s ago".
            lines.add(line("Holding", held.getName().getString() + " since " + (heldTicks / 20) + " s ago, " + how,
                    ChatFormatting.RED));
            // Struggle count is shown against the number of hits and the time window that break
            // the hold, the window truncated to seconds.
            lines.add(line("Struggles", vine.struggleCount() + " of the " + CoreVineEntity.struggleHits()
                    + " hits from inside within " + (CoreVineEntity.struggleTicks() / 20) + " s that break its hold",
                    ChatFormatting.GRAY));
        }
        lines.add(line("Doing", Phase8Readout.vineDoing(vine), ChatFormatting.AQUA));
        thoughts(lines, UnitMind.peek(vine), level.getGameTime());
        return lines;
    }

    /** The creature's current thought and what it last thought about. */
    private static void thoughts(List<Component> lines, @Nullable UnitMind mind, long now) {
        // Null-tolerant so every creature report can call it whether or not a mind was ever
        // recorded.
        UnitMind.Thought thought = mind == null ? null : mind.current();
        lines.add(line("Thinking", thought == null ? "(nothing recorded yet)"
                : thought.text() + " (for " + ago(now, thought.since()) + ")", ChatFormatting.WHITE));
        // Each earlier thought gets its own indented line here, unlike the single joined line in
        // describeUnit.
        List<UnitMind.Thought> earlier = mind == null ? List.of() : mind.history();
        if (earlier.isEmpty()) return;
        lines.add(Component.literal(" Last thoughts:").withStyle(ChatFormatting.GRAY));
        for (UnitMind.Thought old : earlier) {
            lines.add(Component.literal("  - " + old.text() + " (" + ago(now, old.since()) + " ago)")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** The report for any colony creature the look lands on. */
    public static List<Component> describeAny(ServerLevel level, LivingEntity entity) {
        // Guardians and vines are checked first since they have their own reports; describe
        // handles the rest.
        if (entity instanceof CoreGuardianEntity guardian) return describeGuardian(level, guardian);
        if (entity instanceof CoreVineEntity vine) return describeVine(level, vine);
        // A living entity that is neither creature nor Mob gets an empty report.
        return entity instanceof Mob mob ? describe(level, mob) : List.of();
    }

    /** The report as one string. */
    public static String plain(List<Component> lines) {
        // Drops all styling and joins the lines with newlines, for output that is not styled chat.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    /**
     * What the looked-at unit could take among the colony's open jobs, checked
     * with the live claim rules, one row per kind of job and answer.
     */
    private static List<Component> possibleOrders(CoreBlockEntity core, Mob unit) {
        // Jobs in a terminal state are dropped, so only jobs still open are judged.
        List<Component> lines = new ArrayList<>();
        List<ColonyJob> open = core.colonyJobs().stream().filter(job -> !job.state().isTerminal()).toList();
        // With no open jobs the section is a single grey line.
        if (open.isEmpty()) {
            lines.add(line("Could take", "the colony has no open jobs", ChatFormatting.DARK_GRAY));
            return lines;
        }
        // Jobs with the same label and the same answer share one row.
        record Row(String label, String verdict, ChatFormatting color) {}
        // Row is a record, so two jobs with the same label, verdict and colour are equal keys and
        // merge into one counted row; insertion order keeps the first-seen order for equal sort
        // keys.
        LinkedHashMap<Row, Integer> rows = new LinkedHashMap<>();
        // The first job of each row is kept so ordersTogether can scale its counts.
        Map<Row, ColonyJob> sample = new HashMap<>();
        for (ColonyJob job : open) {
            String verdict;
            ChatFormatting color;
            // The unit's own claim is matched on the assignee id before the job's state is
            // checked, so it wins over every other verdict.
            if (job.claim() != null && job.claim().assignee().id().equals(unit.getUUID())) {
                verdict = "its current order";
                color = ChatFormatting.AQUA;
            } else if (job.claim() != null && job.state().hasActiveClaim()) {
                verdict = "taken by " + shortName(job.claim().assignee());
                color = ChatFormatting.DARK_GRAY;
            } else if (job.state() == ColonyJobState.BLOCKED) {
                verdict = "waiting for " + job.dependencies().size() + " earlier job(s) to finish";
                color = ChatFormatting.DARK_GRAY;
            } else {
                // Only unclaimed, unblocked jobs go through the per-body claim rules; a null
                // reason means the unit could take the job.
                String why = whyNot(core, unit, job);
                // A job the unit may take only at the Core Tree gets its own wording but keeps the
                // green colour.
                verdict = why != null ? "no: " + why
                        : core.takenOnlyAtCore(unit, job)
                                ? "it could take this at the Core Tree (orders are handed out there before Phase 4)"
                                : "it could take this";
                color = why == null ? ChatFormatting.GREEN : ChatFormatting.RED;
            }
            // The label includes priority but not state, so jobs in different states still merge
            // when their verdicts match.
            Row row = new Row(jobLabel(job) + " [" + job.priority().name().toLowerCase(Locale.ROOT) + "]", verdict, color);
            rows.merge(row, 1, Integer::sum);
            sample.putIfAbsent(row, job);
        }
        lines.add(Component.literal(" Could take (" + open.size() + " open jobs):").withStyle(ChatFormatting.GRAY));
        List<Map.Entry<Row, Integer>> ordered = new ArrayList<>(rows.entrySet());
        // Colour sets the order: the unit's own order first, then takeable, then refused, then
        // taken or waiting. List.sort is stable, so rows of one colour keep their first-seen
        // order.
        ordered.sort(Comparator.comparingInt(entry -> entry.getKey().color() == ChatFormatting.AQUA ? 0
                : entry.getKey().color() == ChatFormatting.GREEN ? 1 : entry.getKey().color() == ChatFormatting.RED ? 2 : 3));
        int shown = 0;
        for (Map.Entry<Row, Integer> row : ordered) {
            // The post-increment lets exactly MAX_JOBS rows print: with 13 kinds, ten print and
            // then "... 3 more kinds"; with exactly ten, the loop ends before this line.
            if (shown++ == MAX_JOBS) {
                lines.add(Component.literal("  ... " + (rows.size() - MAX_JOBS) + " more kinds")
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            String together = ordersTogether(sample.get(row.getKey()), row.getValue());
            // One job prints no count; several print "xN", and stock requests also print their
            // combined counts.
            String times = row.getValue() < 2 ? "" : together == null ? " x" + row.getValue()
                    : " x" + row.getValue() + " orders (" + together + " together)";
            lines.add(Component.literal("  - " + row.getKey().label() + times + " ")
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(row.getKey().verdict()).withStyle(row.getKey().color())));
        }
        return lines;
    }

    /** The single-unit refusal for each body; null means it could take the job. */
    private static String whyNot(CoreBlockEntity core, Mob unit, ColonyJob job) {
        // The three bodies that carry a whyNotJob check are asked directly; every other body,
        // which includes Seedpod Launchers, is refused with one fixed reason.
        return unit instanceof CoreWorkerEntity worker ? worker.whyNotJob(core, job)
                : unit instanceof CoreBruteEntity brute ? brute.whyNotJob(core, job)
                : unit instanceof CoreBargeEntity barge ? barge.whyNotJob(core, job)
                : "Seedpod Launchers only guard";
    }

    /**
     * Maps a goal's simple class name to readable text; several attack goals share "melee attack"
     * and both bow goals read "shooting".
     */
    private static String goalName(String simpleName) {
        return switch (simpleName) {
            case "CorePatrolGoal" -> "patrolling";
            case "CoreBargeBowGoal" -> "shooting";
            case "CoreEscortGoal" -> "escorting";
            case "MeleeAttackGoal", "ZombieAttackGoal", "CoreBruteAttackGoal" -> "melee attack";
            case "RangedBowAttackGoal" -> "shooting";
            case "FloatGoal" -> "swimming";
            case "LookAtPlayerGoal" -> "looking at a player";
            case "RandomLookAroundGoal" -> "looking around";
            // Unknown goals lose "Goal", get a space at each lower-to-upper boundary, and are
            // lowercased: "AvoidEntityGoal" reads "avoid entity".
            default -> simpleName.replace("Goal", "").replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        };
    }

    // --- the Core Tree itself -------------------------------------------

    /** Core-wide numbers for the looked-at Core's own chat dump. */
    public static List<Component> describeCore(CoreBlockEntity core) {
        List<Component> lines = new ArrayList<>();
        // A core outside a server level returns an empty report.
        if (!(core.getLevel() instanceof ServerLevel level)) return lines;
        long now = level.getGameTime();

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Core Tree at " + pos(core.getBlockPos())).withStyle(ChatFormatting.YELLOW)));
        lines.add(line("Status", core.statusLine(), ChatFormatting.WHITE));
        lines.add(line("Biomass", core.biomass().status()
                + core.digestNote(), ChatFormatting.LIGHT_PURPLE));
        // SubCore Trees are listed only once the core has hatched.
        if (core.hatched() && core.getLevel() instanceof ServerLevel subLevel) {
            lines.add(line("SubCore Trees", core.subCores().status(core, subLevel), ChatFormatting.LIGHT_PURPLE));
        }
        // Ascended Trees are listed only when the core has at least one.
        if (core.carcasses().count() > 0 && core.getLevel() instanceof ServerLevel carcassLevel) {
            lines.add(line("Ascended Trees", core.carcasses().status(carcassLevel), ChatFormatting.LIGHT_PURPLE));
        }
        // Phase 8 creatures: what the next phase still needs, then their state.
        if (core.phase() == ColonyPhase.SEEDING) {
            lines.add(line("Next phase", core.phase8Creatures().goalLine(core), ChatFormatting.LIGHT_PURPLE));
        }
        if (core.phase().number() >= ColonyPhase.GUARDIANS.number()) {
            lines.add(line("Phase 8 creatures", core.phase8Creatures().status(), ChatFormatting.LIGHT_PURPLE));
        }
        // The stockpile line shows once hatched, or earlier if anything has been saved.
        if (core.hatched() || core.stockpile().saved()) {
            lines.add(line("Stockpile for death", core.stockpile().status(), ChatFormatting.LIGHT_PURPLE));
        }
        // Why the colony has not reached its next phase yet.
        String blocker = core.nextPhaseBlocker();
        // A non-null blocker names what the next phase number waits for: a phase-3 core prints
        // "Phase 4 waits for ...".
        if (blocker != null) {
            lines.add(line("Next phase", "Phase " + (core.phase().number() + 1)
                    + " waits for " + blocker, ChatFormatting.RED));
        }
        // Lines below appear by phase number or by whether the phase is revealed, so early cores
        // print a shorter report.
        if (core.phase().number() >= 2) {
            lines.add(line("Dome", core.domeLensLine(), ChatFormatting.WHITE));
        }
        if (core.phase().revealed()) {
            lines.add(line("Tendrils", core.tendrils().status(core), ChatFormatting.WHITE));
        }
        if (ColonyGrove.growing(core)) {
            lines.add(line("Grove", core.grove().status(), ChatFormatting.WHITE));
        }
        if (core.phase().number() >= 3) {
            lines.add(line("Light", core.glowPods().status(core, level), ChatFormatting.WHITE));
        }
        if (core.phase().revealed()) {
            lines.add(line("Bulb", core.bulbLensLine(), ChatFormatting.WHITE));
        }
        if (core.phase().number() >= 3 && core.getLevel() instanceof ServerLevel server) {
            lines.add(line("Worms", core.worms().status(server), ChatFormatting.WHITE));
        }
        // Rebuilds are listed only when their status text is not empty.
        if (!core.reinforcements().status().isEmpty()) {
            lines.add(line("Rebuilds", core.reinforcements().status(), ChatFormatting.WHITE));
        }
        if (core.hatched()) {
            // For a hatched core, a finished colony overrides the Heart's own status text.
            lines.add(line("Heart", core.colonyOver() ? "dead: the colony is over" : core.heartStatus(), ChatFormatting.LIGHT_PURPLE));
        }
        ColonyClaims claims = core.claims();
        // The chunk coordinates are those of the chunk holding the core block; the exploration
        // note appears only when the core needs an item its land lacks.
        lines.add(line("Land", claims.size() + " claimed chunks around chunk "
                + "[" + new ChunkPos(core.getBlockPos()).x + ", " + new ChunkPos(core.getBlockPos()).z + "]"
                + (core.explorationNeed() == null ? ""
                        : "; needs " + BuiltInRegistries.ITEM.getKey(core.explorationNeed()).getPath()
                                + " that its land lacks, so Gardeners explore (Brute Guards too in Phase 2, for wood)"),
                ChatFormatting.WHITE));
        lines.add(line("Senses", core.worldSense().summary(level, core.getBlockPos()),
                ChatFormatting.LIGHT_PURPLE));
        lines.add(line("Temporary ways", core.temporaryWays().status(core), ChatFormatting.WHITE));
        lines.add(line("Roads", core.roadNetwork().ownedSegments().size() + " road blocks", ChatFormatting.WHITE));
        lines.add(line("Craves", "living matter (logs, leaves, plants, flesh, bones)", ChatFormatting.WHITE));

        // The same open-job filter as possibleOrders; claimed counts jobs whose state has an
        // active claim, blocked counts jobs in BLOCKED.
        List<ColonyJob> open = core.colonyJobs().stream().filter(job -> !job.state().isTerminal()).toList();
        long claimed = open.stream().filter(job -> job.state().hasActiveClaim()).count();
        long blocked = open.stream().filter(job -> job.state() == ColonyJobState.BLOCKED).count();
        lines.add(line("Jobs", open.size() + " open, " + claimed + " being worked, " + blocked + " waiting on other jobs",
                ChatFormatting.WHITE));
        LinkedHashMap<String, Integer> rows = new LinkedHashMap<>();
        Map<String, ColonyJob> sample = new HashMap<>();
        for (ColonyJob job : open) {
            // The row text holds label, state, priority, holder and last failure, so only jobs
            // alike in all of these merge into one counted row.
            String row = jobLabel(job) + " [" + job.state().name().toLowerCase(Locale.ROOT) + ", "
                    + job.priority().name().toLowerCase(Locale.ROOT) + "] "
                    + (job.claim() != null && job.state().hasActiveClaim() ? "held by " + shortName(job.claim().assignee()) : "unclaimed")
                    + (job.lastFailure() == null || job.lastFailure().isBlank() ? "" : " - last failure: " + job.lastFailure());
            rows.merge(row, 1, Integer::sum);
            sample.putIfAbsent(row, job);
        }
        int shown = 0;
        for (Map.Entry<String, Integer> row : rows.entrySet()) {
            // The core dump allows MAX_JOBS + 4, so fourteen kinds print before the "more kinds"
            // line.
            if (shown++ == MAX_JOBS + 4) {
                lines.add(Component.literal("  ... " + (rows.size() - MAX_JOBS - 4) + " more kinds")
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            String together = ordersTogether(sample.get(row.getKey()), row.getValue());
            lines.add(Component.literal("  - " + row.getKey() + (row.getValue() < 2 ? ""
                            : together == null ? " (x" + row.getValue() + ")"
                            : " (x" + row.getValue() + " orders, " + together + " together)"))
                    .withStyle(ChatFormatting.GRAY));
        }

        // Units come from a box of 128 blocks around the core, so members outside it or unloaded
        // are not counted.
        List<Mob> units = units(level, core);
        // Stuck is judged with peek, so units with no recorded mind count as not stuck.
        lines.add(line("Units", units.size() + " (" + units.stream()
                .filter(member -> UnitMind.peek(member) != null && UnitMind.peek(member).stuck(now)).count() + " stuck)",
                ChatFormatting.WHITE));
        // At most 16 unit lines are printed, in the order the level search returns them.
        for (Mob unit : units.stream().limit(16).toList()) {
            lines.add(Component.literal("  - " + oneLine(unit)).withStyle(ChatFormatting.GRAY));
        }
        // Growths, each with where it is and how close it is to hatching.
        for (CoreGrowthEntity growth : growths(level, core).stream().limit(16).toList()) {
            lines.add(line("Growing", growth.lensLine(), ChatFormatting.LIGHT_PURPLE));
        }
        // Births already paid for that wait for a free slot.
        if (core.pendingPopulationCount() > 0) {
            lines.add(line("Births waiting for room", String.valueOf(core.pendingPopulationCount()), ChatFormatting.GOLD));
        }
        return lines;
    }

    /** The Growths the colony keeps, nearest first. */
    public static List<CoreGrowthEntity> growths(ServerLevel level, CoreBlockEntity core) {
        // The box is the core block grown by 128 in every direction, and only live Growths the
        // core owns are kept.
        List<CoreGrowthEntity> growths = new ArrayList<>(level.getEntitiesOfClass(CoreGrowthEntity.class,
                new AABB(core.getBlockPos()).inflate(128), growth -> growth.isAlive() && core.ownsUnit(growth)));
        // Sorted by squared distance to the core block's centre, which orders the same as true
        // distance.
        growths.sort(Comparator.comparingDouble(growth -> growth.distanceToSqr(Vec3.atCenterOf(core.getBlockPos()))));
        return growths;
    }

    /** The report for the colony's Heart. */
    public static List<Component> describeHeart(ServerLevel level, CoreHeartEntity heart) {
        List<Component> lines = new ArrayList<>();
        Optional<CoreBlockEntity> core = core(level, heart);
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(heart)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(heart.blockPosition())
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));
        // The Heart's own text carries its state; the next line is fixed wording.
        lines.add(line("Heart", heart.lensLine(), ChatFormatting.LIGHT_PURPLE));
        lines.add(line("Does", "lashes at what hurts the colony and at hostile mobs within 5 blocks; "
                + "heals the colony's units within 16; "
                + "if it dies, the colony is over", ChatFormatting.GRAY));
        return lines;
    }

    /** The report for one Growth, named by its kind. */
    public static List<Component> describeGrowth(ServerLevel level, CoreGrowthEntity growth) {
        List<Component> lines = new ArrayList<>();
        Optional<CoreBlockEntity> core = core(level, growth);
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(growth)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(growth.blockPosition()) + ", health "
                        + (int) growth.getHealth() + "/" + (int) growth.getMaxHealth()
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));
        // Same growing text as the core dump's Growing rows, so both agree.
        lines.add(line("Growing", growth.lensLine(), ChatFormatting.LIGHT_PURPLE));
        lines.add(line("Helpless", "it cannot move or fight; destroyed, the unit inside is lost and "
                + "the Core Tree must replace it", ChatFormatting.GRAY));
        return lines;
    }

    /** The units a Core owns, loaded near enough to be seen at all. */
    public static List<Mob> units(ServerLevel level, CoreBlockEntity core) {
        // Same 128-block box as growths(), but unsorted; every linked, living unit the core owns
        // counts.
        return level.getEntitiesOfClass(Mob.class, new AABB(core.getBlockPos()).inflate(128),
                unit -> unit instanceof CoreLinked && unit.isAlive() && core.ownsUnit(unit));
    }

    /** What a set of floating particles says, by kind. */
    public enum MarkKind {ROUTE, DESTINATION, TARGET, STUCK, NO_ROUTE}

    /** One marked point the lens wants drawn. */
    public record Mark(MarkKind kind, Vec3 at, Mob unit) {
    }

    /** Everything the lens wants drawn around the player, from the units' real state. */
    public static List<Mark> marks(ServerLevel level, Vec3 viewer) {
        // Stuck checks below use this one reading of the level clock.
        long now = level.getGameTime();
        List<Mark> marks = new ArrayList<>();
        // Every linked, living Mob within RANGE of the viewer is marked, whatever colony it
        // belongs to; thralls and sick mobs are not linked, so they get no marks.
        for (Mob unit : level.getEntitiesOfClass(Mob.class, new AABB(viewer, viewer).inflate(RANGE),
                candidate -> candidate instanceof CoreLinked && candidate.isAlive())) {
            Path path = unit.getNavigation().getPath();
            if (path != null && !path.isDone()) {
                // At most 48 nodes ahead of the next node are marked, each at the block's bottom
                // centre lifted 0.2, so long paths draw only their near part.
                for (int index = path.getNextNodeIndex(); index < path.getNodeCount() && index < path.getNextNodeIndex() + 48; index++) {
                    marks.add(new Mark(MarkKind.ROUTE, Vec3.atBottomCenterOf(path.getNodePos(index)).add(0, 0.2, 0), unit));
                }
                // The destination is marked only while the path is still being followed.
                if (path.getTarget() != null) {
                    marks.add(new Mark(MarkKind.DESTINATION, Vec3.atCenterOf(path.getTarget()), unit));
                }
            }
            UnitMind mind = UnitMind.peek(unit);
            // The target comes from the current thought, so it can differ from the path's
            // destination.
            BlockPos target = mind != null && mind.current() != null ? mind.current().target() : null;
            if (target != null) {
                marks.add(new Mark(MarkKind.TARGET, Vec3.atCenterOf(target), unit));
            }
            if (mind != null && mind.stuck(now)) {
                // The stuck marker floats 0.6 above the top of the unit's bounding box.
                marks.add(new Mark(MarkKind.STUCK, unit.position().add(0, unit.getBbHeight() + 0.6, 0), unit));
                // A straight row of red particles from the unit to where it wants to be,
                // when it has no route that gets there.
                BlockPos goal = mind.goal();
                // The red line is drawn only when a goal is known and no path reaches it: none,
                // finished, or one that cannot reach.
                if (goal != null && (path == null || path.isDone() || !path.canReach())) {
                    Vec3 from = unit.position().add(0, 0.5, 0);
                    Vec3 to = Vec3.atCenterOf(goal);
                    // One point per block of straight distance, capped at 24 and floored: 10.7
                    // blocks gives 10 points, the last at the goal's centre. Under one block gives
                    // zero points, and the loop never divides by zero.
                    int steps = (int) Math.min(24, from.distanceTo(to));
                    for (int step = 1; step <= steps; step++) {
                        marks.add(new Mark(MarkKind.NO_ROUTE, from.lerp(to, (double) step / steps), unit));
                    }
                }
            }
        }
        return marks;
    }

    /**
     * Route dust colours by kind; BARGE_ROUTE is the fallback for every unit that is neither
     * Gardener nor Brute Guard.
     */
    private static final DustParticleOptions WORKER_ROUTE = new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.7F), 0.8F);
    private static final DustParticleOptions BRUTE_ROUTE = new DustParticleOptions(new Vector3f(0.3F, 0.85F, 0.3F), 0.8F);
    private static final DustParticleOptions BARGE_ROUTE = new DustParticleOptions(new Vector3f(0.9F, 0.9F, 0.95F), 0.8F);
    private static final DustParticleOptions NO_ROUTE = new DustParticleOptions(new Vector3f(1.0F, 0.1F, 0.1F), 1.0F);

    /** Sends the floating particles to one player, from the server. */
    public static void overlay(ServerPlayer player) {
        // Particles can only be sent from a server level, so any other level returns with nothing
        // sent.
        if (!(player.level() instanceof ServerLevel level)) return;
        for (Mark mark : marks(level, player.position())) {
            ParticleOptions particle = switch (mark.kind()) {
                // Routes use the dust colour chosen by the unit's class; the other kinds use
                // vanilla particles or the red NO_ROUTE dust.
                case ROUTE -> mark.unit() instanceof CoreWorkerEntity ? WORKER_ROUTE
                        : mark.unit() instanceof CoreBruteEntity ? BRUTE_ROUTE : BARGE_ROUTE;
                case DESTINATION -> ParticleTypes.HAPPY_VILLAGER;
                case TARGET -> ParticleTypes.ELECTRIC_SPARK;
                case STUCK -> ParticleTypes.ANGRY_VILLAGER;
                case NO_ROUTE -> NO_ROUTE;
            };
            // Each mark is sent to this one player only; destinations send three particles for a
            // larger puff, all others one, with a 0.05 spread.
            level.sendParticles(player, particle, true, mark.at().x, mark.at().y, mark.at().z,
                    mark.kind() == MarkKind.DESTINATION ? 3 : 1, 0.05, 0.05, 0.05, 0.0);
        }
        // A line above the hotbar about the looked-at creature, or else the
        // looked-at Ascended Tree.
        LivingEntity looked = lookedAtAny(player);
        if (looked != null) {
            player.displayClientMessage(Component.literal(creatureLine(looked)).withStyle(ChatFormatting.YELLOW), true);
        } else if ((Object) lookedAtTree(player) instanceof InfectedCarcassEntity tree) {
            player.displayClientMessage(Component.literal(treeLine(level, tree)).withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** The Ascended Tree under the crosshair, whichever colony it belongs to. */
    @Nullable
    public static InfectedCarcassEntity lookedAtTree(Player player) {
        // The ray runs RANGE blocks from the eyes along the view; the search box is the player's
        // box swept along the ray and grown by one, and the last argument is the squared range,
        // 1600.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof InfectedCarcassEntity && entity.isAlive(), RANGE * RANGE);
        // Null when the ray hits no live Ascended Tree.
        return hit != null && hit.getEntity() instanceof InfectedCarcassEntity tree ? tree : null;
    }

    /** What one Ascended Tree is and whose - the line the report and the look line both use. */
    public static String treeLine(ServerLevel level, InfectedCarcassEntity tree) {
        // A tree with no core id skips the search; otherwise the loaded Core Trees are scanned and
        // the first with the same id is used.
        Optional<CoreBlockEntity> core = tree.coreId() == null ? Optional.empty()
                : LoadedCoreIndex.loaded(level).stream()
                        .filter(c -> tree.coreId().equals(c.coreId()))
                        .findFirst();
        // Three outcomes: no colony, a loaded core with its position and phase, or a core id that
        // matches no loaded core.
        String whose = tree.coreId() == null ? "of no colony"
                : core.map(c -> "of the Core Tree at " + pos(c.getBlockPos())
                                + " (" + c.phase().component().getString() + ")")
                        .orElse("of a Core Tree not loaded");
        // Health is rounded up against a fixed maximum of 40, and grey trees get a note.
        return tree.treeName() + ": health " + Mth.ceil(tree.health()) + "/40"
                + ", " + whose + (tree.grey() ? ", grey (its colony withered)" : "");
    }

    /** The report for one Ascended Tree. */
    public static List<Component> describeTree(ServerLevel level, InfectedCarcassEntity tree) {
        // A single line: the tree line plus the tree's own position.
        return List.of(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(treeLine(level, tree) + " | at " + pos(tree.blockPosition()))
                        .withStyle(ChatFormatting.YELLOW)));
    }

    /** The colony unit, thrall or sick creature a player is looking at. */
    public static Mob lookedAt(Player player) {
        // Same ray as lookedAtTree, but it accepts only live Mobs that are colony units, thralls
        // or sick; it returns null when nothing matches.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof Mob && (entity instanceof CoreLinked || isThrall(entity) || isSick(entity)) && entity.isAlive(),
                RANGE * RANGE);
        return hit != null && hit.getEntity() instanceof Mob mob ? mob : null;
    }

    /**
     * Whichever colony creature the player is looking at: a Guardian, a vine,
     * a colony unit, a thrall or a sick creature.
     */
    public static LivingEntity lookedAtAny(Player player) {
        // Same ray again with the widest filter: Guardians and vines are accepted even when they
        // are not Mobs.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity.isAlive() && (isCreature(entity) || (entity instanceof Mob
                        && (entity instanceof CoreLinked || isThrall(entity) || isSick(entity)))),
                RANGE * RANGE);
        // Null when nothing matching is hit; overlay uses that to fall back to trees.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Sends an edge line along every side of a claimed chunk that borders land
     * the colony does not own.
     */
    public static void claimEdges(ServerPlayer player, CoreBlockEntity core) {
        // Particles can only be sent from a server level, so any other level returns with nothing
        // drawn.
        if (!(player.level() instanceof ServerLevel level)) return;
        ColonyClaims claims = core.claims();
        // Near-black dust at size 1.6, built on each call.
        DustParticleOptions border = new DustParticleOptions(new Vector3f(0.02F, 0.02F, 0.02F), 1.6F);
        for (ChunkPos chunk : claims.chunks()) {
            // Chunks whose centre is over 80 blocks away are skipped; the player's own Y is used,
            // so only horizontal distance counts.
            if (player.distanceToSqr(chunk.getMiddleBlockX(), player.getY(), chunk.getMiddleBlockZ()) > 80.0 * 80.0) continue;
            // Neighbour offsets north (z - 1), south (z + 1), west (x - 1) and east (x + 1).
            int[][] sides = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
            for (int[] side : sides) {
                // A side shared with another claimed chunk is inner and draws nothing, so only the
                // claim's outer border shows.
                if (claims.claimed(new ChunkPos(chunk.x + side[0], chunk.z + side[1]))) continue;
                for (int step = 0; step < 16; step++) {
                    // Along a north or south side x walks the chunk's 16 columns; a west side sits
                    // on the chunk's minimum x, an east side one past its maximum, on the line
                    // between the chunks. For chunk x 2, blocks 32 to 47, the east edge is x 48.
                    int x = side[0] == 0 ? chunk.getMinBlockX() + step : side[0] < 0 ? chunk.getMinBlockX() : chunk.getMaxBlockX() + 1;
                    // z follows the same rule: walking for east and west sides, the minimum z for
                    // north, one past the maximum for south.
                    int z = side[1] == 0 ? chunk.getMinBlockZ() + step : side[1] < 0 ? chunk.getMinBlockZ() : chunk.getMaxBlockZ() + 1;
                    // Columns in chunks that are not loaded are skipped, so edges over unloaded
                    // ground are left undrawn.
                    if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
                    // The surface height ignores leaves, so the line sits on the ground under tree
                    // canopies.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // Two points per column, 0.3 and 1.2 above the surface, draw a low line that
                    // shows over grass.
                    level.sendParticles(player, border, true, x, y + 0.3, z, 1, 0.0, 0.0, 0.0, 0.0);
                    level.sendParticles(player, border, true, x, y + 1.2, z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }
}
