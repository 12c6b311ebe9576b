// Stand-in for the workbench's org.eclipse.ui.IWorkbench: here only its services.
package org.eclipse.ui;

public interface IWorkbench {

    <T> T getService(Class<T> api);
}
