// Stands in for the host's InputConstants.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
