package net.lannetra.coolcatcanvas.api.client.effect;

/** Where an effect renders. */
public enum ScreenEffectScope {
    /** In the world itself. */
    WORLD,

    /** Over the finished frame. */
    SCREEN
}
