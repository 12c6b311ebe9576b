// Stand-in for the Designer's com.zenriza.libraries.management.util.ModuleJDBCHelper: the modules built on given base
// modules.
package com.zenriza.libraries.management.util;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleJDBCHelper {

    public static class JDBCProvider {

        private final String driverClassName;

        JDBCProvider(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public String getDriverClassName() {
            return driverClassName;
        }
    }

    public static class ModuleDescription {

        private final ModuleDescriptor descriptor;

        ModuleDescription(ModuleDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        public String getName() {
            return descriptor.getName();
        }

        /** The stand-in's modules declare no JDBC driver. */
        public List<JDBCProvider> getJDBCProviders() {
            return List.of();
        }
    }

    private final IModuleService moduleService;

    private final List<ModuleDescription> modules = new ArrayList<>();

    public ModuleJDBCHelper(IBaseModuleProvider baseModuleProvider, IModuleService moduleService) {
        this.moduleService = moduleService;
    }

    /** Lists again the service's modules that are built on one of these base modules. */
    public void refreshModules(Collection<String> baseModuleFilters) {
        modules.clear();
        moduleService.getModules().stream()
            .map(IModuleService.IModule::getDescriptor)
            .filter(d -> baseModuleFilters.contains(d.getBaseModule()))
            .forEach(d -> modules.add(new ModuleDescription(d)));
    }

    public List<ModuleDescription> getModules() {
        return modules;
    }
}
