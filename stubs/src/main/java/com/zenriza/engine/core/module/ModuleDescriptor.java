// Stand-in for the Designer's module descriptor: a module's name and the base module it is built on.
package com.zenriza.engine.core.module;

public class ModuleDescriptor {

    private final String name;

    private final String baseModule;

    public ModuleDescriptor(String name, String baseModule) {
        this.name = name;
        this.baseModule = baseModule;
    }

    public String getName() {
        return name;
    }

    public String getBaseModule() {
        return baseModule;
    }
}
