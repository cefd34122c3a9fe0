// Stand-in for Superb Warfare's Reload: the running reload of a gun (remaining ticks, empty or normal).
package com.atsuishio.superbwarfare.data.gun.subdata;

public class Reload {
    private int time;
    private boolean empty;
    private boolean normal;

    public int time() {
        return time;
    }

    public boolean empty() {
        return empty;
    }

    public boolean normal() {
        return normal;
    }

    public boolean pending() {
        return empty || normal;
    }

    public void start(boolean empty, int time) {
        this.empty = empty;
        this.normal = !empty;
        this.time = time;
    }

    public void count() {
        if (time > 0) time--;
    }

    public void stop() {
        time = 0;
        empty = false;
        normal = false;
    }
}
