// Stand-in for the Designer's com.zenriza.ui.custom.out.demo.ImportDemoWizard: copies a sample project from a bundle
// into the workspace folder (the system property osgi.instance.area, else the current folder).
package com.zenriza.ui.custom.out.demo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;

public class ImportDemoWizard extends Wizard {

    private final String path;

    private final Bundle bundle;

    private final String projectName;

    public ImportDemoWizard(String path, Bundle bundle, String projectName) {
        this.path = path;
        this.bundle = bundle;
        this.projectName = projectName;
        setWindowTitle("Import a sample project");
    }

    private Path getProjectFolder() {
        String workspace = System.getProperty("osgi.instance.area", ".").replaceFirst("^file:", "");
        return Path.of(workspace, projectName);
    }

    @Override
    public void addPages() {
        addPage(new WizardPage("demo", "Import a sample project", null) {

            @Override
            public void createControl(Composite parent) {
                Label l = new Label(parent, SWT.WRAP);
                l.setText("The project '" + projectName + "' will be created in " + getProjectFolder().toAbsolutePath().normalize().getParent());
                setControl(l);
            }
        });
    }

    @Override
    public boolean performFinish() {
        try {
            copy(path, getProjectFolder());
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void copy(String entry, Path target) throws IOException {
        Enumeration<String> children = bundle.getEntryPaths(entry);
        if (children == null) {
            try (InputStream in = bundle.getEntry(entry).openStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        Files.createDirectories(target);
        while (children.hasMoreElements()) {
            String child = children.nextElement();
            copy(child, target.resolve(Path.of(child).getFileName().toString()));
        }
    }
}
