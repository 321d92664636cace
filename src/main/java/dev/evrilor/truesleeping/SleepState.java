/*
 * Holds one world's night target and real-time deadline. Progress is measured live from the
 * world's full time, so external time changes count as progress.
 */
package dev.evrilor.truesleeping;

import org.bukkit.World;

final class SleepState {
    final World world;
    final long targetFullTime;
    final long deadlineNanos;

    SleepState(World world, long targetFullTime, long deadlineNanos) {
        this.world = world;
        this.targetFullTime = targetFullTime;
        this.deadlineNanos = deadlineNanos;
    }

    boolean isFinished() {
        return world.getFullTime() >= targetFullTime;
    }

    /**
     * Never negative. Past the target it reports 0 rather than a negative count.
     */
    long remainingTicks() {
        return Math.max(0, targetFullTime - world.getFullTime());
    }
}
