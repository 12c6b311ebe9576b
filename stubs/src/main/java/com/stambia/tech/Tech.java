// Stand-in for the Designer's com.stambia.tech.Tech: a technology, the Levels of its node types.
package com.stambia.tech;

import java.util.HashMap;
import java.util.Map;

public class Tech {

    private final Map<String, Level> levels = new HashMap<>();

    public Level getLevel(String name) {
        return levels.computeIfAbsent(name, n -> new Level(this));
    }
}
