// Replaces the core plug-in's API (com.cyvivik.core): a rule a world can have.
package com.cyvivik.core.worldrules;

public enum WorldRuleType {
    DISABLE_CUSTOM_COMBAT
}
