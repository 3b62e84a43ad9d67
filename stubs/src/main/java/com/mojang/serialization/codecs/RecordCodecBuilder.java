// Stands in for the host's RecordCodecBuilder.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
