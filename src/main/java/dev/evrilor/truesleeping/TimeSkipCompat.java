/*
 * Reads the reason of a time skip event by reflection. It recognises night skips by comparing the
 * reason's enum constant name.
 */
package dev.evrilor.truesleeping;

import java.lang.reflect.Method;

import org.bukkit.event.world.TimeSkipEvent;

final class TimeSkipCompat {
    private final Method getSkipReason;

    TimeSkipCompat() {
        try {
            // Resolved through reflection; the skip reason is later compared by its enum name.
            getSkipReason = TimeSkipEvent.class.getMethod("getSkipReason");
        } catch (NoSuchMethodException exception) {
            // Fails plugin enable when the event has no skip reason method.
            throw new IllegalStateException("Unsupported TimeSkipEvent API", exception);
        }
    }

    /**
     * Any value that is not an enum, or any failed call, is treated as not a night skip.
     */
    boolean isNightSkip(TimeSkipEvent event) {
        try {
            return getSkipReason.invoke(event) instanceof Enum<?> reason && "NIGHT_SKIP".equals(reason.name());
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }
}
