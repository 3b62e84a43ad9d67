/*
 * Registers the colony's entity types and their spawn eggs, and hands both out afterwards. The
 * entity-type callback fills the static type fields. The item callback builds the eggs, whose
 * spawn lambdas read those fields only when an egg is used. Each egg made through egg() is also
 * indexed by entity id in EGGS, which eggOf uses for pick results. Attributes and the creative tab
 * read the same fields in their own events, so those handlers rely on registration having already
 * set them.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.HerbicideEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.entity.SapGlobEntity;
import dev.obriro.item.CoreSpawnEggItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Entity types, the spawn eggs and the roof-turret kit. The fields stay null until the matching
 * registry event runs.
 */
public final class ModEntities {

    /**
     * Each type field is assigned once, from the value type() returns, inside the entity-type
     * callback; code reading it earlier sees null.
     */
    public static EntityType<CoreWorkerEntity> WORKER;
    public static EntityType<CoreBruteEntity> BRUTE;
    public static EntityType<CoreBargeEntity> BARGE;
    public static EntityType<CoreTurretEntity> TURRET;
    public static EntityType<CoreBoltEntity> BOLT;
    public static EntityType<MeteorEntity> METEOR;
    public static EntityType<MessageCapsuleEntity> MESSAGE_CAPSULE_FALL;
    public static EntityType<CoreGrowthEntity> GROWTH;
    public static EntityType<CoreHeartEntity> HEART;
    public static EntityType<CoreSubCoreEntity> SUB_CORE;
    public static EntityType<CoreWormEntity> WORM;
    public static EntityType<OfferingTendrilEntity> OFFERING_TENDRIL;
    public static EntityType<CoreMiteEntity> MITE;
    public static EntityType<CoreVineEntity> WRAPPING_VINE;
    public static EntityType<CoreGuardianEntity> GUARDIAN;
    public static EntityType<InfectedCarcassEntity> INFECTED_CARCASS;
    public static EntityType<SapGlobEntity> SAP_GLOB;
    public static EntityType<HerbicideEntity> HERBICIDE;

    /**
     * Sub-core egg; unlike the eggs made by egg(), it is not put in EGGS, so eggOf gives an empty
     * stack for the sub-core type.
     */
    public static Item SUB_CORE_SPAWN_EGG;
    /** Roof-turret kit; each stack carries the id of its Core. */
    public static Item TURRET_DEPLOYMENT;
    /** The creatures' eggs, by entity type id. */
    private static final Map<ResourceLocation, Item> EGGS = new HashMap<>();

    private ModEntities() {
    }

