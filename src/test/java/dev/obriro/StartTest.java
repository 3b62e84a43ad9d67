/*
 * Starts one server session through the launcher and checks the running game against the mod's
 * code. It reflects over the registry holder classes, maps each static field's declared type to a
 * registry, and requires the value to be registered under the mod's namespace. It also checks the
 * listed effects, the armour material and the attachment, the /obriro command tree, and a ping
 * reply. A second session, started for the client, is checked for entity renderers and for payload
 * handling.
 */
package dev.obriro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.PleasantSmell;
import dev.obriro.colony.Stun;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;
import dev.obriro.registry.ModSounds;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import launcher.Launcher;
import launcher.Session;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J0: the host starts the mod through the launcher; every registry holds the mod's entries and the commands answer. */
class StartTest {
    /**
     * The shared session is created once before any test runs; the client test starts its own
     * session instead.
     */
    private static Session session;

    @BeforeAll
    static void start() {
        // The client test passes true and reads the client of the session it gets back, while this
        // session serves the server-side checks.
        session = Launcher.start(false);
    }

    @Test
    void everyEntryTheModHoldsIsInItsRegistry() {
        List<String> missing = new ArrayList<>();
        int checked = 0;
        for (Class<?> holder : List.of(ModBlocks.class, ModEntities.class, ModBlockEntities.class, ModMenus.class,
                ModSounds.class, ModParticles.class)) {
            // getFields returns only public fields, so the holders' private constructors and
            // helper methods never reach the loop.
            for (Field field : holder.getFields()) {
                // field.get(null) below needs a static field; an instance field would throw.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                Object value;
                try {
                    value = field.get(null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                Registry<?> registry = registryOf(field.getType());
                // Fields whose type maps to no registry are skipped and not counted in checked.
                if (registry == null) continue;
                checked++;
                // A field that is still null, or a value its registry does not know, gives a null
                // id and is reported as "-> null".
                ResourceLocation id = value == null ? null : key(registry, value);
                // An entry registered under any other namespace is reported as missing too.
                if (id == null || !id.getNamespace().equals(ObriRoMod.MOD_ID)) {
                    missing.add(holder.getSimpleName() + "." + field.getName() + " -> " + id);
                }
            }
        }
        // These constants are resource keys rather than registered objects, so they are looked up
        // by key instead of by value.
        for (ResourceKey<MobEffect> effect : List.of(CoreInfection.EFFECT, CoreMustGrow.EFFECT, CoreMustGrow.HIDDEN,
                ColonyInsanity.EFFECT, AcidicSap.EFFECT, AcidicSap.STUCK_EFFECT, PleasantSmell.EFFECT, Stun.EFFECT)) {
            if (!BuiltInRegistries.MOB_EFFECT.containsKey(effect)) missing.add(effect.location().toString());
        }
        if (!BuiltInRegistries.ARMOR_MATERIAL.containsKey(ObriRoMod.id("gas_mask"))) missing.add("armour material gas_mask");
        if (!NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(ObriRoMod.id("thrall"))) missing.add("attachment thrall");
        assertTrue(missing.isEmpty(), "not registered under core_colony: " + missing);
        // Stops the test from passing without checking anything: if reflection or type matching
        // read too few fields, missing could stay empty while checked stays low.
        assertTrue(checked > 70, "the registry fields were read: " + checked);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ObriRoMod.id("core")), "the Core block");
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ObriRoMod.id("worker")), "the worker");
    }

    @Test
    void theObriroCommandTreeIsThereAndPingAnswers() {
        // getChild returns null when the root has no literal "obriro" node, and the next assertion
        // catches that.
        CommandNode<CommandSourceStack> root = session.server.getCommands().getDispatcher().getRoot().getChild("obriro");
        assertNotNull(root, "/obriro is registered");
        assertNotNull(root.getChild("ping"), "/obriro ping");
        String out = session.run("/obriro ping");
        // The expected reply assumes no Core has been spawned in this session; strip removes
        // surrounding whitespace from the captured output.
        assertEquals("[chat to Dev] There is no Core Tree in this dimension.", out.strip());
    }

    @Test
    void theClientRegistersARendererForEveryCreatureAndReceivesPayloads() {
        // Started with true, so its client field holds the entity renderer map read below.
        Session client = Launcher.start(true);
        List<String> without = new ArrayList<>();
        for (Field field : ModEntities.class.getFields()) {
            // Only fields declared exactly as EntityType are checked; a field typed as a subclass
            // would be skipped.
            if (field.getType() == EntityType.class) {
                try {
                    if (!client.client.entityRenderers.containsKey((EntityType<?>) field.get(null))) without.add(field.getName());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue(without.isEmpty(), "no renderer for " + without);
        // A payload crosses through its codec to the client handler, and the struggle back to the server.
        ColonyNetwork.send(client.player, new ColonyNetwork.CoreMarker(ObriRoMod.id("somewhere"), new BlockPos(1, -2, 3), 40));
        // Read straight after send, so the payload must reach the client handler's static state
        // before send returns.
        assertEquals(new BlockPos(1, -2, 3), ColonyNetwork.OnClient.markerCore);
        assertEquals(40, ColonyNetwork.OnClient.markerTicksLeft);
        ColonyNetwork.send(client.player, new ColonyNetwork.ClaimedChests(BlockPos.ZERO, List.of(new BlockPos(5, 64, 5))));
        assertEquals(List.of(new BlockPos(5, 64, 5)), ColonyNetwork.OnClient.claimedChests.get(BlockPos.ZERO));
        // Sending the same core position with an empty list removes its entry, so the whole map
        // ends up empty.
        ColonyNetwork.send(client.player, new ColonyNetwork.ClaimedChests(BlockPos.ZERO, List.of()));
        assertTrue(ColonyNetwork.OnClient.claimedChests.isEmpty(), "an empty list clears the marks");
    }

    // The registry that holds values of the field's type, or null for other fields.
    private static Registry<?> registryOf(Class<?> type) {
        Map<Class<?>, Registry<?>> registries = Map.of(Block.class, BuiltInRegistries.BLOCK, Item.class, BuiltInRegistries.ITEM,
                EntityType.class, BuiltInRegistries.ENTITY_TYPE, BlockEntityType.class, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                MenuType.class, BuiltInRegistries.MENU, SoundEvent.class, BuiltInRegistries.SOUND_EVENT,
                ParticleType.class, BuiltInRegistries.PARTICLE_TYPE, CreativeModeTab.class, BuiltInRegistries.CREATIVE_MODE_TAB);
        for (Map.Entry<Class<?>, Registry<?>> entry : registries.entrySet()) {
            // isAssignableFrom also matches subclasses: a field typed SimpleParticleType, such as
            // ModParticles.THORN, maps to the particle type registry.
            if (entry.getKey().isAssignableFrom(type)) return entry.getValue();
        }
        // Null tells the caller to skip the field without counting it.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceLocation key(Registry<T> registry, Object value) {
        // registryOf chose the registry from the field's type, so the value fits the cast. An
        // empty Optional from an unregistered value becomes null.
        return registry.getResourceKey((T) value).map(ResourceKey::location).orElse(null);
    }
}
