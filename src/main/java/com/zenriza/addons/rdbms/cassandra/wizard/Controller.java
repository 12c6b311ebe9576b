/*
 * Backs a Cassandra server wizard by copying attributes of an existing metadata node into a Bean
 * and keeping the Bean's comma-separated node string in step with an editable list of host/port
 * entries. It also lists modules and JDBC driver classes through ModuleJDBCHelper and drives a
 * Reverser to connect and to build a new server node with datastore children. setBean must be
 * called before loadBean, since loadBean and NodesHelper both read the bean field. getDriverNames
 * reuses the module list from the last refresh done by loadBean or getModuleNames.
 */
package com.zenriza.addons.rdbms.cassandra.wizard;

import com.zenriza.addons.rdbms.cassandra.reverse.Reverser;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;
import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.LawOfDemeter")
class Controller {

    private final Logger logger = LoggerFactory.getLogger(Controller.class);

    @SuppressWarnings("PMD")
    public class NodeInfo {
        String hostName = ""; //$NON-NLS-1$
        String port = ""; //$NON-NLS-1$

        /**
         * Renders the host alone when the port is empty, else host:port, so db1 with 9042 gives
         * db1:9042.
         */
        @Override
        public String toString() {
            final StringBuilder res = new StringBuilder(hostName);
            if (!port.isEmpty()) {
                res.append(":").append(port); //$NON-NLS-1$
            }
            return res.toString();
        }
    }

    /**
     * Editable view of the bean's node string: the constructor parses it once, and each add or
     * remove writes it back, while in-place edits of hostName or port reach the bean only after
     * handleNodeUpdate.
     */
    @SuppressWarnings("PMD.ClassNamingConventions")
    public class NodesHelper {
        List<NodeInfo> nodes = new ArrayList<>();

        NodesHelper() {
            parseBeanNodes();
        }

        private void parseBeanNodes() {
            // Splitting an empty string yields one empty item, so an empty node string becomes a
            // single entry with an empty host.
            final List<String> items  = new ArrayList<>(Arrays.asList(bean.getNodes().split(",")));

            for (final String item : items) {
                final NodeInfo  n  = new NodeInfo();
                nodes.add(n);
                // Splits at the first colon only: a:9042 gives host a and port 9042, h:1:2 gives
                // port 1:2, and with no colon the port stays empty.
                if (item.indexOf(":") > -1) {
                    n.hostName = item.substring(0, item.indexOf(":"));
                    n.port = item.substring(item.indexOf(":") + 1);
                }
                else {
                    n.hostName = item;
                }
            }
        }

        private void updateBean() {
            final StringBuilder b = new StringBuilder();
            // Rejoins the entries with commas and adds the colon only when a port is set, so
            // entries a/9042 and b/empty give a:9042,b.
            IntStream.range(0, nodes.size()).forEach(i -> b.append(String.format("%s%s%s%s", //$NON-NLS-1$
                    (i != 0) ? "," : "", //$NON-NLS-1$ //$NON-NLS-2$
                    nodes.get(i).hostName,
                    nodes.get(i).port.isEmpty() ? "" : ":", //$NON-NLS-1$ //$NON-NLS-2$
                    nodes.get(i).port)));
            getBean().setNodes(b.toString());
        }

        public List<NodeInfo> getNodes() {
            // Returns the live list, so caller edits change the entries directly but are not
            // written to the bean until handleNodeUpdate.
            return nodes;
        }

        public void handleNodeUpdate() {
            updateBean();
        }

        /**
         * New entries default to localhost with no port and are written to the bean at once.
         */
        public NodeInfo addNode() {
            final NodeInfo i = new NodeInfo();
            i.hostName = "localhost"; //$NON-NLS-1$
            i.port = ""; //$NON-NLS-1$
            nodes.add(i);
            updateBean();
            return i;
        }

        /**
         * Removal matches by identity because NodeInfo does not override equals; an entry not in
         * the list leaves it unchanged, but the bean is still rewritten.
         */
        public void removeNode(final NodeInfo i) {
            nodes.remove(i);
            updateBean();
        }
    }

    private Bean bean;
    private MdNode node;
    private Reverser reverser;
    /**
     * True only after the last connect returned without throwing; disconnect clears it.
     */
    private boolean connected = false;
    /**
     * Built from workbench services when the controller is created, so construction needs a
     * running workbench.
     */
    private ModuleJDBCHelper  jdbcHelper = new ModuleJDBCHelper(PlatformUI.getWorkbench().getService(IBaseModuleProvider.class),
            PlatformUI.getWorkbench().getService(IModuleService.class));

