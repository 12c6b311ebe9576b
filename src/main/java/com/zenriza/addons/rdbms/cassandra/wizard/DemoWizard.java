/*
 * Offers the Apache Cassandra sample as a new-project wizard by importing the samples folder
 * shipped in this add-on's plug-in.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;

public class DemoWizard extends ImportDemoWizard implements INewWizard  {

    public DemoWizard() {
        super("samples/Sample - Apache Cassandra/", Platform.getBundle("com.zenriza.addons.rdbms.cassandra"), "Sample - Apache Cassandra"); //$NON-NLS-1$ //$NON-NLS-2$

    }
}
