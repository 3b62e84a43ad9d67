// Stands in for the host's FormattedText.
package net.minecraft.network.chat;

public class FormattedText {
}
