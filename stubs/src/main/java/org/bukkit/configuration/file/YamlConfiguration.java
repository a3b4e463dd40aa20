// Stand-in of the host (Paper) API: a configuration read from YAML with SnakeYAML; a file that
// cannot be read gives an empty configuration and a logged error, as in Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.setAll(map);
            }
        } catch (RuntimeException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
