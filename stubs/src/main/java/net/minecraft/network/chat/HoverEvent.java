// Stands in for the host's HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent other && other.action == action && java.util.Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }

    public static final class Action<T> {
        /**
         * Only this action exists here; the game also has show_item and show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
