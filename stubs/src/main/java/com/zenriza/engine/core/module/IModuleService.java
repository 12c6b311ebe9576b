// Stand-in for the Designer's com.zenriza.engine.core.module.IModuleService: the modules (driver libraries) of the
// workspace.
package com.zenriza.engine.core.module;

import java.util.Collection;

public interface IModuleService {

    interface IModule {

        ModuleDescriptor getDescriptor();
    }

    /** The module of that name, or null. */
    IModule getModule(String name);

    Collection<IModule> getModules();

    void register(ModuleDescriptor descriptor);
}
