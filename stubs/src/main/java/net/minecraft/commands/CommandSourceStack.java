// Stands in for the host's CommandSourceStack.
package net.minecraft.commands;

public class CommandSourceStack {
}
