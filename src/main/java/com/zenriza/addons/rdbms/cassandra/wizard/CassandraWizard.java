/*
 * Drives a multi-page Eclipse wizard that connects to a Cassandra cluster, lets the user pick a
 * keyspace and its datastores, can preview a diff, and merges the reversed metadata into the model
 * document. All pages read and write one Bean through the Controller, which the pages use without
 * null checks, so setNode (or setController) has to run before any page control is created.
 * Connecting on the first page fills the keyspace combo on the second page, and choosing a
 * keyspace fills the checklist on the third. Moving to the fourth page builds a diff tree in a
 * background task. performFinish takes either the diff page's result or a full reverse and hands
 * it to IncrementalReverser, together with a map from the reversed root to the edited node.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.rdbms.cassandra.reverse.Reverser;
import com.zenriza.addons.rdbms.cassandra.wizard.Controller.NodeInfo;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.IModuleService.IModule;
import com.zenriza.libraries.management.ui.wizard.ModuleWizard;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.DiffState;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.stambia.md.DocumentRoot;
import com.stambia.md.Element;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.IncrementalReverser.DefaulteverseMatchingStrategy;
import com.stambia.md.custom.IncrementalReverser.IReverseMatchingStrategy;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraWizard extends MdWizard {

    /**
     * Third page: a check list of the datastores of the chosen keyspace, whose input
     * SchemaPage.loadDatastores sets. The bean's datastore collection is edited in place so it
     * always mirrors the checked rows.
     */
    private class TablePage extends WizardPage {

        CheckboxTableViewer viewer;

        public TablePage() {
            super(Messages.CassandraWizard_datastoreSelectionPageTitle);
            super.setTitle(Messages.CassandraWizard_datastoreSelectionPageTitle);
            super.setDescription(Messages.CassandraWizard_datastoreSelectionPageDescription);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
         */
        public void createControl(Composite parent) {

            Composite main = new Composite(parent, SWT.NONE);
            main.setLayout(new GridLayout());

            Composite tb = new Composite(main, SWT.NONE);
            tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            tb.setLayout(new GridLayout(3, true));

            Button selectAll = new Button(tb, SWT.PUSH);
            selectAll.setText(Messages.CassandraWizard_selectAll);
            selectAll.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            selectAll.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    viewer.setAllChecked(true);
                    // Clearing first makes the bean's collection equal to the viewer input instead
                    // of adding onto earlier checks.
                    controller.getBean().getDatastores().clear();
                    controller.getBean().getDatastores().addAll((Collection<? extends String>) viewer.getInput());
                    ((WizardDialog) getContainer()).updateButtons();

                }

            });
            Button deselectAll = new Button(tb, SWT.PUSH);
            deselectAll.setText(Messages.CassandraWizard_deselectAll);
            deselectAll.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            deselectAll.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    viewer.setAllChecked(false);
                    // Unchecking everything leaves the bean with no datastores, which this page
                    // still accepts as complete.
                    controller.getBean().getDatastores().clear();
                    ((WizardDialog) getContainer()).updateButtons();
                }

            });

            Button selectExisting = new Button(tb, SWT.PUSH);
            selectExisting.setText(Messages.CassandraWizard_selectExisting);
            selectExisting.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            selectExisting.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Starts from an empty selection, then checks only datastores already in the
                    // model under the schema node whose name equals the bean's datacenter value.
                    viewer.setAllChecked(false);
                    controller.getBean().getDatastores().clear();
                    MdNode schema = controller.getNode().getNodeByName(Reverser.SCHEMA_DEFTYPE, controller.getBean().getDatacenter());
                    // When no such schema node exists, every row stays unchecked and the bean's
                    // collection stays empty.
                    if (schema != null) {
                        // Keeps child nodes of the datastore def type whose names also appear in
                        // the current viewer input. For example, existing A, B and C with input B,
                        // C and D checks B and C, while D stays unchecked.
                        List<String> l = schema.getNode().stream()
                            .filter(n -> Reverser.DATASTORE_DEFTYPE.equals(n.getDefType()))
                            .map(Element::getName)
                            .filter(((Collection<?>) viewer.getInput())::contains)
                            .collect(Collectors.toList());
                        l.forEach(s -> {
                            viewer.setChecked(s, true);
                        });
                        controller.getBean().getDatastores().addAll(l);
                    }
                    ((WizardDialog) getContainer()).updateButtons();
                }
            });

            // Rows are sorted by label through the default ViewerComparator, and the labels are
            // the elements' toString, which are the datastore names.
            viewer = CheckboxTableViewer.newCheckList(main, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
            viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            viewer.setContentProvider(new ArrayContentProvider());
            viewer.setLabelProvider(new LabelProvider());
            viewer.setComparator(new ViewerComparator());
            // Mirrors each user check toggle into the bean. Programmatic setChecked and
            // setAllChecked calls do not fire this listener, which is why the buttons above update
            // the bean themselves.
            viewer.addCheckStateListener(e -> {
                if (e.getChecked()) {
                    controller.getBean().getDatastores().add((String) e.getElement());
                } else {
                    controller.getBean().getDatastores().remove(e.getElement());
                }
                ((WizardDialog) getContainer()).updateButtons();
            });

            setControl(main);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
         */
        @Override
        public boolean isPageComplete() {
            // Always complete, so the user can move on or finish with no datastore checked.
            return true;
        }

    }

    /**
     * Workbench icons shared by every wizard instance for the server node toolbar. They are
     * created once when the class loads.
     */
    static Image delIcon = AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/delete_obj.png").createImage();

    static Image addIcon = AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/add_obj.png").createImage();

    /**
     * Visitor passed to the diff UI when the final diff state is computed. It carries the
     * reversed-to-existing node map set in computeDiffStateResult.
     */
    private class VisitHandler implements IVisitorHandler {

        Map<MdNode, MdNode> newToOldMap;

        @Override
        public void handleVisited(MdDiffNode diff, MdNode createdNode) {
        }

    }

    /**
     * Created by setNode around the edited node. Every page reaches the bean, the node helper and
     * the reverser through it.
     */
    private Controller controller;

    /**
     * One bean for the wizard's lifetime, handed to the controller that setNode creates, so values
     * typed on the pages are kept in one place.
     */
    private Bean bean = new Bean();

    private SchemaPage schemaPage;

    private TablePage tablePage;

    /**
     * Diff page built in addPages. performFinish compares the current page with it to choose
     * between the diff result and a full reverse.
     */
    private WizardPage selectivePage;

    /**
     * Assigned only when the diff page's control is created. computeDiffStateResult runs only
     * while that page is current, so the field is set by then.
     */
    private MdDiffNodeUI diffNodeUI;

    /**
     * Flags per definition type. Keys mapped to TRUE form the delete list in
     * computeDiffStateResult, and the whole map is passed to IncrementalReverser.
     */
    private Map<String, Boolean> deleteReverseOptions = new HashMap<>();

    Logger logger = LoggerFactory.getLogger(CassandraWizard.class);

    public CassandraWizard() {
        super();
        init();
    }

    /**
     * The creation flag goes to MdWizard. When isCreation() is true, the diff page compares the
     * reverse against no existing node.
     */
    public CassandraWizard(boolean creation) {
        super(creation);
        init();
    }

    private void init() {
        setWindowTitle(Messages.CassandraWizard_title);
        // Gives the dialog the progress area that getContainer().run reports into when the diff is
        // built on page change.
        setNeedsProgressMonitor(true);
        // Only the datastore type is flagged, so computeDiffStateResult passes a one-element
        // delete list.
        deleteReverseOptions.put(Reverser.DATASTORE_DEFTYPE, true);
    }

    /* (non-Javadoc)
     * @see com.zenriza.md.ui.editor.ui.MdWizard#setNode(com.stambia.md.MdNode)
     */
    @Override
    public void setNode(MdNode node) {
        // A fresh controller is made for each node given, and it is bound to this wizard's single
        // bean.
        controller = new Controller(node);
        controller.setBean(bean);
        // Loading the bean here matters because CassandraPage.fillData copies bean values into the
        // widgets when the page is created.
        controller.loadBean();
    }

    /**
     * Lets a subclass install its own controller. Unlike setNode, it does not attach this wizard's
     * bean or load it.
     */
    protected final void setController(Controller controller) {
        this.controller = controller;
    }

    public MdNode getNode() {
        return controller.getNode();
    }

    /**
     * First page: server name, module, server nodes, datacenter and credentials, with connect and
     * disconnect. It reports complete only while the controller is connected, so Next stays
     * disabled until a connection succeeds.
     */
    private class CassandraPage extends WizardPage {

        private Text name;

        private CCombo module;

        private Text datacenter;

        private Label connectStatus;

        private Text userName;

        private Text password;

        private Button connect;

        private Button disconnect;

        private TableViewer nodesViewer;

        protected CassandraPage() {
            super(Messages.CassandraWizard_connectionPageName);
            setTitle(getName());
            setDescription(Messages.CassandraWizard_connectionPageDescription);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
         */
        @Override
        public boolean isPageComplete() {
            return controller.isConnected();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
         * .Composite)
         */
        @Override
        public void createControl(Composite parent) {
            setPageComplete(false);
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(2, false));
            composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL));

            Label label = new Label(composite, SWT.NONE);
            label.setLayoutData(new GridData());
            label.setText(Messages.CassandraWizard_serverName);

            name = new Text(composite, SWT.BORDER);
            name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            label = new Label(composite, SWT.WRAP);
            label.setText(Messages.CassandraWizard_module);
            label.setLayoutData(new GridData());

            Composite ctr = new Composite(composite, SWT.NONE);
            ctr.setLayout(new GridLayout(2, false));
            ((GridLayout) ctr.getLayout()).marginWidth = 0;
            ((GridLayout) ctr.getLayout()).marginHeight = 0;
            ctr.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            module = new CCombo(ctr, SWT.BORDER);
            // Preselects the entry equal to the bean's module. When none matches, nothing is
            // selected, though fillData still writes the module name as the combo text.
            List<String> l = controller.getModuleNames();
            module.setItems(l.toArray(new String[l.size()]));
            for (int i = 0; i < l.size();i++) {
                if (module.getItem(i).equals(bean.getModule())) {
                    module.select(i);
                }
            }
            module.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Button create = new Button(ctr, SWT.PUSH);
            create.setText(Messages.CassandraWizard_moduleButton);
            create.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));

            create.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The current module, if it resolves, is given to the module wizard as its
                    // starting descriptor. A lookup failure is only logged, and the module wizard
                    // then opens with none.
                    String moduleName = controller.getBean().getModule();
                    IModule m = null;
                    try {
                        m = PlatformUI.getWorkbench().getService(IModuleService.class).getModule(moduleName);
                    } catch (Exception ex) {
                        logger.warn("unexpected", ex);
                    }
                    ModuleWizard z = new ModuleWizard(controller.getBean().getModuleFilters(), m == null ? null : m.getDescriptor(), false, false);
                    WizardDialog d = new WizardDialog(getShell(), z);
                    d.setPageSize(800, 600);
                    // On OK, the item list is reloaded so the new module appears, and its name is
                    // set as the text. A Selection event is then fired so the selection listener
                    // from hookListeners stores the name in the bean.
                    if (d.open() == Window.OK) {
                        try {
                            List<String> l = controller.getModuleNames();
                            module.setItems(l.toArray(new String[l.size()]));
                            module.setText(z.getResult().getName());
                            module.notifyListeners(SWT.Selection, new Event());
                        } catch (Exception ex) {
                            logger.warn("unexpected", ex);
                            MessageDialog.openError(getShell(), "Create Module", "Failed to create the module : " + ex.getMessage());
                        }
                    }
                }

            });
            label = new Label(composite, SWT.WRAP);
            label.setText(Messages.CassandraWizard_serverNodes);
            label.setLayoutData(new GridData());

            ToolBar toolbar = new ToolBar(composite, SWT.FLAT);
            toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            ToolItem add = new ToolItem(toolbar, SWT.PUSH);
            add.setToolTipText(Messages.CassandraWizard_addServerNodeTooltip);
            add.setImage(addIcon);
            add.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The helper creates the new entry; refresh shows it and reveal scrolls it
                    // into view.
                    NodeInfo info = controller.getNodeHelper().addNode();
                    nodesViewer.refresh();
                    nodesViewer.reveal(info);
                }
            });

            ToolItem del = new ToolItem(toolbar, SWT.PUSH);
            del.setImage(delIcon);
            del.setToolTipText(Messages.CassandraWizard_removeServerNodeTooltip);
            del.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Removes every selected row through the node helper, then refreshes the table
                    // once.
                    nodesViewer.getStructuredSelection().forEach(n -> controller.getNodeHelper().removeNode((NodeInfo) n));
                    nodesViewer.refresh();
                }
            });

            nodesViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
            nodesViewer.setContentProvider(new ArrayContentProvider());
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
            gd.minimumHeight = 100;
            nodesViewer.getControl().setLayoutData(gd);
            nodesViewer.getTable().setHeaderVisible(true);
            nodesViewer.getTable().setLinesVisible(true);

            TableViewerColumn col = new TableViewerColumn(nodesViewer, SWT.LEFT);
            col.setLabelProvider(new ColumnLabelProvider() {

                @Override
                public String getText(Object element) {
                    return ((NodeInfo) element).hostName;
                }
            });
            col.getColumn().setText(Messages.CassandraWizard_serverNodeHostName);
            col.getColumn().setWidth(200);
            // Edits write the NodeInfo field directly, then handleNodeUpdate lets the helper react
            // before the row is redrawn.
            col.setEditingSupport(new EditingSupport(nodesViewer) {

                @Override
                protected void setValue(Object element, Object value) {
                    ((NodeInfo) element).hostName = (String) value;
                    controller.getNodeHelper().handleNodeUpdate();
                    nodesViewer.refresh(element);
                }

                @Override
                protected Object getValue(Object element) {
                    return ((NodeInfo) element).hostName;
                }

                @Override
                protected CellEditor getCellEditor(Object element) {
                    return new TextCellEditor(nodesViewer.getTable());
                }

                @Override
                protected boolean canEdit(Object element) {
                    return true;
                }
            });
            TableViewerColumn col2 = new TableViewerColumn(nodesViewer, SWT.LEFT);
            col2.setLabelProvider(new ColumnLabelProvider() {

                @Override
                public String getText(Object element) {
                    return ((NodeInfo) element).port;
                }
            });
            col2.getColumn().setText(Messages.CassandraWizard_serverNodePort);
            col2.getColumn().setWidth(50);

            // Port edits follow the same path as host names, but the cell editor validates the
            // text first.
            col2.setEditingSupport(new EditingSupport(nodesViewer) {

                @Override
                protected void setValue(Object element, Object value) {
                    ((NodeInfo) element).port = (String) value;
                    controller.getNodeHelper().handleNodeUpdate();
                    nodesViewer.refresh(element, true);
                }

                @Override
                protected Object getValue(Object element) {
                    return ((NodeInfo) element).port;
                }

                @Override
                protected CellEditor getCellEditor(Object element) {
                    TextCellEditor editor = new TextCellEditor(nodesViewer.getTable());
                    editor.setValidator(value -> {
                        // Accepts only one or more ASCII digits. For example, '9042' passes, while
                        // '', '90a2' or '-1' return the error message. The same message is shown
                        // on the page, and a valid value clears it by passing null.
                        String error = value != null && ((String) value).matches("[0-9]+") ? null : Messages.CassandraWizard_invalidPortFormatMessage;
                        setErrorMessage(error);
                        return error;
                    });
                    return editor;
                }

                @Override
                protected boolean canEdit(Object element) {
                    return true;
                }
            });

            label = new Label(composite, SWT.WRAP);
            label.setLayoutData(new GridData());
            label.setText(Messages.CassandraWizard_serverDatacenter);

            datacenter = new Text(composite, SWT.BORDER);
            datacenter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            label = new Label(composite, SWT.WRAP);
            label.setLayoutData(new GridData());
            label.setText(Messages.CassandraWizard_serverUsername);

            userName = new Text(composite, SWT.BORDER);
            userName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            label = new Label(composite, SWT.WRAP);
            label.setLayoutData(new GridData());
            label.setText(Messages.CassandraWizard_serverPassword);

            password = new Text(composite, SWT.PASSWORD | SWT.BORDER);
            password.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Composite connectionComposite = new Composite(composite, SWT.NONE);
            connectionComposite.setLayoutData(new GridData(GridData.CENTER, SWT.BEGINNING, true, false, 2, 1));
            connectionComposite.setLayout(new GridLayout());

            connectStatus = new Label(connectionComposite, SWT.NONE);
            connectStatus.setText(Messages.CassandraWizard_connectionStatusDisconnected);
            connectStatus.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            connect = new Button(connectionComposite, SWT.PUSH);
            connect.setText(Messages.CassandraWizard_connectButton);

            connect.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            connect.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    Object input;
                    // Connects only when the table input is a non-empty collection. With no nodes,
                    // the click does nothing.
                    if ((input = nodesViewer.getInput()) instanceof Collection) {
                        Collection<?> nodes = (Collection) input;
                        if (!nodes.isEmpty()) {
                            doConnect(getNodesFromTable((Collection<NodeInfo>) nodes));
                        }
                    }
                }
            });

            disconnect = new Button(connectionComposite, SWT.PUSH);
            disconnect.setText(Messages.CassandraWizard_discconnectButton);
            // Stays disabled until doConnect finds the controller connected.
            disconnect.setEnabled(false);
            disconnect.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            disconnect.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A null node string tells doConnect to disconnect instead of connecting.
                    doConnect(null);
                }
            });
            setControl(composite);
            // fillData runs before hookListeners, so its setText calls do not echo the same values
            // back into the bean.
            fillData();
            hookListeners();

        }

        /**
         * Joins the rows' toString forms with commas, so two rows give 'first,second' and one row
         * gives no comma.
         */
        private String getNodesFromTable(Collection<NodeInfo> nodes) {
            return nodes.stream().map(NodeInfo::toString).collect(Collectors.joining(","));
        }

        /**
         * Connects with the given node string, or disconnects when it is null. The work runs in a
         * progress dialog, and the UI state is then brought in line with the controller's
         * connection state.
         */
        private void doConnect(final String node) {
            try {
                // Runs forked and cancelable. Any controller failure is wrapped in
                // InvocationTargetException, so run rethrows it to the catch below.
                new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {

                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            if (node != null) {
                                // The node list is stored in the bean right before connect is
                                // called.
                                controller.getBean().setNodes(node);
                                controller.connect();
                            } else {
                                controller.disconnect();
                            }

                        } catch (Exception e) {
                            throw new InvocationTargetException(e);
                        }

                    }
                });
                // Reached only when run returns normally. The keyspace names, sorted, become the
                // schema page's combo choices.
                schemaPage.schemaViewer.setInput(controller.getReverser().getKeySpaces()
                    .stream()
                    .map(k -> k.getName())
                    .sorted()
                    .collect(Collectors.toList()));
            } catch (Exception e) {
                // Restores the thread's interrupt flag before the failure is reported.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // For a wrapped controller failure, getCause() is that failure. Its message
                // becomes the status text and its own cause is attached, and the status is logged
                // and shown in a blocking dialog.
                StatusManager.getManager().handle(new Status(Status.ERROR, CassandraWizard.class, e.getCause().getMessage(), e.getCause().getCause()),
                        StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
            } finally {
                // Runs after success and failure alike, so the buttons, the label and the Next
                // state always match isConnected. A failed connect leaves Connect enabled.
                if (controller.isConnected()) {
                    disconnect.setEnabled(true);
                    connect.setEnabled(false);
                    connectStatus.setText(Messages.CassandraWizard_connectionStatusConnected);
                }
                else {
                    disconnect.setEnabled(false);
                    connect.setEnabled(true);
                    connectStatus.setText(Messages.CassandraWizard_connectionStatusDisconnected);
                }
                ((WizardDialog) getContainer()).updateButtons();

            }
        }

        /**
         * Copies every bean value into its widget. The nodes table shows the node helper's
         * collection.
         */
        private void fillData() {
            name.setText(controller.getBean().getName());
            nodesViewer.setInput(controller.getNodeHelper().getNodes());
            datacenter.setText(controller.getBean().getDatacenter());
            userName.setText(controller.getBean().getUsername());
            password.setText(controller.getBean().getPassword());
            module.setText(controller.getBean().getModule());
        }

        /**
         * Keeps the bean in step with every keystroke, so no separate save step is needed before
         * connecting or finishing.
         */
        private void hookListeners() {
            name.addModifyListener(e -> controller.getBean().setName(name.getText()));
            datacenter.addModifyListener(e -> controller.getBean().setDatacenter(datacenter.getText()));
            userName.addModifyListener(e -> controller.getBean().setUsername(userName.getText()));
            password.addModifyListener(e -> controller.getBean().setPassword(password.getText()));
            module.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    controller.getBean().setModule(module.getText());
                }
            });
            // The module combo has both listeners, so choosing from the list and typing a name
            // each update the bean.
            module.addModifyListener(e -> controller.getBean().setModule(module.getText()));

        }

    }

    /**
     * Second page: a read-only combo of keyspaces filled by doConnect. Choosing one stores it in
     * the bean and loads its datastores into the table page, and the page is complete once the
     * bean has a keyspace.
     */
    private class SchemaPage extends WizardPage {

        ComboViewer schemaViewer;

        /**
         * Guards loadDatastores against a nested call while a load is running.
         */
        boolean loadingDatastores = false;

        public SchemaPage() {
            super(Messages.CassandraWizard_schemaPageName);
            super.setTitle(Messages.CassandraWizard_schemaPageName);
            super.setDescription(Messages.CassandraWizard_schemaPageDescription);
        }

        @Override
        public boolean isPageComplete() {
            if (controller.getBean().getKeyspace() != null) {
                return true;
            }
            return false;
        }

        @Override
        public void createControl(Composite parent) {
            ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
            Composite composite = new Composite(scrolled, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));
            composite.setLayout(new GridLayout(2, false));

            Label l = new Label(composite, SWT.NONE);
            l.setLayoutData(new GridData());
            l.setText(Messages.CassandraWizard_schemaName);

            schemaViewer = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
            schemaViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            schemaViewer.setContentProvider(new ArrayContentProvider());
            schemaViewer.setLabelProvider(new LabelProvider());
            // Each selection change reloads the table page, replacing any checks made there for
            // the previous keyspace.
            schemaViewer.addSelectionChangedListener(e -> loadDatastores((String) schemaViewer.getStructuredSelection().getFirstElement()));
            // adaptToContent is called after all children exist, so the scrolled area is sized to
            // them.
            ScrolledCompositeWizardHelper.adaptToContent(scrolled, composite);
            setControl(scrolled);
        }

        private void loadDatastores(String keyspace) {
            // A call made while a load is in progress returns at once, without changing the
            // keyspace.
            if (loadingDatastores) {
                return;
            }
            loadingDatastores = true;
            // The keyspace is stored before listing, so this page counts as complete even when
            // listing the datastores fails.
            controller.getBean().setKeyspace(keyspace);
            List<String> input = null;

            try {
                input = controller.getReverser().getDatastores(controller.getBean().getKeyspace()).stream().map(d -> d.getName()).collect(Collectors.toList());
                tablePage.viewer.setInput(input);
            } catch (Exception ex) {
                // On failure, the checklist is emptied instead of keeping the previous keyspace's
                // datastores. The error is logged and shown in a blocking dialog.
                tablePage.viewer.setInput(Collections.emptyList());
                StatusManager.getManager().handle(new Status(Status.ERROR, CassandraWizard.class, Messages.CassandraWizard_errorListDatastores, ex), StatusManager.LOG | StatusManager.BLOCK);
            }
            ((WizardDialog) getContainer()).updateButtons();
            loadingDatastores = false;
        }

    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        // Page order is connection, keyspace, datastores, then diff. schemaPage and tablePage are
        // kept in fields because doConnect and loadDatastores fill their viewers.
        addPage(new CassandraPage());
        schemaPage = new SchemaPage();
        tablePage = new TablePage();
        selectivePage = new WizardPage("DiffPage") {

            @Override
            public void createControl(Composite parent) {

                // The diff UI is created with this page's control, so diffNodeUI stays null until
                // the diff page is first shown.
                TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
                diffNodeUI = new MdDiffNodeUI(widgetFactory);

                Composite main = widgetFactory.createComposite(parent, SWT.NONE);
                main.setLayout(new GridLayout());

                ((GridLayout) main.getLayout()).verticalSpacing = 0;
                // The search bar, the options and the toolbar stack above the tree, and zero
                // vertical spacing keeps them flush.
                diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                diffNodeUI.createOptionComposite(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                diffNodeUI.createToolbar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                ((GridLayout) main.getLayout()).verticalSpacing = 0;
                main.setLayoutData(new GridData(GridData.FILL_BOTH));

                CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
                diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
                setControl(main);

            }
        };
        addPage(schemaPage);
        addPage(tablePage);
        addPage(selectivePage);
        selectivePage.setDescription(Messages.CassandraWizard_selectiveReversePageDescription);
        selectivePage.setTitle(Messages.CassandraWizard_selectiveReversePageTitle);

        // The listener is registered only when a WizardDialog hosts the wizard. Other containers
        // get no diff build on page change.
        IWizardContainer c = getContainer();
        if (c instanceof WizardDialog) {
            ((WizardDialog) c).setMinimumPageSize(0, 300);
            ((WizardDialog) c).addPageChangingListener(new IPageChangingListener() {

                @Override
                public void handlePageChanging(PageChangingEvent event) {
                    // Only entering the diff page triggers the reverse. Setting event.doit to
                    // false keeps the wizard on its current page.
                    if (event.getTargetPage() == selectivePage) {
                        try {
                            // Forked and not cancelable. The progress shows in the dialog area
                            // enabled by setNeedsProgressMonitor.
                            getContainer().run(true, false, new IRunnableWithProgress() {

                                @Override
                                public void run(IProgressMonitor monitor) {
                                    String nodes = controller.getBean().getNodes();
                                    // A null or empty node list vetoes the move before any reverse
                                    // is attempted.
                                    if (nodes == null || nodes.length() == 0) {
                                        event.doit = false;
                                        return;
                                    }
                                    monitor.beginTask("Reverse in progress", IProgressMonitor.UNKNOWN);

                                    Collection<String> ignoredAttributeComparison = new HashSet<>();
                                    Map<String, IReverseMatchingStrategy> nodeMatchingMap = new HashMap<>();
                                    try {

                                        // Compares the edited node, or nothing when creating, with
                                        // a freshly reversed node. The ignored-attribute set and
                                        // the matching map start empty.
                                        MdDiffNode diffNode = new MdDiffNode(null, isCreation() ? null : getNode(), controller.createReversedMdNode(), ignoredAttributeComparison, false);

                                        // Nodes on the two sides are paired by name when the diff
                                        // tree is built.
                                        MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName, diffNode, Collections.emptySet(), ignoredAttributeComparison, nodeMatchingMap);

                                        // run executes off the UI thread because it is forked, so
                                        // the viewer input is set through syncExec on the display
                                        // thread.
                                        Display.getDefault().syncExec(() -> {
                                            diffNodeUI.getViewerHelper().setInput(new Object[] {
                                                    diffNode
                                            });
                                        });

                                    } catch (Exception ex) {
                                        // Any reverse or diff failure is logged and shown, and it
                                        // vetoes the page change.
                                        StatusManager.getManager().handle(new Status(Status.ERROR, CassandraWizard.class, Messages.CassandraWizard_nextPageError, ex),
                                            StatusManager.LOG | StatusManager.BLOCK);
                                        event.doit = false;

                                    }

                                }
                            });
                        } catch (Exception ex) {
                            // Failures of run itself, including interruption, are reported the
                            // same way and also veto the page change.
                            if (ex instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                            StatusManager.getManager().handle(new Status(Status.ERROR, CassandraWizard.class, Messages.CassandraWizard_nextPageError, ex), StatusManager.LOG | StatusManager.BLOCK);
                            event.doit = false;
                        }

                    }
                }
            });
        }
    }

    /**
     * Collects the def types flagged TRUE in deleteReverseOptions, so a map holding only the
     * datastore type mapped to true gives a one-entry list. It then asks the diff UI for the node
     * that results from the user's choices on the diff page.
     */
    @Override
    protected MdNode computeDiffStateResult(Map<MdNode, MdNode> reversedMap) throws Exception {
        VisitHandler handler = new VisitHandler();
        handler.newToOldMap = reversedMap;
        List<String> toDelete = new ArrayList<>();
        for (Entry<String, Boolean> entry : deleteReverseOptions.entrySet()) {
            // Autoboxing true in put yields Boolean.TRUE, so this identity check matches entries
            // stored that way.
            if (deleteReverseOptions.get(entry.getKey()) == Boolean.TRUE) {
                toDelete.add(entry.getKey());
            }
        }
        DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
        return diffState.getResultingMdNode();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {

        // Finds the document root above the edited node, builds the reversed result, and merges it
        // with IncrementalReverser. It returns false on any failure in that merge.
        MdNode n = getNode();
        MdNode originalServiceNode = n;
        // walk up to the top-level node, whose container is the document root
        while (originalServiceNode.eContainer() instanceof MdNode) {
            originalServiceNode = (MdNode) originalServiceNode.eContainer();
        }
        // For a node two levels below the top, the loop above climbs twice, and r is the root
        // holding that top node.
        DocumentRoot r = (DocumentRoot) originalServiceNode.eContainer();
        Map<MdNode, MdNode> reversedMap = new HashMap<>();
        try {
            // Finishing on the diff page uses the user's diff choices. Finishing on an earlier
            // page reverses everything currently selected.
            MdNode result = getContainer().getCurrentPage() == selectivePage ? computeDiffStateResult(reversedMap) : controller.createReversedMdNode();
            // Maps the reversed root to the edited node, so the merge knows which existing node
            // the result corresponds to.
            reversedMap.put(result, n);

            List<String> excludeAttributeToUpdate = new ArrayList<>();

            // Every descendant's substitute container is cleared, then only the root's is set to
            // the edited node's container.
            TreeIterator<EObject> it = result.eAllContents();
            while (it.hasNext()) {
                EObject o1 = it.next();

                if (o1 instanceof MdNode) {
                    ((MdNode) o1).setSubstituteContainer(null);
                }
            }
            result.setSubstituteContainer(getNode().eContainer());

            // The merge runs over the whole document root, using the node map, the reverser's
            // reference resolver, the delete flags and name matching.
            IncrementalReverser ir = new IncrementalReverser(r, reversedMap, excludeAttributeToUpdate, true, controller.getReverser().getReferenceResolver(), deleteReverseOptions,
                    DefaulteverseMatchingStrategy.ByName, null, true);
            ir.reverse();

        } catch (Exception e) {
            // The status is reported without the blocking flag used elsewhere in this wizard.
            StatusManager.getManager().handle(new Status(Status.ERROR, CassandraWizard.class, Messages.CassandraWizard_reverseError, e));
            // Returning false keeps the wizard open after the failure is reported.
            return false;

        }
        return true;
    }
}
