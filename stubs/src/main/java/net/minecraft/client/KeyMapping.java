// Stands in for the host's KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Type type;
    private int code;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    public boolean matches(int keyCode, int scanCode) {
        // A scancode binding matches on scanCode whatever keyCode is; the real class checks the
        // scancode only when keyCode is the unknown key.
        return type == InputConstants.Type.KEYSYM ? code == keyCode : type == InputConstants.Type.SCANCODE && code == scanCode;
    }

    public boolean matchesMouse(int button) {
        return type == InputConstants.Type.MOUSE && code == button;
    }

    public void setKey(InputConstants.Type type, int code) {
        this.type = type;
        this.code = code;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
