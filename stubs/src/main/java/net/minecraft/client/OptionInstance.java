// Stands in for the host's OptionInstance.
package net.minecraft.client;

/** One option's current value. */
public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
