// Replaces the core plug-in's API (com.cyvivik.core): a cooldown's name within a namespace.
package com.cyvivik.core.cooldown;

public record CooldownKey(String namespace, String id) {

    public String getFullKey() {
        return namespace + ":" + id;
    }
}
