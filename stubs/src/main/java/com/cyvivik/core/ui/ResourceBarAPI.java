// Replaces the core plug-in's API (com.cyvivik.core): the resource bar, built from the
// segments plug-ins register and shown on each online player's action bar.
package com.cyvivik.core.ui;

import com.cyvivik.core.messaging.ColorUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ResourceBarAPI {
    private static final String SEPARATOR = " <dark_gray>|</dark_gray> ";
    private static final Map<String, Function<Player, String>> SEGMENTS = new LinkedHashMap<>();

    private ResourceBarAPI() {
    }

    /** A segment gives a player MiniMessage text, or null or "" to show nothing. */
    public static synchronized void registerOrReplace(String id, Function<Player, String> segment) {
        SEGMENTS.put(id, segment);
    }

    public static synchronized void unregister(String id) {
        SEGMENTS.remove(id);
    }

    /** Core side: shows every online player the non-empty segments, joined. */
    public static synchronized void showAll() {
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            List<String> parts = new ArrayList<>();
            for (Function<Player, String> segment : SEGMENTS.values()) {
                String text = segment.apply(player);
                if (text != null && !text.isEmpty()) {
                    parts.add(text);
                }
            }
            if (!parts.isEmpty()) {
                player.sendActionBar(ColorUtil.format(String.join(SEPARATOR, parts)));
            }
        }
    }
}
