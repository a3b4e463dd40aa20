// Replaces the core plug-in's API (com.cyvivik.core): MiniMessage replies to a command sender.
package com.cyvivik.core.messaging;

import org.bukkit.command.CommandSender;

public final class Messages {

    private Messages() {
    }

    public static void sendError(CommandSender sender, String miniMessage) {
        sender.sendMessage(ColorUtil.format(miniMessage));
    }

    public static void sendSuccess(CommandSender sender, String miniMessage) {
        sender.sendMessage(ColorUtil.format(miniMessage));
    }
}
