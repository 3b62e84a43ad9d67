// Stands in for the host's TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    /**
     * This lacks the game's asCreative.
     */
    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override
        public boolean isAdvanced() {
            return advanced;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }
    }
}
