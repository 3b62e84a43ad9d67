// Stands in for the host's ChatFormatting.
package net.minecraft;

public class ChatFormatting {
}
