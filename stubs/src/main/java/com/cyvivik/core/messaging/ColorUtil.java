// Replaces the core plug-in's API (com.cyvivik.core): MiniMessage text to a component.
package com.cyvivik.core.messaging;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class ColorUtil {

    private ColorUtil() {
    }

    public static Component format(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage == null ? "" : miniMessage);
    }
}
