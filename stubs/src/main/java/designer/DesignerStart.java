// The start: the Designer's part, in short. A window showing the metadata tree of a document that holds one Cassandra
// server node, a button that runs the add-on's ODBCWizardAction on that node (the tree shown again after the wizard
// closes), and a button that opens the add-on's DemoWizard.
package designer;

import com.stambia.md.Attribute;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ExecuteException;
import com.stambia.tech.Tech;
import com.zenriza.addons.rdbms.cassandra.action.ODBCWizardAction;
import com.zenriza.addons.rdbms.cassandra.wizard.DemoWizard;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleDescriptor;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public final class DesignerStart {

    private DesignerStart() {
    }

    /** The server node of a new document. */
    public static MdNode createServerNode() {
        MdNode server = MdFactory.eINSTANCE.createMdNode();
        server.setDefType("com.stambia.rdbms.server");
        server.setName("Cassandra");
        server.setAttribute("nodes", "localhost:9042", false);
        server.setAttribute("physicalName", "datacenter1", false);
        server.setAttribute("module", "Cassandra", false);
        new DocumentRoot(new Tech(), server);
        return server;
    }

    public static void main(String[] args) {
        Display display = new Display();
        IModuleService modules = PlatformUI.getWorkbench().getService(IModuleService.class);
        modules.register(new ModuleDescriptor("Cassandra", "com.zenriza.baseModule.generic"));
        modules.register(new ModuleDescriptor("Oracle", "com.zenriza.baseModule.oracle"));
        MdNode server = createServerNode();

        Shell shell = new Shell(display);
        shell.setText("Designer - metadata");
        shell.setLayout(new GridLayout(2, true));
        Tree tree = new Tree(shell, SWT.BORDER);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        show(new TreeItem(tree, SWT.NONE), server);
        Button reverse = new Button(shell, SWT.PUSH);
        reverse.setText("Reverse the Cassandra server...");
        reverse.addListener(SWT.Selection, e -> {
            try {
                new ODBCWizardAction().run(server, null, null);
            } catch (ExecuteException ex) {
                ex.printStackTrace();
            }
            tree.removeAll();
            show(new TreeItem(tree, SWT.NONE), server);
        });
        Button demo = new Button(shell, SWT.PUSH);
        demo.setText("New > Sample - Apache Cassandra...");
        demo.addListener(SWT.Selection, e -> new WizardDialog(shell, new DemoWizard()).open());
        shell.setSize(900, 600);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        System.exit(0);
    }

    private static void show(TreeItem item, MdNode node) {
        StringBuilder text = new StringBuilder(node.getDefType().substring(node.getDefType().lastIndexOf('.') + 1));
        text.append(' ').append(node.getName() == null ? "" : node.getName());
        for (Attribute a : node.getAttribute()) {
            text.append("  ").append(a.getName()).append('=').append(a.getRef() == null ? a.getValue() : "->" + a.getRef().getName());
        }
        item.setText(text.toString());
        node.getNode().forEach(child -> new TreeItem(item, SWT.NONE));
        item.setExpanded(true);
        for (int i = 0; i < item.getItemCount(); i++) {
            show(item.getItem(i), node.getNode().get(i));
        }
    }
}
