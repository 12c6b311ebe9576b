// Stand-in for the workbench's org.eclipse.ui.statushandlers.StatusManager: logs a status to stderr and shows it in an
// ErrorDialog.
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

public final class StatusManager {

    public static final int NONE = 0;

    public static final int LOG = 1;

    public static final int SHOW = 2;

    public static final int BLOCK = 4;

    private static final StatusManager MANAGER = new StatusManager();

    private StatusManager() {
    }

    public static StatusManager getManager() {
        return MANAGER;
    }

    public void handle(IStatus status) {
        handle(status, LOG);
    }

    /**
     * LOG prints to stderr instead of the Eclipse error log, and BLOCK is ignored here, unlike
     * Eclipse.
     */
    public void handle(IStatus status, int style) {
        if ((style & LOG) != 0) {
            System.err.println(status);
            if (status.getException() != null) {
                status.getException().printStackTrace();
            }
        }
        if ((style & SHOW) != 0) {
            Display.getDefault().syncExec(() -> ErrorDialog.openError(Display.getDefault().getActiveShell(), null, null, status));
        }
    }
}
