// Stand-in for Minecraft's ProfilerFiller: named timing sections; nothing is measured here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void push(String name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
    }
}
