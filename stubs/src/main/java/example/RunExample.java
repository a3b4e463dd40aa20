// The example, run while no real server is here: it does the host's part on the stand-in server
// and prints what the plug-in answers.
package example;

import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class RunExample {
    private static final int MAX_SWINGS = 50;

    private RunExample() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        Server server = new Server(Files.createTempDirectory("runestone-example").toFile());
        World world = server.createWorld("world", World.Environment.NORMAL, Biome.PLAINS);
        server.loadPlugin("RunestoneCore");
        JavaPlugin combat = server.loadPlugin("RunestoneCombat");

        LivingEntity zombie = world.spawnEntity(new Location(world, 0, 64, 2), EntityType.ZOMBIE);
        Player steve = server.addPlayer("Steve", new Location(world, 0, 64, 0));
        steve.setOp(true);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));

        for (int swing = 1; swing <= MAX_SWINGS && !zombie.isDead(); swing++) {
            steve.attack(zombie);
            System.out.printf("Swing %d: zombie health %.2f%n", swing, zombie.getHealth());
            server.tick(10);
        }
        server.dispatchCommand(steve, "combat debug");
        server.dispatchCommand(steve, "combat reload");
        server.disablePlugin(combat);
    }
}
