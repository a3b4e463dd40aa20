// Stand-in of the host (Paper) API: a connected player. Whatever the player is shown is printed
// as one plain-text line and kept, so a run and a test can read it.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> output = new ArrayList<>();
    private boolean op;
    private boolean sneaking;
    private boolean blocking;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location, new PlayerInventory());
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        // Always true here; Bukkit gives false once the player has left.
        return true;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Host side: grants one permission, as a permissions plug-in would. */
    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /** Host side: the player raises or lowers a shield. */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public PlayerInventory getInventory() {
        return (PlayerInventory) getEquipment();
    }

    @Override
    public void sendMessage(String message) {
        show("chat", message.replaceAll("§[0-9a-fk-or]", ""));
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        show("action bar", PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored here; only the sound's name is recorded.
        show("sound", sound.name());
    }

    /** Host side: every line this player was shown, oldest first. */
    public List<String> getOutput() {
        return output;
    }

    private void show(String channel, String text) {
        String line = channel + ": " + text;
        output.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
