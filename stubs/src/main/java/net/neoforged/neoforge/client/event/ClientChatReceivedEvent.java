// Stands in for the host's ClientChatReceivedEvent.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
}
