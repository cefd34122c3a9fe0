// Stand-in for Minecraft's Util: the shared background/IO executors and the millisecond clock.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

public class Util {
    /** The nanosecond clock behind getMillis: a public field in the game too, which its runner may set. */
    public static LongSupplier timeSource = System::nanoTime;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return IO;
    }

    public static long getMillis() {
        return timeSource.getAsLong() / 1_000_000L;
    }
}
