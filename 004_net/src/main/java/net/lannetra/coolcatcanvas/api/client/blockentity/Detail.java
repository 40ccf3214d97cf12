package net.lannetra.coolcatcanvas.api.client.blockentity;

/**
 * The detail levels a {@link BlockRenderer} reduces over with distance.
 *
 * <p>Reduction is optionality: a layer is present at a level or it is not.
 * Levels are plain {@code int}s, compared as {@code state.detail <= level} —
 * lower is more detailed. Band distances are declared with
 * {@link BlockRenderer#detail} and multiplied by the owner's
 * {@link BlockRenderer#reach}.</p>
 */
public final class Detail {
    /** The most detailed level. */
    public static final int FULL = 0;
    /** The middle level. */
    public static final int REDUCED = 1;
    /** The least detailed of the shared levels, and the default for layers. */
    public static final int MINIMAL = 2;

    /**
     * Levels above MINIMAL also occur. A frame past every band gets one more than the last band's
     * level, e.g. 3 when the last band is MINIMAL, and default layers are skipped there.
     */
    private Detail() {
    }
}
