// Stand-in for the workbench's org.eclipse.ui.INewWizard: a wizard of the New menu.
package org.eclipse.ui;

import org.eclipse.jface.wizard.IWizard;

public interface INewWizard extends IWizard {
}
