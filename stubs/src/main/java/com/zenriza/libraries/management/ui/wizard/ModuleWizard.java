// Stand-in for the Designer's com.zenriza.libraries.management.ui.wizard.ModuleWizard: creates a module on one of the
// given base modules and registers it with the IModuleService.
package com.zenriza.libraries.management.ui.wizard;

import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleDescriptor;

import java.util.Collection;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ModuleWizard extends Wizard {

    private final Collection<String> baseModules;

    private final ModuleDescriptor descriptor;

    private Text name;

    private Combo baseModule;

    private ModuleDescriptor result;

    /** The two flags are the Designer's; the stand-in does not use them. */
    public ModuleWizard(Collection<String> baseModules, ModuleDescriptor descriptor, boolean flag, boolean otherFlag) {
        this.baseModules = baseModules;
        this.descriptor = descriptor;
        setWindowTitle("Module");
    }

    @Override
    public void addPages() {
        addPage(new WizardPage("module", "Module", null) {

            @Override
            public void createControl(Composite parent) {
                Composite c = new Composite(parent, SWT.NONE);
                c.setLayout(new GridLayout(2, false));
                new Label(c, SWT.NONE).setText("Name:");
                name = new Text(c, SWT.BORDER);
                name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                new Label(c, SWT.NONE).setText("Base module:");
                baseModule = new Combo(c, SWT.READ_ONLY);
                baseModule.setItems(baseModules.toArray(new String[0]));
                baseModule.select(0);
                if (descriptor != null) {
                    name.setText(descriptor.getName());
                    baseModule.setText(descriptor.getBaseModule());
                }
                setControl(c);
            }
        });
    }

    @Override
    public boolean performFinish() {
        result = new ModuleDescriptor(name.getText(), baseModule.getText());
        PlatformUI.getWorkbench().getService(IModuleService.class).register(result);
        return true;
    }

    public ModuleDescriptor getResult() {
        return result;
    }
}
