// Stand-in for the Designer's com.stambia.tech.Level: one node type of a technology.
package com.stambia.tech;

public class Level {

    private final Tech tech;

    Level(Tech tech) {
        this.tech = tech;
    }

    public Tech eContainer() {
        return tech;
    }
}
