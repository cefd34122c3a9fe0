// Stand-in for Brigadier's CommandExceptionType: the marker of a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
