package net.lannetra.coolcatcore.api.event.v2.core;

/**
 * The phase a listener is registered in. Listeners run phase by phase, from {@link #FIRST} to
 * {@link #LAST}, and in registration order within a phase.
 */
public enum EventPhase {
    FIRST(Band.FIRST),
    EARLY(Band.FIRST),
    DEFAULT(Band.MIDDLE),
    LATE(Band.LAST),
    LAST(Band.LAST);

    private final Band band;

    EventPhase(Band band) {
        this.band = band;
    }

    /** The band this phase belongs to. */
    public Band band() {
        return band;
    }

    /**
     * A group of phases that a platform can run at its own priority: the first band before the
     * platform's normal listeners, the last one after them.
     */
    public enum Band {
        FIRST,
        MIDDLE,
        LAST
    }
}
