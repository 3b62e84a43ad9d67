package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.menu.MessageCapsuleMenu;

import launcher.Launcher;
import launcher.Session;

import org.junit.jupiter.api.Test;

/** A landed message capsule opens its message when a player uses it. */
class MessageCapsuleTest {
    @Test
    void usingTheCapsuleOpensItsMenu() {
        Session s = Launcher.start(false);
        String out = s.run("tp -200.5 64 40.5", "place -200 64 43 core_colony:message_capsule", "use -200 64 43");
        assertTrue(out.contains("opened the menu"), out);
        assertInstanceOf(MessageCapsuleMenu.class, s.player.containerMenu);
    }
}
