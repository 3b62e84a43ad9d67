// Stands in for the host's AbstractTexture.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
