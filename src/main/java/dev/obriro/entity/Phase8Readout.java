/*
 * Builds the text of a floating label for guardian and vine entities: kind gives the title line,
 * and lines gives the rest in display order. For a guardian, lines gives an optional home line and
 * then a doing line; for a vine it gives a single doing line. Each description branches on whether
 * the level is client side. On the server it reads live fields such as stateTicks, eaten and goal.
 * On the client it works out elapsed time from game time and looks up held or pinned bodies by
 * their synced ids, leaving out details it cannot know. Tick counts are shown as whole seconds
 * through seconds.
 */
package dev.obriro.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * What the floating label says about the guardians and vines.
 */
public final class Phase8Readout {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Phase8Readout() {
    }

    /** The kind name shown for a guardian of the given level. */
    public static String guardianKind(int level) {
        // Any level outside 1..4, including zero or negative, falls to the default text.
        return switch (level) {
            case 1 -> "Guardian I";
            case 2 -> "Guardian II, the Stalker";
            case 3 -> "Guardian III, the Tree Warden";
            case 4 -> "Guardian IV, the Heartwood";
            default -> "Guardian (still being made)";
        };
    }

    /** Where the guardian lives, for the label. Null on the client, where the line is omitted. */
    @Nullable
    public static String guardianHome(CoreGuardianEntity g) {
        // Returning null on the client makes lines skip the home line entirely.
        if (g.level().isClientSide) {
            return null;
        }
        BlockPos home = g.home();
        if (home == null) {
            return "no home yet";
        }
        // Distance to homeSpot is rounded to whole blocks, and only 1 takes the singular. For
        // example, 0.6 rounds to "1 block away" and 0.4 to "0 blocks away".
        long away = Math.round(g.position().distanceTo(g.homeSpot()));
        String dist = away + (away == 1 ? " block" : " blocks") + " away";
        // A warden with a rest tree gets its own wording and never reaches homePlace. byRestTree
        // decides whether the distance is appended.
        if (GuardianWarden.is(g) && g.restTree() != null) {
            if (!g.restReached()) {
                return "on the road to its next tree, " + dist;
            }
            return g.byRestTree() ? "home: resting by an Ascended Tree"
                : "home: resting by an Ascended Tree, " + dist;
        }
        String place = homePlace(g);
        // At home the distance is left off.
        if (g.atHome()) {
            return "home: " + place;
        }
        return "home: " + place + ", " + dist;
    }

    /**
     * What kind of place the guardian calls home, without coordinates.
     */
    public static String homePlace(CoreGuardianEntity g) {
        BlockPos home = g.home();
        if (home == null) {
            return "no home yet";
        }
        return switch (g.guardianLevel()) {
            // Level 2 prefers a lair chamber. Failing that, a home whose block above cannot see
            // the sky counts as a cave; otherwise it is a web.
            case 2 -> g.lairChamber() != null ? "a lair under the Core"
                : !g.level().canSeeSky(home.above()) ? "a cave"
                : "a web (no cave yet)";
            case 3 -> g.restTree() != null ? "by an Ascended Tree" : "roaming the Sap Web band";
            case 4 -> byTheHeart(g, home) ? "by the heart" : "a web (no room by the heart)";
            default -> "a web";
        };
    }

    /** Whether home is within 8 blocks of the core, measured horizontally. */
    private static boolean byTheHeart(CoreGuardianEntity g, BlockPos home) {
        // Without a core position the home is never reported as by the heart.
        BlockPos core = g.obriRo$getCorePos();
        if (core == null) {
            return false;
        }
        double dx = home.getX() - core.getX();
        double dz = home.getZ() - core.getZ();
        // Compares squared horizontal distance against 64, ignoring Y. For example, dx 6 and dz 6
        // give 72, which is not by the heart, while dx 8 and dz 0 give exactly 64, which counts.
        return dx * dx + dz * dz <= 8.0 * 8.0;
    }