    private NodesHelper nodesHelper;

    public Controller(final MdNode node) {
        this.node = node;
        reverser = new Reverser(node);
    }

    /**
     * Copies each server attribute from the node into the bean, then extends the module filters
     * with two base filters plus any INTERNAL_BASE_MODULE values; an unknown property or bad XPath
     * stops the copying at that step and is logged.
     */
    public void loadBean() {
        try {
            bean.setName(node.getName());
            bean.setNodes(MdAttributeReader.readAttribute(Reverser.SERVER_ATTRIBUTE_NODES, node));
            bean.setDatacenter(MdAttributeReader.readAttribute(Reverser.SERVER_ATTRIBUTE_DATACENTER, node));
            bean.setModule(MdAttributeReader.readAttribute(Reverser.SERVER_ATTRIBUTE_MODULE, node));
            bean.setUsername(MdAttributeReader.readAttribute(Reverser.SERVER_ATTRIBUTE_USERNAME, node));
            bean.setPassword(MdAttributeReader.readAttribute(Reverser.SERVER_ATTRIBUTE_PASSWORD, node));

            bean.getModuleFilters().add("com.zenriza.baseModule.default");
            bean.getModuleFilters().add("com.zenriza.baseModule.generic");
            @SuppressWarnings("unchecked")
            final Collection<String> s = (Collection<String>) node.evaluateXpathExpressionCached("INTERNAL_BASE_MODULE");
            if (s != null && !s.isEmpty()) {
                bean.getModuleFilters().addAll(s);
            }
            final Set<String> r = new HashSet<>();
            // Refreshes the helper's module list, so getDriverNames can use it without another
            // refresh.
            jdbcHelper.refreshModules(bean.getModuleFilters());
            for (final ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
                if (m.getName().equals(bean.getModule())) {
                    m.getJDBCProviders().forEach(j -> r.add(j.getDriverClassName()));
                    break;
                }
            }
            final List<String> l = new ArrayList<>(r);
            Collections.sort(l);

        } catch (MdAttributeReader.UnknownTechPropertyException | XPathExpressionException e) {
            logger.warn("Unable to load bean", e);
        }
        // Built after the try block, so it runs even when loading failed and parses whatever node
        // string the bean then holds.
        nodesHelper = new NodesHelper();
    }

    public Bean getBean() {
        return bean;
    }

    public MdNode getNode() {
        return node;
    }

    public NodesHelper getNodeHelper() {
        return nodesHelper;
    }

    public List<String> getModuleNames() {
        // Refreshes with the current filters before listing, so modules from newly added filters
        // appear.
        jdbcHelper.refreshModules(bean.getModuleFilters());

        final List<String> modules = new ArrayList<>();
        for (final ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
            modules.add(m.getName());
        }
        return modules;
    }

    /**
     * Takes the driver classes of the first module whose name equals the bean's module, drops
     * duplicates through the set and sorts them; the result is empty when no module matches.
     */
    public List<String> getDriverNames() {
        final Set<String> r = new HashSet<>();
        for (final ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
            if (m.getName().equals(bean.getModule())) {
                m.getJDBCProviders().forEach(j -> r.add(j.getDriverClassName()));
                break;
            }
        }
        final List<String> l = new ArrayList<>(r);
        Collections.sort(l);
        return l;
    }

    public void setBean(final Bean bean) {
        this.bean = bean;
    }

    public void connect() {
        // Cleared first so that a failed connect leaves the flag false; it is set again only if
        // Reverser.connect returns normally.
        connected = false;
        reverser.connect(bean.getNodes(), bean.getDatacenter(), bean.getUsername(), bean.getPassword());
        connected = true;
    }

    public void disconnect() {
        connected = false;
        reverser.disconnect();
    }

    public Reverser getReverser() {
        return reverser;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Builds a server node from the bean's settings, then datastore nodes for the bean's keyspace
     * and selected datastores, and appends these under the server's first child node.
     */
    public MdNode createReversedMdNode() {
        final MdNode server = getReverser().createNewServerNode(getBean().getName(),
                getBean().getNodes(),
                getBean().getModule(),
                getBean().getDatacenter(),
                getBean().getUsername(),
                getBean().getPassword(),
                getBean().getKeyspace());

        final List<MdNode> datastores = getReverser().createNewDatastoreNodes(getBean().getKeyspace(), getBean().getDatastores());

        ((MdNode )server.getNode().get(0)).getNode().addAll(datastores);
        return server;
    }
}