    /**
     * Called for each registry event; each register call acts only when the event is for its own
     * registry, so the entity block and the item block run in different calls.
     */
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Size pairs are width then height in blocks; the worker is 0.6 wide and 1.95 tall.
            WORKER = type(helper, "worker", EntityType.Builder.of(CoreWorkerEntity::new, MobCategory.MISC).sized(0.6F, 1.95F));
            BRUTE = type(helper, "brute", EntityType.Builder.of(CoreBruteEntity::new, MobCategory.MISC).sized(0.6F, 1.95F));
            BARGE = type(helper, "barge", EntityType.Builder.of(CoreBargeEntity::new, MobCategory.MISC).sized(0.6F, 1.99F));
            TURRET = type(helper, "turret", EntityType.Builder.of(CoreTurretEntity::new, MobCategory.MISC).sized(1.0F, 1.0F));
            BOLT = type(helper, "bolt", EntityType.Builder.<CoreBoltEntity>of(CoreBoltEntity::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
            METEOR = type(helper, "meteor", EntityType.Builder.<MeteorEntity>of(MeteorEntity::new, MobCategory.MISC).sized(2.0F, 2.0F));
            MESSAGE_CAPSULE_FALL = type(helper, "message_capsule_fall",
                    EntityType.Builder.<MessageCapsuleEntity>of(MessageCapsuleEntity::new, MobCategory.MISC).sized(1.0F, 1.0F));
            GROWTH = type(helper, "growth", EntityType.Builder.of(CoreGrowthEntity::new, MobCategory.MISC).sized(1.0F, 1.5F));
            HEART = type(helper, "heart", EntityType.Builder.of(CoreHeartEntity::new, MobCategory.MISC).sized(1.2F, 1.2F));
            SUB_CORE = type(helper, "sub_core", EntityType.Builder.of(CoreSubCoreEntity::new, MobCategory.MISC).sized(1.0F, 1.0F));
            WORM = type(helper, "worm", EntityType.Builder.of(CoreWormEntity::new, MobCategory.MISC).sized(1.0F, 1.0F));
            OFFERING_TENDRIL = type(helper, "offering_tendril",
                    EntityType.Builder.<OfferingTendrilEntity>of(OfferingTendrilEntity::new, MobCategory.MISC).sized(0.5F, 1.0F));
            MITE = type(helper, "mite", EntityType.Builder.of(CoreMiteEntity::new, MobCategory.MISC).sized(0.4F, 0.3F));
            WRAPPING_VINE = type(helper, "wrapping_vine", EntityType.Builder.of(CoreVineEntity::new, MobCategory.MISC).sized(0.6F, 1.0F));
            GUARDIAN = type(helper, "guardian", EntityType.Builder.of(CoreGuardianEntity::new, MobCategory.MISC).sized(1.4F, 0.9F));
            INFECTED_CARCASS = type(helper, "infected_carcass",
                    EntityType.Builder.<InfectedCarcassEntity>of(InfectedCarcassEntity::new, MobCategory.MISC).sized(1.0F, 2.0F));
            SAP_GLOB = type(helper, "sap_glob", EntityType.Builder.<SapGlobEntity>of(SapGlobEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
            HERBICIDE = type(helper, "herbicide", EntityType.Builder.<HerbicideEntity>of(HerbicideEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
        });

        event.register(Registries.ITEM, helper -> {
            // The two numbers are the egg's body and spot colours, in the order egg() passes them.
            // When ColonySubCores.takerOf finds a Core for the spot, that Core is asked to adopt a
            // sub-core there, and the egg succeeds only if adoptStanding returns non-null. With no
            // such Core, a plain sub-core is spawned instead.
            SUB_CORE_SPAWN_EGG = new CoreSpawnEggItem(0x1A1026, 0x7A2E8E,
                    (level, at, facing, player) -> ColonySubCores.takerOf(level, at)
                            .map(core -> core.subCores().adoptStanding(core, level, at) != null)
                            .orElseGet(() -> spawn(SUB_CORE, level, at, facing, player)), new Item.Properties());
            helper.register(ObriRoMod.id("sub_core_spawn_egg"), SUB_CORE_SPAWN_EGG);
            // The colony's other creatures get their eggs too; each spawned body joins the nearest Core.
            egg(helper, "worker", () -> WORKER, 0x3B2A1E, 0x8FD14F);
            egg(helper, "brute", () -> BRUTE, 0x2E2A24, 0xB23A2E);
            egg(helper, "barge", () -> BARGE, 0x4A3B2C, 0xD9C27A);
            egg(helper, "growth", () -> GROWTH, 0x2F4A1C, 0xA8E05F);
            egg(helper, "heart", () -> HEART, 0x4A1020, 0xE0506A);
            egg(helper, "mite", () -> MITE, 0x1E1A14, 0x7A6A4A);
            egg(helper, "worm", () -> WORM, 0x5A3A2A, 0xC08A5A);
            egg(helper, "wrapping_vine", () -> WRAPPING_VINE, 0x1F3A14, 0x5FA03A);
            egg(helper, "guardian", () -> GUARDIAN, 0x141414, 0x9A2A8E);
            // A plain item limited to one per stack.
            TURRET_DEPLOYMENT = new Item(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("turret_deployment"), TURRET_DEPLOYMENT);
        });
    }

    /** A spawn egg for a creature, registered as {@code <name>_spawn_egg}; its type is read when it is used. */
    private static void egg(RegisterEvent.RegisterHelper<Item> helper, String name, Supplier<EntityType<?>> type,
                            int body, int spots) {
        // The type is looked up through the supplier on each use rather than when the egg is
        // built.
        CoreSpawnEggItem egg = new CoreSpawnEggItem(body, spots,
                (level, at, facing, player) -> spawn(type.get(), level, at, facing, player), new Item.Properties());
        helper.register(ObriRoMod.id(name + "_spawn_egg"), egg);
        // EGGS is keyed by the bare creature id, such as worker, not by the egg's own
        // worker_spawn_egg id, so it matches the entity type's registry key looked up in eggOf.
        EGGS.put(ObriRoMod.id(name), egg);
    }

    /** A creature's own spawn egg, as its pick result; empty for a type without one. */
    public static ItemStack eggOf(EntityType<?> type) {
        // A type with no entry, including any type registered without going through egg(), falls
        // through to ItemStack.EMPTY.
        Item egg = EGGS.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return egg == null ? ItemStack.EMPTY : new ItemStack(egg);
    }

    /** Builds the type under its core_colony id and registers it. */
    private static <T extends Entity> EntityType<T> type(RegisterEvent.RegisterHelper<EntityType<?>> helper, String name,
            EntityType.Builder<T> builder) {
        // The builder and the registry get the same core_colony id, one as a string and one as a
        // resource location.
        EntityType<T> type = builder.build(ObriRoMod.id(name).toString());
        helper.register(ObriRoMod.id(name), type);
        return type;
    }

    /** A spawn egg's placement of its creature. */
    private static boolean spawn(EntityType<?> type, ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        // The body is centred on the block's x and z at the block's own y: a spot at (10, 64, -3)
        // puts it at (10.5, 64, -2.5), with pitch 0.
        Entity body = type.create(level);
        // A null from create leaves the level untouched and reports failure to the egg.
        if (body == null) {
            return false;
        }
        // Stands on the spot's floor, facing the way the player faced.
        body.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, facing.toYRot(), 0.0F);
        // A mob is finalized as the host's eggs do (its own finalizeSpawn joins it); other linked bodies join here.
        if (body instanceof Mob mob) {
            // Difficulty is read at the spawn block, and null spawn group data is passed.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.SPAWN_EGG, null);
        } else if (body instanceof CoreLinked linked) {
            // The else keeps a linked mob from also being joined here.
            linked.obriRo$joinOnSpawn(level, MobSpawnType.SPAWN_EGG);
        }
        // The egg's result is whatever addFreshEntity reports, so a refused add counts as a failed
        // placement.
        return level.addFreshEntity(body);
    }

    /** Attributes for every living type. */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Eleven types get attribute sets here, each built fresh from its class's
        // createAttributes; bolt, meteor, capsule, tendril, carcass, sap glob and herbicide get
        // none.
        event.put(WORKER, CoreWorkerEntity.createAttributes().build());
        event.put(BRUTE, CoreBruteEntity.createAttributes().build());
        event.put(BARGE, CoreBargeEntity.createAttributes().build());
        event.put(TURRET, CoreTurretEntity.createAttributes().build());
        event.put(GROWTH, CoreGrowthEntity.createAttributes().build());
        event.put(HEART, CoreHeartEntity.createAttributes().build());
        event.put(SUB_CORE, CoreSubCoreEntity.createAttributes().build());
        event.put(WORM, CoreWormEntity.createAttributes().build());
        event.put(MITE, CoreMiteEntity.createAttributes().build());
        event.put(WRAPPING_VINE, CoreVineEntity.createAttributes().build());
        event.put(GUARDIAN, CoreGuardianEntity.createAttributes().build());
    }

    /** Spawn eggs also go to the host's spawn egg tab. */
    public static void fillCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left alone; the eggs go into the spawn egg tab in the order spawnEggs
        // returns them.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            spawnEggs().forEach(event::accept);
        }
    }

    /** Every spawn egg, in registration order. */
    public static List<? extends Item> spawnEggs() {
        // The list is owned by CoreSpawnEggItem, not kept here like EGGS.
        return CoreSpawnEggItem.all();
    }
}