    /** What the guardian is doing right now. */
    public static String guardianDoing(CoreGuardianEntity g) {
        // Withering overrides whatever else it is doing.
        if (g.obriRo$wither().on()) {
            return "withering with its colony";
        }
        boolean server = !g.level().isClientSide;
        // The server uses stateTicks. The client uses game time minus stateAt, clamped to 0 in
        // case stateAt is ahead of the client clock.
        int elapsed = server ? g.stateTicks()
            : (int) Math.max(0, g.level().getGameTime() - g.stateAt());
        String out = switch (g.state()) {
            case FEEDING -> server ? "feeding (" + g.eaten() + " of " + g.goal() + " meals)" : "feeding";
            case CHRYSALIS -> {
                // The level is clamped to at least 1 before being passed to roman and
                // chrysalisTicks.
                int level = Math.max(1, g.guardianLevel());
                yield "in its chrysalis: Guardian " + CoreGuardianEntity.roman(level) + " in "
                    + seconds(CoreGuardianEntity.chrysalisTicks(level) - elapsed) + " s";
            }
            case HOME -> atHomeDoing(g, server);
            case POUNCE -> server && g.preyNow() != null ? "leaping at " + name(g.preyNow()) : "leaping";
            case DRAG -> "dragging " + name(heldBody(g, server), "its catch")
                + (g.guardianLevel() == 3 ? " to its tree's foot" : " to its web");
            case FIGHT -> server && g.fighting() != null ? "fighting " + name(g.fighting()) : "fighting";
            // Only the server knows the meal target; the client always shows the generic text.
            case FORAGE -> !server ? "healing: out for a meal"
                : g.mealNow() != null ? "healing: going to eat " + mealName(g.mealNow())
                : "healing: out for a meal";
            case SPIN -> "spinning a Sap Web";
            case HUNT -> !server ? "hunting"
                : g.quarry() == null ? "hunting"
                : g.quarryOnSightNow() ? "stalking " + name(g.quarry())
                : "hunting " + name(g.quarry()) + (g.quarryFromPitNow() ? ", fallen in its pit" : ", caught in a Sap Web");
            case DIG -> !server ? "digging"
                : g.pitDiggingAt() != null ? "digging its pit trap"
                : "digging its lair";
            // Once revival has begun, the countdown is the tend time left (reviveTendTicks minus
            // tendedTicks). Before that, it is the revive window minus the time spent in this
            // state.
            case DOWNED -> !server ? "dead-curled"
                : g.reviveBegun()
                    ? "dead-curled, tended: reviving in "
                        + seconds(g.reviveTendTicks() - g.tendedTicks()) + " s"
                    : "dead-curled: revive within " + seconds(g.reviveWindowTicks() - elapsed) + " s";
            case REVIVING -> "reviving in its chrysalis"
                + " (" + seconds(g.reviveChrysalisTicks() - elapsed) + " s)";
        };
        // This suffix can follow any state, since withering has already returned early.
        if (g.climbingFace() != null) {
            out += ", climbing a wall";
        }
        // Healing is reported only on the server, and not while downed.
        if (server && g.healing() && g.state() != CoreGuardianEntity.State.DOWNED) {
            out += ", healing";
        }
        return out;
    }

    /**
     * Describes the HOME state. Level 3 is treated as a nomad that rests by a tree rather than on
     * a web. On the client the pinned body is looked up by its synced id.
     */
    private static String atHomeDoing(CoreGuardianEntity g, boolean server) {
        boolean nomad = g.guardianLevel() == 3;
        LivingEntity pinned = server ? g.pinned()
            : g.level().getEntity(g.pinnedEntityId()) instanceof LivingEntity l ? l : null;
        if (pinned != null) {
            return "cocooning " + name(pinned) + (nomad ? " at its tree's foot" : " on its web")
                + (server ? " (" + seconds(g.cocoonTicks() - g.pinTicksNow()) + " s)" : "");
        }
        // Invisibility is checked before the client cutoff, so both sides report hiding.
        if (g.isInvisible()) {
            return "hiding on its web";
        }
        // The checks below rely on server-only fields, so the client stops here.
        if (!server) {
            return "resting";
        }
        if (nomad) {
            Entity patient = g.warden().patientNow();
            if (patient != null) {
                // A carcass patient is shown as an Ascended Tree, matching mealName.
                return "spitting sap to heal "
                    + (patient instanceof InfectedCarcassEntity ? "an Ascended Tree" : name(patient));
            }
            if (g.home() == null) {
                return "looking for a tree to rest by";
            }
            if (g.restTree() == null) {
                return g.atHome() ? "resting" : "roaming the Sap Web band";
            }
            if (!g.restReached()) {
                return "walking to its next tree";
            }
            return g.atHome() ? "resting by its tree" : "going back to its tree";
        }
        if (g.home() == null) {
            return "looking for a home";
        }
        if (!g.atHome()) {
            return g.descendingNow() ? "going down to its lair" : "going home";
        }
        return "resting";
    }

