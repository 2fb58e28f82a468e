// Stand-in for Minecraft's InputConstants: only what Camera Circles calls, plus key names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {}

    /** GLFW key codes with names that are not a single letter or digit. */
    private static final String NAMED = "32 space,39 apostrophe,44 comma,45 minus,46 period,47 slash,59 semicolon,"
            + "61 equal,91 left.bracket,92 backslash,93 right.bracket,96 grave.accent,256 escape,257 enter,258 tab,"
            + "259 backspace,260 insert,261 delete,262 right,263 left,264 down,265 up,266 page.up,267 page.down,"
            + "268 home,269 end,280 caps.lock,340 left.shift,341 left.control,342 left.alt,344 right.shift,"
            + "345 right.control,346 right.alt";
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        for (String pair : NAMED.split(",")) {
            String[] p = pair.split(" ");
            name(Integer.parseInt(p[0]), p[1]);
        }
        for (char c = 'a'; c <= 'z'; c++) name(c - 'a' + 65, String.valueOf(c));
        for (int d = 0; d <= 9; d++) name(48 + d, String.valueOf(d));
        for (int f = 1; f <= 25; f++) name(289 + f, "f" + f);
        name(-1, "unknown");
    }

    private static void name(int code, String name) {
        NAMES.put(code, name);
        CODES.put(name, code);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** The key named like "key.keyboard.k" (as options.txt stores it); unknown names give UNKNOWN. */
    public static Key getKey(String name) {
        String suffix = name.startsWith("key.keyboard.") ? name.substring(13) : name;
        Integer code = CODES.get(suffix);
        if (code == null && suffix.matches("\\d{3,}")) code = Integer.parseInt(suffix);
        return code == null ? UNKNOWN : Type.KEYSYM.getOrCreate(code);
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        /** E.g. "key.keyboard.k", "key.keyboard.left.shift", "key.keyboard.unknown". */
        public String getName() { return "key.keyboard." + NAMES.getOrDefault(value, String.valueOf(value)); }

        /** E.g. "K", "Left Shift", "F5". */
        public Component getDisplayName() {
            // Capitalises the stub's own English names, whereas Minecraft asks GLFW for the
            // keyboard layout's key name or falls back to a translatable component.
            StringBuilder out = new StringBuilder();
            for (String word : NAMES.getOrDefault(value, String.valueOf(value)).split("\\.")) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(out.toString());
        }
    }
}
