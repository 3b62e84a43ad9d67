// Stands in for the host's EventBusSubscriber.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
