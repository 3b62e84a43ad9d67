/*
 * Holds the colony's server settings and serves their values to the rest of the mod. One shared
 * builder defines every setting, and SPEC is then built from them. loaded(...) sets a volatile
 * flag when this mod's spec is loaded. The typed get overloads return the live value only while
 * that flag and SPEC.isLoaded() are both true, and otherwise return each setting's default. The
 * helpers below layer conversions on top of get: seconds to ticks, biomass to tenths, and a null
 * string to an empty one.
 */
package dev.obriro.config;

import dev.obriro.colony.ColonyDifficulty;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The colony's server settings. Values are read through {@link #get}, which gives the default
 * while the config is not loaded (for example on a client that has no server config).
 */
public final class ColonyConfig {

    /**
     * One builder collects every setting. SPEC is built from whatever the builder holds when its
     * initializer runs, and static fields initialize in textual order, so every setting has to be
     * declared above SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Read through difficulty(), which falls back to NORMAL while the config is not loaded.
     */
    public static final ModConfigSpec.EnumValue<ColonyDifficulty.Setting> DIFFICULTY =
            BUILDER.comment("Colony difficulty.").defineEnum("difficulty", ColonyDifficulty.Setting.NORMAL);
    /**
     * The floor of 0.0 is what lets a server switch the sap damage off.
     */
    public static final ModConfigSpec.DoubleValue ACIDIC_SAP_DAMAGE =
            BUILDER.comment("Acidic sap damage per hit; 0 turns it off.").defineInRange("acidic_sap_damage", 1.0, 0.0, 100.0);
    /**
     * Stored in ticks, not seconds, so it is read with get, not ticks(). The floor of 1 keeps the
     * interval from ever being zero.
     */
    public static final ModConfigSpec.IntValue ACIDIC_SAP_EVERY_TICKS =
            BUILDER.comment("Ticks between acidic sap hits.").defineInRange("acidic_sap_every_ticks", 20, 1, 1200);
    /**
     * Stored in seconds. Through ticks() the default of 10 becomes 200 ticks, and 0 gives a
     * zero-length dose.
     */
    public static final ModConfigSpec.IntValue ACIDIC_SAP_SECONDS =
            BUILDER.comment("Length of an acidic sap dose, in seconds.").defineInRange("acidic_sap_seconds", 10, 0, 600);
    public static final ModConfigSpec.BooleanValue BREACH_ANY_VEIN =
            BUILDER.comment("Whether breaking any grown vein counts as a breach, not only SubCore cords.").define("breach_any_vein", false);
    /**
     * A distance in blocks. At 0 no unit can be within range.
     */
    public static final ModConfigSpec.IntValue BREACH_CALL_RANGE =
            BUILDER.comment("Range within which free units are called to a breach.").defineInRange("breach_call_range", 48, 0, 256);
    public static final ModConfigSpec.IntValue BREACH_GUARD_SECONDS =
            BUILDER.comment("How long a breach squad guards, in seconds.").defineInRange("breach_guard_seconds", 60, 0, 3600);
    /**
     * Together with the brute count below, this sets the squad size: by default 1 barge and 2
     * brutes make 3 units.
     */
    public static final ModConfigSpec.IntValue BREACH_SQUAD_BARGES =
            BUILDER.comment("Barges sent to guard a breach.").defineInRange("breach_squad_barges", 1, 0, 16);
    public static final ModConfigSpec.IntValue BREACH_SQUAD_BRUTES =
            BUILDER.comment("Brutes sent to guard a breach.").defineInRange("breach_squad_brutes", 2, 0, 16);
    public static final ModConfigSpec.BooleanValue CORD_HIDES =
            BUILDER.comment("Whether exposed SubCore cord cells are hidden.").define("cord_hides", true);
    /**
     * Read as a count of cord cells per call. The floor of 1 means each call checks at least one
     * cell.
     */
    public static final ModConfigSpec.IntValue CORD_HIDE_PER_SECOND =
            BUILDER.comment("Cord cells checked per call.").defineInRange("cord_hide_per_second", 8, 1, 1024);
    /**
     * Seconds. Through ticks() the default 30 becomes 600 ticks.
     */
    public static final ModConfigSpec.IntValue CORD_HIDE_SECONDS =
            BUILDER.comment("How long a cord cell stays open before it is hidden, in seconds.").defineInRange("cord_hide_seconds", 30, 0, 3600);
    public static final ModConfigSpec.IntValue CORD_WIDTH =
            BUILDER.comment("Cord width in blocks.").defineInRange("cord_width", 1, 1, 9);
    /**
     * A radius in chunks around each Core. At 0 only the Core's own chunk falls inside it.
     */
    public static final ModConfigSpec.IntValue CORE_CHUNK_RADIUS =
            BUILDER.comment("Chunk radius each Core keeps loaded.").defineInRange("core_chunk_radius", 2, 0, 8);
    public static final ModConfigSpec.BooleanValue CORE_ENTITIES_LOAD_CHUNKS =
            BUILDER.comment("Whether colony creatures keep chunks loaded.").define("core_entities_load_chunks", true);
    public static final ModConfigSpec.IntValue CORE_ENTITY_CHUNK_CAP =
            BUILDER.comment("Extra chunks a colony's members may keep loaded.").defineInRange("core_entity_chunk_cap", 16, 0, 256);
    /**
     * Through ticks() the default 120 seconds becomes 2400 ticks. 0 turns the Mite release off.
     */
    public static final ModConfigSpec.IntValue CORE_MITE_SECONDS =
            BUILDER.comment("While spreading, the Core lets out one Mite every this many seconds; 0 turns it off.").defineInRange("core_mite_seconds", 120, 0, 86400);
    /**
     * Biomass amounts like this one are meant for tenths(): 50.0 becomes 500 tenths.
     */
    public static final ModConfigSpec.DoubleValue CORE_REBUILD_BIOMASS_PER_PHASE =
            BUILDER.comment("Biomass a Core rebuild costs per phase.").defineInRange("core_rebuild_biomass_per_phase", 50.0, 0.0, 100000.0);
    /**
     * The floor of 1.0 keeps the multiplier from ever being below one.
     */
    public static final ModConfigSpec.DoubleValue CORE_REBUILD_GROWTH =
            BUILDER.comment("Price multiplier for each earlier rebuild.").defineInRange("core_rebuild_growth", 1.5, 1.0, 100.0);
    /**
     * The ripeness threshold and the cost below are separate settings. By default the graft is
     * ripe at 500.0 and costs 100.0, which tenths() turns into 5000 and 1000.
     */
    public static final ModConfigSpec.DoubleValue CRAFTER_UPGRADE_AT =
            BUILDER.comment("Biomass at which the Grafting Root graft is ripe.").defineInRange("crafter_upgrade_at", 500.0, 0.0, 1000000.0);
    public static final ModConfigSpec.DoubleValue CRAFTER_UPGRADE_COST =
            BUILDER.comment("Biomass the graft costs.").defineInRange("crafter_upgrade_cost", 100.0, 0.0, 1000000.0);
    public static final ModConfigSpec.BooleanValue DETECTOR_GIVES_BOOK =
            BUILDER.comment("Whether the Core Detector gives its book once.").define("detector_gives_book", true);
    /**
     * 0 is a special value that widens the search to the whole dimension rather than shrinking it.
     */
    public static final ModConfigSpec.IntValue DETECTOR_RANGE =
            BUILDER.comment("Core Detector range in blocks; 0 searches the whole dimension.").defineInRange("detector_range", 64, 0, 100000);
    /**
     * The spec checks each of the three egg distances only against its own range. It ties none of
     * them to the others.
     */
    public static final ModConfigSpec.IntValue EGG_MAX_DISTANCE =
            BUILDER.comment("Farthest distance of a SubCore egg from its Core.").defineInRange("egg_max_distance", 24, 1, 256);
    public static final ModConfigSpec.IntValue EGG_MIN_DISTANCE =
            BUILDER.comment("Nearest distance of a SubCore egg from its Core.").defineInRange("egg_min_distance", 12, 1, 256);
    public static final ModConfigSpec.IntValue EGG_PREFERRED_DISTANCE =
            BUILDER.comment("Distance new SubCore spots are picked closest to.").defineInRange("egg_preferred_distance", 16, 1, 256);
    /**
     * Damage per second. 0 turns it off.
     */
    public static final ModConfigSpec.DoubleValue GROWTH_DAMAGE =
            BUILDER.comment("Must-Grow damage per second while rooted; 0 turns it off.").defineInRange("growth_damage", 1.0, 0.0, 100.0);
    /**
     * The rewarded grace of 120 seconds and the plain grace below of 60 seconds are separate
     * settings. Through ticks() they become 2400 and 1200 ticks.
     */
    public static final ModConfigSpec.IntValue GROWTH_GRACE_REWARDED_SECONDS =
            BUILDER.comment("Grace in seconds when the Core has quick miasma.").defineInRange("growth_grace_rewarded_seconds", 120, 0, 86400);
    public static final ModConfigSpec.IntValue GROWTH_GRACE_SECONDS =
            BUILDER.comment("Seconds of colony breath before the effect is given.").defineInRange("growth_grace_seconds", 60, 0, 86400);
    public static final ModConfigSpec.IntValue GROWTH_RENEW_ADD_SECONDS =
            BUILDER.comment("Time added per renewal, in seconds.").defineInRange("growth_renew_add_seconds", 30, 0, 86400);
    /**
     * The floor of 1 second keeps the renewal interval from being zero. Through ticks() the
     * default becomes 200 ticks.
     */
    public static final ModConfigSpec.IntValue GROWTH_RENEW_EVERY_SECONDS =
            BUILDER.comment("Seconds between renewals.").defineInRange("growth_renew_every_seconds", 10, 1, 86400);
    public static final ModConfigSpec.IntValue GROWTH_SECONDS =
            BUILDER.comment("Effect length when first given, in seconds.").defineInRange("growth_seconds", 60, 0, 86400);
    public static final ModConfigSpec.IntValue GROWTH_SEEDED_SECONDS =
            BUILDER.comment("Opening mercy, in seconds.").defineInRange("growth_seeded_seconds", 30, 0, 86400);
    public static final ModConfigSpec.IntValue GUARDIAN_PIT_DEPTH =
            BUILDER.comment("Depth of a Guardian's pit trap.").defineInRange("guardian_pit_depth", 3, 1, 16);
    public static final ModConfigSpec.IntValue GUARDIAN_STUN_COOLDOWN_SECONDS =
            BUILDER.comment("Cooldown between stuns, in seconds.").defineInRange("guardian_stun_cooldown_seconds", 10, 0, 3600);
    /**
     * Through ticks() 1 second becomes 20 ticks. 0 turns stuns off.
     */
    public static final ModConfigSpec.IntValue GUARDIAN_STUN_SECONDS =
            BUILDER.comment("How long a stun holds, in seconds; 0 turns stuns off.").defineInRange("guardian_stun_seconds", 1, 0, 60);
    public static final ModConfigSpec.IntValue GUARD_REGROW_SECONDS =
            BUILDER.comment("Wait before a dead SubCore guard regrows, in seconds.").defineInRange("guard_regrow_seconds", 300, 0, 86400);
    public static final ModConfigSpec.DoubleValue HEART_SUBCORE_BOOST =
            BUILDER.comment("Heart health rise per standing SubCore.").defineInRange("heart_subcore_boost", 0.5, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue HERBICIDE_DAMAGE =
            BUILDER.comment("Herbicide damage.").defineInRange("herbicide_damage", 6.0, 0.0, 1000.0);
    public static final ModConfigSpec.IntValue HERBICIDE_RADIUS =
            BUILDER.comment("Herbicide splash radius.").defineInRange("herbicide_radius", 3, 0, 32);
    public static final ModConfigSpec.IntValue HERBICIDE_SLOW_SECONDS =
            BUILDER.comment("Herbicide slowness length, in seconds.").defineInRange("herbicide_slow_seconds", 5, 0, 600);
    /**
     * A total spread over the infection's doses, not a per-dose figure.
     */
    public static final ModConfigSpec.DoubleValue INFECTION_DAMAGE =
            BUILDER.comment("Total infection damage over its doses.").defineInRange("infection_damage", 20.0, 0.0, 1000.0);
    public static final ModConfigSpec.IntValue INFECTION_SECONDS =
            BUILDER.comment("Infection length, in seconds.").defineInRange("infection_seconds", 10, 0, 600);
    public static final ModConfigSpec.DoubleValue INSANITY_CORE_DAMAGE =
            BUILDER.comment("Hurt at the centre of the keep-out circle.").defineInRange("insanity_core_damage", 4.0, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue INSANITY_DRIFT =
            BUILDER.comment("Drift strength away from the Core outside the circle.").defineInRange("insanity_drift", 0.05, 0.0, 10.0);
    /**
     * A radius in blocks. 0 turns the circle off, whatever the two switches below say.
     */
    public static final ModConfigSpec.DoubleValue INSANITY_KEEP_OUT =
            BUILDER.comment("Keep-out circle radius; 0 turns it off.").defineInRange("insanity_keep_out", 8.0, 0.0, 256.0);
    public static final ModConfigSpec.BooleanValue INSANITY_KEEP_OUT_DAMAGE =
            BUILDER.comment("Whether the keep-out circle hurts.").define("insanity_keep_out_damage", true);
    public static final ModConfigSpec.BooleanValue INSANITY_KEEP_OUT_PUSH =
            BUILDER.comment("Whether the keep-out circle pushes back.").define("insanity_keep_out_push", true);
    public static final ModConfigSpec.DoubleValue INSANITY_REACH =
            BUILDER.comment("How far the mad swing at prey; 0 turns it off.").defineInRange("insanity_reach", 3.0, 0.0, 64.0);
    public static final ModConfigSpec.IntValue INSANITY_SECONDS =
            BUILDER.comment("Insanity effect length, in seconds.").defineInRange("insanity_seconds", 30, 0, 3600);
    public static final ModConfigSpec.BooleanValue INSANITY_SWAY =
            BUILDER.comment("Camera sway while mad (client).").define("insanity_sway", true);
    /**
     * Blocks from a player. At 0 a player has to stand at distance zero.
     */
    public static final ModConfigSpec.IntValue KILL_DROPS_NEAR_PLAYER_BLOCKS =
            BUILDER.comment("A player within this many blocks keeps colony-kill drops on the ground.").defineInRange("kill_drops_near_player_blocks", 16, 0, 256);
    public static final ModConfigSpec.BooleanValue MIASMA_BIOME =
            BUILDER.comment("Miasma biome look.").define("miasma_biome", true);
    public static final ModConfigSpec.DoubleValue MIASMA_FOG_FAR =
            BUILDER.comment("Far fog distance for a fully shifted player.").defineInRange("miasma_fog_far", 48.0, 0.0, 1024.0);
    public static final ModConfigSpec.DoubleValue MIASMA_FOG_NEAR =
            BUILDER.comment("Near fog distance for a fully shifted player.").defineInRange("miasma_fog_near", 8.0, 0.0, 1024.0);
    public static final ModConfigSpec.IntValue MIASMA_NAUSEA_AFTER_SECONDS =
            BUILDER.comment("Seconds inside the cloud before nausea.").defineInRange("miasma_nausea_after_seconds", 30, 0, 3600);
    /**
     * 1 is the mildest level and 0 turns nausea off, so this is not a raw effect amplifier.
     */
    public static final ModConfigSpec.IntValue MIASMA_NAUSEA_LEVEL =
            BUILDER.comment("Nausea level, 1 the mildest; 0 turns it off.").defineInRange("miasma_nausea_level", 1, 0, 10);
    public static final ModConfigSpec.IntValue MIASMA_NAUSEA_SECONDS =
            BUILDER.comment("Nausea length, in seconds.").defineInRange("miasma_nausea_seconds", 10, 0, 3600);
    public static final ModConfigSpec.BooleanValue MIASMA_SHIFT =
            BUILDER.comment("Miasma fog and colour shift.").define("miasma_shift", true);
    public static final ModConfigSpec.IntValue MITE_COUNT =
            BUILDER.comment("Mites a standing SubCore lets out.").defineInRange("mite_count", 3, 0, 64);
    public static final ModConfigSpec.IntValue PHASE1_WORKERS =
            BUILDER.comment("Workers from phase 1.").defineInRange("phase1_workers", 2, 0, 64);
    public static final ModConfigSpec.IntValue PHASE2_WORKERS =
            BUILDER.comment("Extra workers from phase 2.").defineInRange("phase2_workers", 1, 0, 64);
    public static final ModConfigSpec.IntValue PHASE3_WORKERS =
            BUILDER.comment("Extra workers from phase 3.").defineInRange("phase3_workers", 1, 0, 64);
    /**
     * Counted on top of a first barge, so the default 1 means 2 barges.
     */
    public static final ModConfigSpec.IntValue PHASE4_BARGES =
            BUILDER.comment("Barges beyond the first from phase 4.").defineInRange("phase4_barges", 1, 0, 64);
    /**
     * Counted on top of the first two brutes, so the default 1 means 3 brutes.
     */
    public static final ModConfigSpec.IntValue PHASE4_BRUTES =
            BUILDER.comment("Brutes beyond the first two from phase 4.").defineInRange("phase4_brutes", 1, 0, 64);
    public static final ModConfigSpec.IntValue PHASE4_ROOT_BLOCKS =
            BUILDER.comment("Most blocks the Revelation root maze paves.").defineInRange("phase4_root_blocks", 256, 0, 100000);
    public static final ModConfigSpec.IntValue PHASE4_WORKERS =
            BUILDER.comment("Extra workers from phase 4.").defineInRange("phase4_workers", 1, 0, 64);
    public static final ModConfigSpec.IntValue PHASE7_EXTRA_SUBCORES =
            BUILDER.comment("Extra SubCore slots from Seeding on.").defineInRange("phase7_extra_subcores", 2, 0, 64);
    /**
     * The player scale has three settings: this base, an amount added per extra player, and a cap
     * on how many players are counted.
     */
    public static final ModConfigSpec.DoubleValue PLAYERS_SCALE_BASE =
            BUILDER.comment("Player scale base.").defineInRange("players_scale_base", 1.0, 0.0, 100.0);
    public static final ModConfigSpec.IntValue PLAYERS_SCALE_MAX_PLAYERS =
            BUILDER.comment("Most players counted for the player scale.").defineInRange("players_scale_max_players", 8, 1, 1000);
    public static final ModConfigSpec.DoubleValue PLAYERS_SCALE_PER_PLAYER =
            BUILDER.comment("Added to the player scale per extra player.").defineInRange("players_scale_per_player", 0.5, 0.0, 100.0);
    /**
     * Biomass per block. tenths() turns the default 1.0 into 10.
     */
    public static final ModConfigSpec.DoubleValue ROOM_COST_PER_BLOCK =
            BUILDER.comment("Biomass per grown room block.").defineInRange("room_cost_per_block", 1.0, 0.0, 100000.0);
    /**
     * Stored in ticks and read with get. The floor of 1 keeps the step interval from being zero.
     */
    public static final ModConfigSpec.IntValue ROOM_GROW_TICKS =
            BUILDER.comment("Ticks between room growth steps.").defineInRange("room_grow_ticks", 10, 1, 72000);
    public static final ModConfigSpec.IntValue SAP_TORCH_RADIUS =
            BUILDER.comment("Sap torch radius.").defineInRange("sap_torch_radius", 4, 0, 64);
    public static final ModConfigSpec.IntValue SAP_TORCH_SECONDS =
            BUILDER.comment("Sap torch effect length, in seconds.").defineInRange("sap_torch_seconds", 30, 0, 3600);
    /**
     * The cap of 0.99 keeps the extra slow below 1.
     */
    public static final ModConfigSpec.DoubleValue SAP_WEB_SLOW_EXTRA =
            BUILDER.comment("Extra Sap Web slow, from 0 to below 1.").defineInRange("sap_web_slow_extra", 0.4, 0.0, 0.99);
    public static final ModConfigSpec.IntValue SEVERED_CALL_RANGE =
            BUILDER.comment("Range a free unit may be picked from for mending.").defineInRange("severed_call_range", 48, 0, 256);
    public static final ModConfigSpec.BooleanValue SEVERED_DRAWS_UNITS =
            BUILDER.comment("Whether cut-off carcasses draw units to mend them.").define("severed_draws_units", true);
    public static final ModConfigSpec.IntValue SMOKER_RADIUS =
            BUILDER.comment("Smoker radius.").defineInRange("smoker_radius", 6, 0, 64);
    public static final ModConfigSpec.IntValue SMOKER_SECONDS =
            BUILDER.comment("Smoker length, in seconds.").defineInRange("smoker_seconds", 30, 0, 3600);
    public static final ModConfigSpec.IntValue SPORE_LEARNED_FORGET_SECONDS =
            BUILDER.comment("Age after which learned spore spots are forgotten, in seconds.").defineInRange("spore_learned_forget_seconds", 3600, 0, 864000);
    /**
     * 0 turns learning off entirely.
     */
    public static final ModConfigSpec.IntValue SPORE_LEARNED_MAX =
            BUILDER.comment("Most learned spore spots per Core; 0 turns learning off.").defineInRange("spore_learned_max", 16, 0, 1024);
    /**
     * Read through string(), so a null comes back as "". SporeCompat and SporeRules treat this
     * value as a namespace to match against block, damage type and effect keys. Left blank,
     * SporeCompat.busy and SporeRules.sporesDeath return false without checking anything else.
     */
    public static final ModConfigSpec.ConfigValue<String> SPORE_MOD_ID =
            BUILDER.comment("Mod id whose gas mask look is borrowed; blank turns it off.").define("spore_mod_id", "");
    public static final ModConfigSpec.DoubleValue SUBCORE_COST =
            BUILDER.comment("Biomass one SubCore egg costs.").defineInRange("subcore_cost", 200.0, 0.0, 1000000.0);
    public static final ModConfigSpec.IntValue SUBCORE_MAX =
            BUILDER.comment("Most SubCores a Core keeps.").defineInRange("subcore_max", 4, 0, 64);
    public static final ModConfigSpec.IntValue SUBCORE_ROOT_DEPTH =
            BUILDER.comment("SubCore root depth in layers.").defineInRange("subcore_root_depth", 6, 0, 64);
    public static final ModConfigSpec.DoubleValue SUBCORE_ROOT_LEAN =
            BUILDER.comment("How far the deepest root layer leans toward the Core.").defineInRange("subcore_root_lean", 0.5, 0.0, 1.0);
    public static final ModConfigSpec.IntValue SUBCORE_ROOT_TOP_RADIUS =
            BUILDER.comment("Root radius at the top layer.").defineInRange("subcore_root_top_radius", 2, 0, 16);
    public static final ModConfigSpec.IntValue THRALL_CARCASS_MAX =
            BUILDER.comment("Most carcass trees made of one colony's thralls.").defineInRange("thrall_carcass_max", 4, 0, 256);
    /**
     * The count before the difficulty scales it, so the effective cap may differ from this value.
     */
    public static final ModConfigSpec.IntValue THRALL_MAX_ALIVE =
            BUILDER.comment("Most live thralls of one colony, before the difficulty scales it.").defineInRange("thrall_max_alive", 6, 0, 256);
    /**
     * A probability from 0.0 to 1.0.
     */
    public static final ModConfigSpec.DoubleValue THRALL_SEEK_PLAYER_CHANCE =
            BUILDER.comment("Chance that a unit hunts a noticed player.").defineInRange("thrall_seek_player_chance", 0.25, 0.0, 1.0);
    public static final ModConfigSpec.IntValue THRALL_SEEK_PLAYER_RANGE =
            BUILDER.comment("Range within which a unit notices a huntable player.").defineInRange("thrall_seek_player_range", 24, 0, 256);
    public static final ModConfigSpec.IntValue THRALL_SEEK_PLAYER_RETRY_SECONDS =
            BUILDER.comment("Ignore period after a unit declines, in seconds.").defineInRange("thrall_seek_player_retry_seconds", 60, 0, 86400);
    public static final ModConfigSpec.DoubleValue TURRET_BLAST_DAMAGE =
            BUILDER.comment("Turret bolt blast damage.").defineInRange("turret_blast_damage", 4.0, 0.0, 1000.0);
    /**
     * The floor of 1 means every burst fires at least one bolt.
     */
    public static final ModConfigSpec.IntValue TURRET_BURST_BOLTS =
            BUILDER.comment("Bolts per turret burst.").defineInRange("turret_burst_bolts", 3, 1, 32);
    public static final ModConfigSpec.IntValue TURRET_BURST_GAP_TICKS =
            BUILDER.comment("Ticks between burst bolts.").defineInRange("turret_burst_gap_ticks", 5, 0, 200);
    public static final ModConfigSpec.DoubleValue TURRET_CLEAR_RANGE =
            BUILDER.comment("Range within which turrets clear blocks.").defineInRange("turret_clear_range", 16.0, 0.0, 128.0);
    public static final ModConfigSpec.DoubleValue TURRET_DAMAGE =
            BUILDER.comment("Turret direct-hit damage.").defineInRange("turret_damage", 4.0, 0.0, 1000.0);
    public static final ModConfigSpec.DoubleValue TURRET_REBUILD_BIOMASS =
            BUILDER.comment("Biomass a turret rebuild costs.").defineInRange("turret_rebuild_biomass", 50.0, 0.0, 1000000.0);
    public static final ModConfigSpec.DoubleValue UNIT_UPGRADE_COST =
            BUILDER.comment("Biomass one unit upgrade costs.").defineInRange("unit_upgrade_cost", 50.0, 0.0, 1000000.0);
    public static final ModConfigSpec.IntValue WORM_DROPS_NEAR_PLAYER_BLOCKS =
            BUILDER.comment("A slain worm drops loot only with a player within this many blocks.").defineInRange("worm_drops_near_player_blocks", 16, 0, 256);

    /**
     * Built after every setting above is defined. Its identity is what loaded(...) compares
     * against.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /** True once the server config has been loaded. */
    private static volatile boolean loaded;

    /**
     * Holds only static state, so the class is never instantiated.
     */
    private ColonyConfig() {
    }

    /** Called on loading and reloading; only this mod's spec counts. */
    public static void loaded(ModConfig config) {
        // The loading handler may also receive other mods' configs, so only this exact spec,
        // matched by identity, sets the flag.
        if (config.getSpec() == SPEC) {
            // Written to a volatile field so that other threads reading values see the change. The
            // shown code never sets it back to false.
            loaded = true;
        }
    }

    /** The value, or its default while the config is not loaded. */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // Both checks must hold before the live value is used. Before the loading event, or on a
        // client with no server config, DIFFICULTY comes back as NORMAL.
        return loaded && SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /** A whole-number value, or its default while the config is not loaded. */
    public static int get(ModConfigSpec.IntValue value) {
        // Java picks this overload over the generic one for IntValue arguments because it is more
        // specific. It returns a primitive int, so callers need no unboxing.
        return loaded && SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /** A decimal value, or its default while the config is not loaded. */
    public static double get(ModConfigSpec.DoubleValue value) {
        // Picked for DoubleValue arguments. It uses the same loaded check as the generic overload.
        return loaded && SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /** A switch, or its default while the config is not loaded. */
    public static boolean get(ModConfigSpec.BooleanValue value) {
        // Picked for BooleanValue arguments. For example, CORD_HIDES reads true before loading.
        return loaded && SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /** A value in seconds, as ticks. */
    public static int ticks(ModConfigSpec.IntValue seconds) {
        // 20 ticks per second: 30 seconds becomes 600 ticks. The largest seconds range above is
        // 864000, which gives 17,280,000 ticks and fits in an int.
        return get(seconds) * 20;
    }

    /** A biomass amount in whole units, as tenths of biomass. */
    public static long tenths(ModConfigSpec.ConfigValue<? extends Number> biomass) {
        // The parameter type matches the generic get, which keeps the loaded fallback. That lets
        // the method take DoubleValue and IntValue alike. 1.5 biomass becomes 15 tenths.
        // Math.round rounds halves upward, so 0.05 becomes 0.5 and then 1.
        return Math.round(get(biomass).doubleValue() * 10.0);
    }

    /** A string value, never null. */
    public static String string(ModConfigSpec.ConfigValue<String> value) {
        String text = get(value);
        // A null value becomes "", so callers can call isBlank() or equals on the result without a
        // null check.
        return text == null ? "" : text;
    }

    /** The difficulty setting. */
    public static ColonyDifficulty.Setting difficulty() {
        // Goes through the generic get, so it is NORMAL until the config loads.
        return get(DIFFICULTY);
    }
}
