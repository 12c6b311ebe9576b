// Stand-in for the Designer's com.stambia.md.presentation.custom.WizardAction: opens a node's wizard.
package com.stambia.md.presentation.custom;

import com.stambia.md.MdNode;
import com.stambia.tech.Level;
import com.zenriza.md.ui.editor.ui.MdWizard;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public abstract class WizardAction {

    private final Level level;

    private MdNode child;

    protected WizardAction(Level level) {
        this.level = level;
    }

    protected abstract MdWizard createWizard(Level lvl) throws Exception;

    public void setChild(MdNode child) {
        this.child = child;
    }

    public void run() {
        try {
            MdWizard wizard = createWizard(level);
            wizard.setNode(child);
            new WizardDialog(Display.getDefault().getActiveShell(), wizard).open();
        } catch (Exception e) {
            StatusManager.getManager().handle(new Status(IStatus.ERROR, WizardAction.class, e.getMessage(), e));
        }
    }
}
