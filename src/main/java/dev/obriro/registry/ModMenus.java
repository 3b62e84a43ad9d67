/*
 * Creates the message capsule menu type inside the menu registry callback and registers it under
 * the mod's id. The static field is filled only in that callback, so it reads null before the
 * event fires.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.menu.MessageCapsuleMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Menu types. The fields stay null until the menu registry event runs. */
public final class ModMenus {

    public static MenuType<MessageCapsuleMenu> MESSAGE_CAPSULE;

    private ModMenus() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.MENU, helper -> {
            // The type builds each menu through the MessageCapsuleMenu constructor reference and
            // uses the default feature flags.
            MESSAGE_CAPSULE = new MenuType<>(MessageCapsuleMenu::new, FeatureFlags.DEFAULT_FLAGS);
            helper.register(ObriRoMod.id("message_capsule"), MESSAGE_CAPSULE);
        });
    }
}
