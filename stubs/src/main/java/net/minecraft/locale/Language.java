// Stands in for the host's Language.
package net.minecraft.locale;

public class Language {
}
