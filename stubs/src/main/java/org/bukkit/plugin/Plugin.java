// Stand-in of the host (Paper) API: a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
