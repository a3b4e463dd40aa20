// Stand-in of the host (Paper) API: a whole configuration, which may have defaults.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
