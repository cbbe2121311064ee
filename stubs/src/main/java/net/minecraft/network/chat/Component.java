// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.chat;

/** A chat text; only plain literals here. */
public record Component(String getString) {
    /**
     * Only plain text: the real Component also has styles and child parts.
     */
    public static Component literal(String text) { return new Component(text); }
}
