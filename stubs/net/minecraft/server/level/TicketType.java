// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with a key ordering and an optional lifetime in ticks.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** Ticks a ticket of this type lives unless it is added again; 0 means until removed. */
    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
