// Replaces the core plug-in's API (com.cyvivik.core): the core plug-in itself, which makes its
// API, world rules and items part available while it is enabled and shows the resource bar once
// a second.
package com.cyvivik.core;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.items.RunestoneItemConfig;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.ui.ResourceBarAPI;
import com.cyvivik.core.worldrules.WorldRuleManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class RunestoneCore extends JavaPlugin {
    private static final long RESOURCE_BAR_PERIOD_TICKS = 20L;

    @Override
    public void onEnable() {
        RunestoneCoreAPI.enable();
        WorldRuleManager.enable();
        RunestoneItemManager.enable(new RunestoneItemConfig());
        getServer().getScheduler().runTaskTimer(this, ResourceBarAPI::showAll, RESOURCE_BAR_PERIOD_TICKS,
                RESOURCE_BAR_PERIOD_TICKS);
    }

    @Override
    public void onDisable() {
        RunestoneItemManager.disable();
        WorldRuleManager.disable();
        RunestoneCoreAPI.disable();
    }
}
