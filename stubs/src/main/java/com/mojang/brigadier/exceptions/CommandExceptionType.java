// Stands in for the host's CommandExceptionType.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
