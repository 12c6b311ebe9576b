/*
 * Holds the wizard's localized strings: when the class loads, NLS fills each public static field
 * from the messages properties bundle, matching fields to keys by name.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle on the class path, from which NLS resolves locale
     * variants.
     */
    private static final String BUNDLE_NAME = "com.zenriza.addons.rdbms.cassandra.wizard.messages"; //$NON-NLS-1$

    /**
     * Each field name must equal its key in the bundle, or the field gets no loaded text; renaming
     * a field means renaming the key as well.
     */
    public static String CassandraWizard_addServerNodeTooltip;

    public static String CassandraWizard_title;

    public static String CassandraWizard_connectButton;

    public static String CassandraWizard_discconnectButton;

    public static String CassandraWizard_connectionPageName;

    public static String CassandraWizard_schemaName;

    public static String CassandraWizard_schemaPageName;

    public static String CassandraWizard_schemaPageDescription;

    public static String CassandraWizard_selectAll;

    public static String CassandraWizard_selectExisting;

    public static String CassandraWizard_selectiveReversePageDescription;

    public static String CassandraWizard_selectiveReversePageTitle;

    public static String CassandraWizard_serverDatacenter;

    public static String CassandraWizard_serverName;

    public static String CassandraWizard_serverNodeHostName;

    public static String CassandraWizard_serverNodePort;

    public static String CassandraWizard_serverNodes;

    public static String CassandraWizard_serverPassword;

    public static String CassandraWizard_serverUsername;

    public static String CassandraWizard_connectionPageDescription;

    public static String CassandraWizard_connectionStatusConnected;

    public static String CassandraWizard_connectionStatusDisconnected;

    public static String CassandraWizard_datastoreSelectionPageDescription;

    public static String CassandraWizard_datastoreSelectionPageTitle;

    public static String CassandraWizard_deselectAll;

    public static String CassandraWizard_errorListDatastores;

    public static String CassandraWizard_invalidPortFormatMessage;

    public static String CassandraWizard_module;

    public static String CassandraWizard_moduleButton;

    public static String CassandraWizard_nextPageError;

    public static String CassandraWizard_removeServerNodeTooltip;

    public static String CassandraWizard_reverseError;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, since the class only serves as a holder for static fields.
     */
    private Messages() {
    }
}
