// Stand-in for the game's Options (net.minecraft.client): the client's settings. Only what CoolCatLib reads.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** The key mappings shown in the controls screen. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    /** How strongly screen effects (and shakes) play, 0 to 1; the game's default is full. */
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);

    /** Whether the HUD is hidden (F1). */
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }
}
