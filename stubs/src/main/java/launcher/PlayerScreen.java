// Stands in for the host's launcher: what reaches the player's screen through its connection, printed one line each.
package launcher;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/** The player's end of the connection: sounds are printed (and played by the client when it runs), an opened book prints its title and pages. */
final class PlayerScreen implements ClientGamePacketListener {
    private final ServerPlayer player;
    private final ClientSide client;

    PlayerScreen(ServerPlayer player, ClientSide client) {
        this.player = player;
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    void receive(Packet<?> packet) {
        if (packet instanceof ClientboundSoundPacket || packet instanceof ClientboundOpenBookPacket
                || packet instanceof ClientboundOpenScreenPacket) {
            ((Packet<ClientGamePacketListener>) packet).handle(this);
        } else {
            System.out.println("[packet to " + name() + "] " + packet);
        }
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        System.out.println("[sound to " + name() + "] " + packet.getSound().value().getLocation() + " " + packet.getSource()
                + " at " + packet.getX() + " " + packet.getY() + " " + packet.getZ() + " volume " + packet.getVolume());
        // With the client running, it plays the sound too.
        if (client != null) {
            client.playSound(packet.getSound().value().getLocation(), packet.getSource(), packet.getX(), packet.getY(),
                    packet.getZ(), packet.getVolume(), packet.getPitch(), packet.getSeed());
        }
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        // The server already printed the menu it opened; with the client running, its screen opens there.
        if (client != null) client.openScreen(packet);
    }

    @Override
    public void handleOpenBook(ClientboundOpenBookPacket packet) {
        ItemStack book = player.getItemInHand(packet.getHand());
        WrittenBookContent content = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null) {
            System.out.println("[book to " + name() + "] (no written book in hand)");
            return;
        }
        System.out.println("[book to " + name() + "] \"" + content.title().raw() + "\" by " + content.author()
                + ", " + content.pages().size() + " pages");
        int page = 1;
        for (Filterable<Component> text : content.pages()) {
            System.out.println("[book page " + page++ + "] " + text.raw().getString().replace("\n", " / "));
        }
    }

    private String name() {
        return player.getGameProfile().getName();
    }
}
