package net.lannetra.coolcatcore.api.platform;

/**
 * A game environment.
 */
public enum Env {
    /**
     * The client.
     */
    CLIENT,

    /**
     * The server.
     */
    SERVER;

}
