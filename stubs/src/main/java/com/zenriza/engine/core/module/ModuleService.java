// Stand-in for the Designer's module service, which the workbench serves as the IModuleService: modules by name.
package com.zenriza.engine.core.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleService implements IModuleService {

    private final Map<String, ModuleDescriptor> modules = new LinkedHashMap<>();

    @Override
    public synchronized IModule getModule(String name) {
        ModuleDescriptor d = modules.get(name);
        return d == null ? null : () -> d;
    }

    @Override
    public synchronized Collection<IModule> getModules() {
        Collection<IModule> all = new ArrayList<>();
        modules.values().forEach(d -> all.add(() -> d));
        return all;
    }

    @Override
    public synchronized void register(ModuleDescriptor descriptor) {
        modules.put(descriptor.getName(), descriptor);
    }
}
