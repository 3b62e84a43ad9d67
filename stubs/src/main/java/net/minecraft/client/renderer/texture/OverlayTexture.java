// Stands in for the host's OverlayTexture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int u(float whiteness) {
        return (int) (whiteness * 15.0f);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteness, boolean hurt) {
        return pack(u(whiteness), v(hurt));
    }
}