    /**
     * A missing or non-living body gives null, and the DRAG line then says "its catch".
     */
    @Nullable
    private static LivingEntity heldBody(CoreGuardianEntity g, boolean server) {
        if (server) {
            return g.held();
        }
        return g.level().getEntity(g.heldEntityId()) instanceof LivingEntity l ? l : null;
    }

    private static String mealName(Entity meal) {
        return meal instanceof InfectedCarcassEntity ? "an Ascended Tree" : name(meal);
    }

    /** The kind name shown for a vine. */
    public static String vineKind(CoreVineEntity v) {
        return v.upgraded() ? "Wrapping Vine (upgraded)" : "Wrapping Vine";
    }

    /**
     * Checks in priority order: withering, cocoon, held body, traveling, recent whip or spin, then
     * idle.
     */
    public static String vineDoing(CoreVineEntity v) {
        if (v.obriRo$wither().on()) {
            return "withering with its colony";
        }
        boolean server = !v.level().isClientSide;
        long now = v.level().getGameTime();
        // Remaining time is cocoonAt plus cocoonLength minus now, cast to int. seconds turns an
        // overdue (negative) value into 0.
        if (v.cocooned()) {
            return "in its cocoon, upgrading ("
                + seconds((int) (v.cocoonAt() + v.cocoonLength() - now)) + " s)";
        }
        // On the client the held body is looked up by its synced id; anything not living counts as
        // nothing held.
        LivingEntity held = server ? v.held()
            : v.level().getEntity(v.heldEntityId()) instanceof LivingEntity l ? l : null;
        if (held != null) {
            if (!server) {
                return "holding " + name(held);
            }
            // Whole seconds it has been held.
            int heldFor = v.heldTicks() / 20;
            // heldFor rounds down, unlike seconds, so 39 ticks reads as 1 s.
            return v.keptForGuardianNow()
                ? "holding " + name(held) + " for a Guardian (" + heldFor + " s)"
                : "holding " + name(held) + " for " + heldFor + " s";
        }
        if (v.mode() == CoreVineEntity.Mode.TRAVELING) {
            return "sliding along the veins to a farther spot";
        }
        // Shortly after a whip or a spin, say so; otherwise it is idle.
        boolean recent = now - v.actionAt() < Math.max(8, CoreVineEntity.cooldownTicks());
        // The recent window lasts at least 8 ticks even when the cooldown is shorter, so a whip or
        // spin is still shown briefly.
        if (recent && v.action() == CoreVineEntity.Action.WHIP) {
            return "whipping";
        }
        if (recent && v.action() == CoreVineEntity.Action.SPIN) {
            return "spinning, throwing everything off";
        }
        return "idle";
    }

    /** The first line. Null for anything that is not a guardian or a vine. */
    @Nullable
    public static String kind(Entity e) {
        // Entities other than a guardian or a vine get null, so the label adds no title for them.
        if (e instanceof CoreGuardianEntity g) {
            return guardianKind(g.guardianLevel());
        }
        if (e instanceof CoreVineEntity v) {
            return vineKind(v);
        }
        return null;
    }

    /** Everything the label adds for one of these entities, in display order. Empty for anything else. */
    public static List<String> lines(Entity e) {
        // The capacity of 2 fits the longest case, a guardian's home line plus its doing line.
        List<String> out = new ArrayList<>(2);
        if (e instanceof CoreGuardianEntity g) {
            String home = guardianHome(g);
            if (home != null) {
                out.add(home);
            }
            out.add(guardianDoing(g));
        } else if (e instanceof CoreVineEntity v) {
            out.add(vineDoing(v));
        }
        return out;
    }

    /** Ticks up to whole seconds, never below zero. */
    static int seconds(int ticks) {
        // Adding 19 rounds up to whole seconds: 21 ticks gives 2, 20 gives 1 and 0 gives 0.
        // Negative input gives at most 0 after integer division, and max then holds it at 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    /**
     * Uses "something" when there is no entity.
     */
    private static String name(@Nullable Entity e) {
        return name(e, "something");
    }

    private static String name(@Nullable Entity e, String none) {
        // The entity's name component is flattened to plain text, and the fallback is used for
        // null.
        return e == null ? none : e.getName().getString();
    }
}
