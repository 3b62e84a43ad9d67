// Stands in for the host's NumericTag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    /**
     * Gives the bare number in this stub: a byte tag holding 5 gives "5", where Minecraft adds the
     * type suffix ("5b"); only int tags agree.
     */
    @Override
    public String getAsString() {
        return getAsNumber().toString();
    }
}
