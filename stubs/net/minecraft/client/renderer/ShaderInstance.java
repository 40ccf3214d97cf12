// Stand-in for the game's ShaderInstance (net.minecraft.client.renderer): a core shader, by name; it compiles nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
