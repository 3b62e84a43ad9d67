/*
 * Immutable pair of a mob effect holder and a boolean named rooted.
 */
package dev.obriro.client.dev;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

record Row(Holder<MobEffect> effect, boolean rooted) {}
