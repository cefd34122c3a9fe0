/*
 * Plans six legs one tick at a time. update samples ground ahead of each leg's rest position and
 * checks whether planted feet still touch. It advances swinging feet along an arc, then lets one
 * tripod group start steps when no foot is swinging. lastBody and lastYaw carry body motion and
 * turning between calls. groundHeight, pitch and roll read the footholds sampled by the latest
 * update.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

public final class HexbotGait {
    @FunctionalInterface
    public interface Ground {
        HexbotGeometry.Point find(HexbotGeometry.Point target);

        default HexbotGeometry.Point contact(HexbotGeometry.Point planted) {
            return find(planted);
        }
    }

    public static final class Foot {
        private HexbotGeometry.Point point;
        private HexbotGeometry.Point start;
        private HexbotGeometry.Point target;
        private boolean moving;
        private boolean supported;
        private double progress;
        private int duration;
        /**
         * Starts high so a new foot may step at once. It is set to 0 on landing, which bars the
         * foot from lifting again in that same update.
         */
        private int sinceStop = 100;

        public HexbotGeometry.Point point() {
            return point;
        }

        public boolean moving() {
            return moving;
        }

        public boolean supported() {
            // A swinging foot never counts as support.
            return supported && !moving;
        }
    }

    private final Foot[] feet = new Foot[6];
    private final HexbotGeometry.Point[] ground = new HexbotGeometry.Point[6];
    private HexbotGeometry.Point lastBody;
    private double lastYaw;
    private int nextGroup;
    private int queries;

    public HexbotGait() {
        for (int i = 0; i < 6; i++) {
            feet[i] = new Foot();
        }
    }

    public Foot foot(int i) {
        return feet[i];
    }

    /**
     * Counts sampler calls in the latest update, always 12: one find and one contact per leg.
     */
    public int queryCount() {
        return queries;
    }

    public void update(HexbotGeometry.Point body, double yaw, HexbotGeometry.Point velocity, Ground sampler) {
        queries = 0;
        // The first call, or a body jump over 8 blocks, snaps feet instead of treating the jump as
        // motion.
        boolean reset = lastBody == null || lastBody.distance(body) > 8;
        HexbotGeometry.Point motion = reset
                ? new HexbotGeometry.Point(0, 0, 0)
                : body.subtract(lastBody);
        double turn = reset
                ? 0
                : Math.IEEEremainder(yaw - lastYaw, Math.PI * 2);
        // The turn is the wrapped yaw change, limited to 0.15 radians per tick.
        turn = Math.max(-0.15, Math.min(0.15, turn));
        for (int i = 0; i < 6; i++) {
            HexbotGeometry.Point rest = body.add(HexbotGeometry.rest(i).rotate(yaw));
            // Aims ahead by three ticks of turning plus four ticks of velocity, capped at 0.6
            // blocks. A speed of 0.25 gives 1.0, which is cut to 0.6.
            HexbotGeometry.Point lead = HexbotGeometry.rest(i).rotate(yaw + turn * 3.0)
                    .subtract(HexbotGeometry.rest(i).rotate(yaw))
                    .add(new HexbotGeometry.Point(velocity.x(), 0, velocity.z()).scale(4.0));
            if (lead.length() > 0.6) {
                lead = lead.normalized().scale(0.6);
            }
            HexbotGeometry.Point ahead = rest.add(lead);
            HexbotGeometry.Point found = sampler.find(ahead);
            queries++;
            HexbotGeometry.Point hip = body.add(HexbotGeometry.attachment(i).rotate(yaw));
            // Footholds at or beyond 97% of the leg's reach from its hip are discarded.
            ground[i] = found != null && found.finite()
                    && found.distance(hip) < HexbotGeometry.reach(i) * 0.97 ? found : null;
            Foot f = feet[i];
            if (reset) {
                f.point = ground[i] != null ? ground[i] : rest;
                f.target = f.point;
                f.start = f.point;
                f.moving = false;
            }
            f.sinceStop++;
            HexbotGeometry.Point contact = sampler.contact(f.point);
            queries++;
            // A foot counts as supported when the ground under it is within 0.055 and its hip is
            // within reach.
            f.supported = contact != null && contact.distance(f.point) < 0.055
                    && f.point.distance(hip) <= HexbotGeometry.reach(i);
            if (!reset && !f.supported && !f.moving) {
                // An unsupported resting foot is carried with the body: its offset from the last
                // body, rotated by the turn, is reattached at the new body.
                f.point = body.add(f.point.subtract(lastBody).rotate(turn));
            }
        }
        for (int i = 0; i < 6; i++) {
            Foot f = feet[i];
            if (!f.moving) {
                continue;
            }
            // If the target disappears mid-swing, the foot rides along with the body and lands
            // unsupported.
            if (ground[i] == null) {
                f.point = f.point.add(motion);
                f.moving = false;
                f.supported = false;
            } else {
                // Retargets each tick, so a moving target still ends exactly where the ground is
                // now.
                f.target = ground[i];
                f.progress = Math.min(1.0, f.progress + 1.0 / f.duration);
                // Parabolic lift during the swing
                f.point = f.start.lerp(f.target, f.progress).add(
                        new HexbotGeometry.Point(0, 1.4 * f.progress * (1.0 - f.progress), 0));
                // The Math.min clamp makes progress exactly 1.0 at the end, so this comparison is
                // reliable.
                if (f.progress == 1.0) {
                    f.moving = false;
                    f.supported = true;
                    f.sinceStop = 0;
                }
            }
        }
        boolean swinging = false;
        for (Foot f : feet) {
            swinging |= f.moving;
        }
        // New steps start only when no foot is swinging. Each try prefers the group after the last
        // one that stepped.
        if (!swinging) {
            for (int attempt = 0; attempt < 2; attempt++) {
                int group = (nextGroup + attempt) % 2;
                boolean began = false;
                for (int i : GROUPS[group]) {
                    Foot f = feet[i];
                    HexbotGeometry.Point rest = body.add(HexbotGeometry.rest(i).rotate(yaw));
                    double speed = Math.max(velocity.length(),
                            motion.horizontalDistance(new HexbotGeometry.Point(0, 0, 0)));
                    // Turning adds the tangential speed of this leg's rest point.
                    speed += Math.abs(turn) * rest.horizontalDistance(body);
                    // While moving, the step distance shrinks with speed: 0.1 gives 0.5 and 0.25
                    // or more gives 0.25. When idle it is 0.25.
                    double trigger = speed > 0.005 || Math.abs(turn) > 0.001
                            ? Math.max(0.25, 0.7 - speed * 2.0) : 0.25;
                    // Feet without a foothold, or that landed in this update, wait.
                    if (ground[i] == null || f.sinceStop < 1) {
                        continue;
                    }
                    HexbotGeometry.Point nextChance = body.add(HexbotGeometry.rest(i).rotate(yaw + turn * 2.0))
                            .add(new HexbotGeometry.Point(velocity.x(), 0, velocity.z()).scale(2.0));
                    // Above speed 0.18, a foot also steps if it would lag where its rest point
                    // will be two ticks from now.
                    boolean needsStep = f.point.horizontalDistance(rest) > trigger
                            || (speed > 0.18 && f.point.horizontalDistance(nextChance) > trigger);
                    // A planted foot stays put when it is already within 0.1 of its target or
                    // isn't far enough off. Unsupported feet always step.
                    if (f.supported && (f.point.distance(ground[i]) < 0.1 || !needsStep)) {
                        continue;
                    }
                    // At least three feet stay planted. supportedCount drops as feet in this group
                    // lift, so later legs may be held back.
                    if (f.supported && supportedCount() <= 3) {
                        continue;
                    }
                    f.moving = true;
                    f.start = f.point;
                    f.target = ground[i];
                    f.progress = 0.0;
                    // One tick per 0.55 blocks, kept within 2 to 3 ticks, or exactly 2 when fast.
                    // A 1.2-block step takes 3 ticks normally and 2 when fast.
                    f.duration = (int) Math.max(2,
                            Math.min(speed > 0.18 ? 2 : 3, Math.ceil(f.start.distance(f.target) / 0.55)));
                    began = true;
                }
                if (began) {
                    nextGroup = 1 - group;
                    break;
                }
            }
        }
        lastBody = body;
        lastYaw = yaw;
    }

    // Alternating tripods: legs in one group step together
    private static final int[][] GROUPS = {{0, 3, 4}, {1, 2, 5}};

    public int supportedCount() {
        int n = 0;
        for (Foot f : feet) {
            if (f.supported()) {
                n++;
            }
        }
        return n;
    }

    public double groundHeight() {
        double sum = 0;
        int n = 0;
        for (HexbotGeometry.Point p : ground) {
            if (p != null) {
                sum += p.y();
                n++;
            }
        }
        // With fewer than three footholds the result is NaN, and the entity treats that as no
        // ground.
        return n >= 3 ? sum / n : Double.NaN;
    }

    public double pitch() {
        if (ground[0] == null || ground[1] == null || ground[4] == null || ground[5] == null) {
            return 0;
        }
        // Uses the mean height difference of legs 0 and 1 against legs 4 and 5 over a 2.9-block
        // span. A difference of 1 gives atan(1 / 2.9), about 19 degrees.
        return Math.atan2(((ground[0].y() + ground[1].y() - ground[4].y() - ground[5].y()) * 0.5), 2.9);
    }

    public double roll() {
        double left = 0;
        double right = 0;
        int n = 0;
        // Pairs legs (0,1), (2,3) and (4,5), using only pairs where both legs have a foothold, and
        // averages even minus odd heights over 2.8.
        for (int i = 0; i < 6; i += 2) {
            if (ground[i] == null || ground[i + 1] == null) {
                continue;
            }
            left += ground[i].y();
            right += ground[i + 1].y();
            n++;
        }
        return n == 0 ? 0 : Math.atan2((right - left) / n, 2.8);
    }
}
