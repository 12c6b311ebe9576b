/*
 * Opens the demo wizard in a WizardDialog, presses Finish, and checks that the sample project's
 * .project file was written into a temporary workspace.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.addons.rdbms.cassandra.Gui;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemoWizardTest {

    @Test
    void finishImportsTheSampleProjectIntoTheWorkspace(@TempDir Path workspace) throws Throwable {
        // Points the OSGi instance area, which is the workspace location, at the temporary
        // directory before the wizard runs, given as a file URL that ends in a slash.
        System.setProperty("osgi.instance.area", "file:" + workspace + "/");
        Gui.drive(() -> new WizardDialog(null, new DemoWizard()).open(),
            () -> Gui.click(Gui.button(Gui.window(WizardDialog.class).getShell(), IDialogConstants.FINISH_ID)));
        assertTrue(Files.readString(workspace.resolve("Sample - Apache Cassandra/.project")).contains("<name>Sample - Apache Cassandra</name>"));
    }
}
