/*
 * Opens the Cassandra wizard as the Designer does, through ODBCWizardAction on a fresh server
 * node, and drives its pages on the UI thread with Gui against the Cassandra that the test command
 * starts. Each test hands runWizard a consumer that acts on the WizardDialog inside its event
 * loop, and that consumer must end by closing or finishing the dialog. The pages' private widgets
 * and the wizard's bean are read by field name through reflection, so renaming such a field breaks
 * these tests. After Finish, the tests inspect the metadata nodes that the reverse wrote under
 * server.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeReader;
import com.zenriza.addons.rdbms.cassandra.Cql;
import com.zenriza.addons.rdbms.cassandra.Gui;
import com.zenriza.addons.rdbms.cassandra.action.ODBCWizardAction;
import com.zenriza.addons.rdbms.cassandra.reverse.Reverser;
import com.zenriza.addons.rdbms.cassandra.wizard.Controller.NodeInfo;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import designer.DesignerStart;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The wizard as the Designer opens it: ODBCWizardAction run on a server node, against the test's Cassandra. */
class CassandraWizardTest {

    /**
     * JUnit creates one instance per test method by default, so each test starts from a new, empty
     * server node.
     */
    private final MdNode server = DesignerStart.createServerNode();

    /**
     * The action holds the dialog open in its event loop, so Gui.drive schedules the steps before
     * running it, and the steps receive the last shell whose data is a WizardDialog. The checked
     * exception of run is wrapped because a Runnable cannot throw it.
     */
    private void runWizard(Consumer<WizardDialog> steps) throws Throwable {
        Gui.drive(() -> {
            try {
                new ODBCWizardAction().run(server, null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, () -> steps.accept(Gui.window(WizardDialog.class)));
    }

    private static CassandraWizard wizard(WizardDialog d) {
        return (CassandraWizard) d.getCurrentPage().getWizard();
    }

    /**
     * The wizard's private bean holds the values that the pages collect; the tests read it to
     * check that UI edits reach it.
     */
    private static Bean bean(WizardDialog d) {
        return Gui.field(wizard(d), "bean");
    }

    /**
     * JFace dialog buttons keep their id as data, and Gui.button matches that against the boxed
     * buttonId; Gui.click fails the test if the button is disabled.
     */
    private static void press(WizardDialog d, int buttonId) {
        Gui.click(Gui.button(d.getShell(), buttonId));
    }

    /**
     * editElement opens the cell editor, and the first visible Text under the table is taken as
     * that editor. DefaultSelection, the event that Enter sends, makes the editor apply the value
     * as a user would.
     */
    private static void edit(TableViewer viewer, Object element, int column, String value) {
        viewer.editElement(element, column);
        Text text = Gui.controls(viewer.getTable(), Text.class).stream().filter(Text::isVisible).findFirst().orElseThrow();
        text.setText(value);
        text.notifyListeners(SWT.DefaultSelection, new Event());
    }

    /**
     * Asserts that the status label shows the matching message, that Connect is enabled only while
     * disconnected, and that Disconnect and Next are enabled only while connected.
     */
    private static void assertConnected(WizardDialog d, boolean connected) {
        Object page = d.getCurrentPage();
        assertEquals(connected ? Messages.CassandraWizard_connectionStatusConnected : Messages.CassandraWizard_connectionStatusDisconnected,
            Gui.<Label>field(page, "connectStatus").getText());
        assertEquals(!connected, Gui.<Button>field(page, "connect").isEnabled());
        assertEquals(connected, Gui.<Button>field(page, "disconnect").isEnabled());
        assertEquals(connected, Gui.button(d.getShell(), IDialogConstants.NEXT_ID).isEnabled());
    }

    /**
     * The watcher is registered before the click because the error dialog runs its own event loop
     * inside the click. The watcher's timer fires in that loop, records the dialog's labels and
     * closes it, and only then does click return. The one-element array lets the lambda hand the
     * text back; if no error dialog opens, the text stays null and the test fails.
     */
    private static void connectFails(WizardDialog d, String message) {
        String[] shown = new String[1];
        Gui.whenShell(s -> s.getData() instanceof ErrorDialog, s -> {
            shown[0] = Gui.labels(s);
            s.close();
        });
        Gui.click(Gui.field(d.getCurrentPage(), "connect"));
        assertTrue(shown[0].contains(message), shown[0]);
        assertConnected(d, false);
    }

    /** Connects, chooses the keyspace and goes to the tables page. */
    private static CheckboxTableViewer tablesOf(WizardDialog d, String keyspace) {
        Gui.click(Gui.field(d.getCurrentPage(), "connect"));
        press(d, IDialogConstants.NEXT_ID);
        ComboViewer keyspaces = Gui.field(Gui.field(wizard(d), "schemaPage"), "schemaViewer");
        List<String> names = Arrays.asList(((Combo) keyspaces.getControl()).getItems());
        assertTrue(names.contains(keyspace), names.toString());
        // Comparing the list with its TreeSet copy asserts that the keyspaces are sorted and
        // contain no duplicates.
        assertEquals(new ArrayList<>(new TreeSet<>(names)), names);
        // Setting the selection through the viewer notifies its selection listeners, as choosing
        // in the combo would.
        keyspaces.setSelection(new StructuredSelection(keyspace));
        press(d, IDialogConstants.NEXT_ID);
        return Gui.field(Gui.field(wizard(d), "tablePage"), "viewer");
    }

    /** Checks or unchecks the item as a click in its check box does. */
    private static void check(Widget control, Item item, boolean checked) {
        if (item instanceof TableItem) {
            ((TableItem) item).setChecked(checked);
        } else {
            ((TreeItem) item).setChecked(checked);
        }
        // setChecked alone fires no event, so the Selection event with detail CHECK and the item
        // is sent by hand, as SWT sends it when the box is clicked.
        Event e = new Event();
        e.detail = SWT.CHECK;
        e.item = item;
        control.notifyListeners(SWT.Selection, e);
    }

    /**
     * Flattens the tree depth first, each item ahead of its children.
     */
    private static List<TreeItem> rows(TreeItem[] items) {
        List<TreeItem> all = new ArrayList<>();
        for (TreeItem i : items) {
            all.add(i);
            all.addAll(rows(i.getItems()));
        }
        return all;
    }

    private static List<String> checked(Table table) {
        return Arrays.stream(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText).collect(Collectors.toList());
    }

    /**
     * The reverse files datastores under a schema node named after the datacenter, while the
     * keyspace goes into that node's name attribute, as the reverse test asserts after Finish.
     */
    private MdNode schema() {
        return server.getNodeByName(Reverser.SCHEMA_DEFTYPE, "datacenter1");
    }

    /** The datastores of the schema by name, each checked to have its pk colrefs on its own columns. */
    private Map<String, MdNode> datastores() {
        for (MdNode ds : schema().getNode()) {
            for (MdNode colref : ds.getNodeByName(Reverser.PK_DEFTYPE, null).getNode()) {
                assertSame(ds, colref.getAttribute(Reverser.COLREF_ATTRIBUTE_REF).getRef().eContainer(), ds.getName());
            }
        }
        // Collectors.toMap throws on a duplicate key, so this also fails if the schema holds two
        // datastores with the same name.
        return schema().getNode().stream().collect(Collectors.toMap(MdNode::getName, n -> n));
    }

    @Test
    void connectionPageShowsTheNodeAndEditsItsNodes() throws Throwable {
        // These are set before the wizard opens, so the connection page must show them in its user
        // and password fields.
        server.setAttribute("user", "admin", false);
        server.setAttribute("password", "secret", false);
        runWizard(d -> {
            WizardPage page = (WizardPage) d.getCurrentPage();
            assertEquals(List.of("Cassandra", "datacenter1", "admin", "secret"), List.of(Gui.<Text>field(page, "name").getText(),
                Gui.<Text>field(page, "datacenter").getText(), Gui.<Text>field(page, "userName").getText(), Gui.<Text>field(page, "password").getText()));
            assertEquals("Cassandra", Gui.<CCombo>field(page, "module").getText());
            TableViewer nodes = Gui.field(page, "nodesViewer");
            @SuppressWarnings("unchecked")
            List<NodeInfo> rows = (List<NodeInfo>) nodes.getInput();
            // Row 0 is the one node that the page starts with. Its host becomes h1 while its port
            // stays 9042, as the bean's h1:9042 shows.
            edit(nodes, rows.get(0), 0, "h1");
            ToolBar toolbar = Gui.controls((Composite) page.getControl(), ToolBar.class).get(0);
            // Tool item 0 adds a row whose host defaults to localhost. That row has no port, so
            // after its host is edited the bean lists it as a bare host: h1:9042,h2.
            Gui.click(toolbar.getItem(0));
            assertEquals("localhost", nodes.getTable().getItem(1).getText(0));
            edit(nodes, rows.get(1), 0, "h2");
            assertEquals("h1:9042,h2", bean(d).getNodes());
            // A port that is not a number shows the page's error message and leaves the bean's
            // nodes as they were.
            edit(nodes, rows.get(1), 1, "90x");
            assertEquals(Messages.CassandraWizard_invalidPortFormatMessage, page.getErrorMessage());
            assertEquals("h1:9042,h2", bean(d).getNodes());
            nodes.setSelection(new StructuredSelection(rows.get(0)));
            // Tool item 1 removes the selected row 0, which leaves h2 alone.
            Gui.click(toolbar.getItem(1));
            assertEquals(1, nodes.getTable().getItemCount());
            assertEquals("h2", bean(d).getNodes());
            // Closing the dialog ends the steps; Gui.drive fails if a shell is still visible.
            d.close();
        });
    }

    @Test
    void connectAndDisconnectShowTheirStateAndErrors() throws Throwable {
        runWizard(d -> {
            Object page = d.getCurrentPage();
            // With no datacenter, Connect must show an error dialog and leave the page
            // disconnected.
            Gui.<Text>field(page, "datacenter").setText("");
            connectFails(d, "Connection failed : Datacenter is missing");
            Gui.<Text>field(page, "datacenter").setText("datacenter1");
            TableViewer nodes = Gui.field(page, "nodesViewer");
            // Port 1 on the first node makes the contact point unreachable; setting it back to
            // 9042, where the test's Cassandra listens, lets the connection succeed.
            edit(nodes, ((List<?>) nodes.getInput()).get(0), 1, "1");
            connectFails(d, "Could not reach any contact point");
            edit(nodes, ((List<?>) nodes.getInput()).get(0), 1, "9042");
            Gui.click(Gui.field(page, "connect"));
            assertConnected(d, true);
            Gui.click(Gui.field(page, "disconnect"));
            assertConnected(d, false);
            d.close();
        });
    }

    @Test
    void reverseThenReverseAgainIncrementally() throws Throwable {
        // customer mixes a set with a tuple, orders has a composite key, and events is dropped
        // before the second run. customer_by_name is a materialized view, which the table page
        // must list beside the tables.
        Cql.keyspace("wizard_it",
            "CREATE TABLE wizard_it.customer (id int PRIMARY KEY, name text, tags set<text>, pos tuple<int, int>)",
            "CREATE TABLE wizard_it.orders (id int, line int, total decimal, PRIMARY KEY (id, line))",
            "CREATE TABLE wizard_it.events (id int PRIMARY KEY, what text)",
            "CREATE MATERIALIZED VIEW wizard_it.customer_by_name AS SELECT id, name FROM wizard_it.customer "
                + "WHERE name IS NOT NULL AND id IS NOT NULL PRIMARY KEY (name, id)");
        runWizard(d -> {
            Table table = tablesOf(d, "wizard_it").getTable();
            // Tables and views are listed together in name order.
            assertEquals(List.of("customer", "customer_by_name", "events", "orders"),
                Arrays.stream(table.getItems()).map(TableItem::getText).collect(Collectors.toList()));
            // Checking orders, the fourth row, puts only that table into the bean.
            check(table, table.getItem(3), true);
            assertEquals(Set.of("orders"), Set.copyOf(bean(d).getDatastores()));
            Gui.click(Gui.button(table.getParent(), Messages.CassandraWizard_selectAll));
            assertEquals(4, checked(table).size());
            assertEquals(4, bean(d).getDatastores().size());
            Gui.click(Gui.button(table.getParent(), Messages.CassandraWizard_deselectAll));
            assertEquals(List.of(), checked(table));
            assertTrue(bean(d).getDatastores().isEmpty());
            Gui.click(Gui.button(table.getParent(), Messages.CassandraWizard_selectAll));
            // The test goes Next and Back once, then presses Finish from the table page; the
            // datastores asserted below show that all four selections were reversed.
            press(d, IDialogConstants.NEXT_ID);
            press(d, IDialogConstants.BACK_ID);
            press(d, IDialogConstants.FINISH_ID);
        });
        assertEquals("wizard_it", MdAttributeReader.readAttribute("name", schema()));
        Map<String, MdNode> first = datastores();
        // The first reverse files five datastores: the four selected ones plus customer_vt_tags
        // for the set column. tags is not a column of customer, but the tuple pos is.
        assertEquals(Set.of("customer", "customer_by_name", "customer_vt_tags", "events", "orders"), first.keySet());
        assertEquals("VIEW", MdAttributeReader.readAttribute("type", first.get("customer_by_name")));
        assertEquals("TABLE", MdAttributeReader.readAttribute("type", first.get("customer_vt_tags")));
        assertEquals(List.of("id", "name", "pos"), first.get("customer").getNode().stream()
            .filter(n -> n.getDefType().equals(Reverser.COLUMN_DEFTYPE)).map(MdNode::getName).collect(Collectors.toList()));
        // This node is kept to check that the second reverse updates the column in place instead
        // of replacing it.
        MdNode ordersId = first.get("orders").getNodeByName(Reverser.COLUMN_DEFTYPE, "id");

        // Changes the keyspace so that the second reverse has a datastore to remove and one new
        // column each in orders and customer.
        Cql.execute("DROP TABLE wizard_it.events", "ALTER TABLE wizard_it.orders ADD note text", "ALTER TABLE wizard_it.customer ADD email text");
        runWizard(d -> {
            Table table = tablesOf(d, "wizard_it").getTable();
            // Select existing checks the listed tables that already have datastores. events is
            // gone from the keyspace and customer_vt_tags is not a table in it, so three remain.
            Gui.click(Gui.button(table.getParent(), Messages.CassandraWizard_selectExisting));
            assertEquals(List.of("customer", "customer_by_name", "orders"), checked(table));
            assertEquals(List.of("customer", "customer_by_name", "orders"), new ArrayList<>(bean(d).getDatastores()));
            // Next shows a tree of the changes, all checked at first. A row's text is the defType,
            // the name and NEW for an added node, and unchecking the email row leaves that column
            // out.
            press(d, IDialogConstants.NEXT_ID);
            Tree tree = Gui.controls(d.getShell(), Tree.class).get(0);
            List<TreeItem> rows = rows(tree.getItems());
            assertTrue(rows.stream().allMatch(TreeItem::getChecked));
            check(tree, rows.stream().filter(r -> r.getText().equals(Reverser.COLUMN_DEFTYPE + " email NEW")).findFirst().orElseThrow(), false);
            press(d, IDialogConstants.FINISH_ID);
        });
        // The same node objects for orders, customer and orders.id show that the merge happened in
        // place; events is gone, note was added, and the unchecked email was not.
        Map<String, MdNode> second = datastores();
        assertEquals(Set.of("customer", "customer_by_name", "customer_vt_tags", "orders"), second.keySet());
        assertSame(first.get("orders"), second.get("orders"));
        assertSame(first.get("customer"), second.get("customer"));
        assertSame(ordersId, second.get("orders").getNodeByName(Reverser.COLUMN_DEFTYPE, "id"));
        assertEquals("text", MdAttributeReader.readAttribute("type", second.get("orders").getNodeByName(Reverser.COLUMN_DEFTYPE, "note")).toLowerCase());
        assertNull(second.get("customer").getNodeByName(Reverser.COLUMN_DEFTYPE, "email"));
    }

    @Test
    void moduleButtonCreatesTheModuleThatTheReverseWrites() throws Throwable {
        // The modules are registered with the workbench's module service before the wizard reads
        // them. Oracle, whose base module differs from the other two, is not offered in the combo.
        IModuleService modules = PlatformUI.getWorkbench().getService(IModuleService.class);
        modules.register(new ModuleDescriptor("Cassandra", "com.zenriza.baseModule.generic"));
        modules.register(new ModuleDescriptor("JDBC", "com.zenriza.baseModule.default"));
        modules.register(new ModuleDescriptor("Oracle", "com.zenriza.baseModule.oracle"));
        // A keyspace without tables is enough, since this test checks only the module that is
        // written to the server.
        Cql.keyspace("module_it");
        runWizard(d -> {
            CCombo module = Gui.field(d.getCurrentPage(), "module");
            assertEquals(List.of("Cassandra", "JDBC"), Arrays.asList(module.getItems()));
            // The module button opens a second WizardDialog in its own event loop. The watcher
            // finds that dialog as a WizardDialog shell other than d's, renames the proposed
            // module and finishes it, so the click below returns with the module already created.
            Gui.whenShell(s -> s.getData() instanceof WizardDialog && s != d.getShell(), s -> {
                Text name = Gui.controls(s, Text.class).get(0);
                assertEquals("Cassandra", name.getText());
                name.setText("Cassandra 5");
                Gui.click(Gui.button(s, IDialogConstants.FINISH_ID));
            });
            Gui.click(Gui.button(d.getShell(), Messages.CassandraWizard_moduleButton));
            // The new module is appended to the combo, selected, and copied into the bean.
            assertEquals(List.of("Cassandra", "JDBC", "Cassandra 5"), Arrays.asList(module.getItems()));
            assertEquals("Cassandra 5", module.getText());
            assertEquals("Cassandra 5", bean(d).getModule());
            // Connects, chooses the empty keyspace, then finishes from the table page.
            tablesOf(d, "module_it");
            press(d, IDialogConstants.FINISH_ID);
        });
        assertEquals("Cassandra 5", MdAttributeReader.readAttribute("module", server));
    }
}
