// Stand-in for the workbench's org.eclipse.ui.PlatformUI: a workbench that serves the Designer's module services.
package org.eclipse.ui;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleService;

import java.util.Map;

public final class PlatformUI {

    private static final Map<Class<?>, Object> SERVICES = Map.of(
        IModuleService.class, new ModuleService(),
        IBaseModuleProvider.class, new IBaseModuleProvider() {
        });

    private static final IWorkbench WORKBENCH = new IWorkbench() {

        @Override
        public <T> T getService(Class<T> api) {
            return api.cast(SERVICES.get(api));
        }
    };

    private PlatformUI() {
    }

    /**
     * This never fails, unlike Eclipse, which throws IllegalStateException when no workbench is
     * running.
     */
    public static IWorkbench getWorkbench() {
        return WORKBENCH;
    }
}
