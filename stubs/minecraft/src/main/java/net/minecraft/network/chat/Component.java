// Stand-in for Minecraft's chat Component: only what Camera Circles calls.
package net.minecraft.network.chat;

/** One run of styled text: a literal, or a translation key with arguments. */
public interface Component {
    /** The text as shown, translated with the loaded language (a missing key shows the key). */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }
}
