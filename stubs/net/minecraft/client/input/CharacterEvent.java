// Stand-in for the game's CharacterEvent (net.minecraft.client.input): one character typed.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
