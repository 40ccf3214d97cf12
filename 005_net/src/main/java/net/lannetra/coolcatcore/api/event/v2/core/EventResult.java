package net.lannetra.coolcatcore.api.event.v2.core;

/**
 * The result of a listener that can stop an action: {@link #PASS} lets the action and the
 * following listeners go on, {@link #INTERRUPT} stops both.
 */
public enum EventResult {
    PASS,
    INTERRUPT;

    /** Whether this result stops the action and the listeners after it. */
    public boolean isInterrupt() {
        return this == INTERRUPT;
    }
}
