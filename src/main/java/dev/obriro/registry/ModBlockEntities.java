/*
 * Creates the four block entity types and registers them in the block entity type registry,
 * keeping each one in a public static field for the blocks and other code to use. Each type is
 * bound to exactly one block read from ModBlocks, so those block fields must already be set when
 * this callback runs. Until then the fields here stay null.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.block.entity.MessageCapsuleBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModBlockEntities {

    /**
     * Each of these four fields is null until the registry callback below has run.
     */
    public static BlockEntityType<CoreBlockEntity> CORE;
    public static BlockEntityType<CoreCrafterBlockEntity> CORE_CRAFTER;
    public static BlockEntityType<InfestedChestBlockEntity> INFESTED_CHEST;
    public static BlockEntityType<MessageCapsuleBlockEntity> MESSAGE_CAPSULE;

    private ModBlockEntities() {}

    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The block array is built from the ModBlocks field at the moment this runs, so a null
            // block would bind the type to nothing. Passing null to build means no data-fixer type
            // is attached.
            CORE = BlockEntityType.Builder.of(CoreBlockEntity::new, new Block[]{ModBlocks.CORE}).build(null);
            CORE_CRAFTER = BlockEntityType.Builder.of(CoreCrafterBlockEntity::new, new Block[]{ModBlocks.CORE_CRAFTER}).build(null);
            helper.register(ObriRoMod.id("core"), CORE);
            helper.register(ObriRoMod.id("core_crafter"), CORE_CRAFTER);
            INFESTED_CHEST = BlockEntityType.Builder.of(InfestedChestBlockEntity::new, new Block[]{ModBlocks.INFESTED_CHEST}).build(null);
            helper.register(ObriRoMod.id("infested_chest"), INFESTED_CHEST);
            MESSAGE_CAPSULE = BlockEntityType.Builder.of(MessageCapsuleBlockEntity::new, new Block[]{ModBlocks.MESSAGE_CAPSULE}).build(null);
            helper.register(ObriRoMod.id("message_capsule"), MESSAGE_CAPSULE);
        });
    }
}
