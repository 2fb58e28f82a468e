// Stand-in for Minecraft's KeyMapping: a named binding that counts presses of its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Which mappings a key press counts for; rebuilt by resetMapping after keys change. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** Host side: a press of the key (no screen open) counts a click on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        if (key.equals(InputConstants.UNKNOWN)) return;
        for (KeyMapping km : MAP.getOrDefault(key, List.of())) km.clickCount++;
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping km : ALL.values()) MAP.computeIfAbsent(km.key, k -> new ArrayList<>()).add(km);
    }

    /** True (and one fewer click pending) if the key was pressed since the clicks were last consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean isDefault() { return key.equals(defaultKey); }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    public String saveString() { return key.getName(); }

    /** Binds the key; presses follow it once resetMapping runs. */
    public void setKey(InputConstants.Key key) { this.key = key; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }

        /** E.g. "key.category.cameracircles.main". */
        public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
    }
}
