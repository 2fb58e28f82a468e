// Stand-in for Minecraft's FormattedCharSequence: one line of styled text, as Font.split makes it.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {}
