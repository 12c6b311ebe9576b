// Stand-in for the Designer's com.zenriza.md.ui.editor.reverse.MdDiffNodeUI: the checkable tree of a diff, and the
// node that its checked rows give.
package com.zenriza.md.ui.editor.reverse;

import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class MdDiffNodeUI {

    public interface IVisitorHandler {

        void handleVisited(MdDiffNode diff, MdNode createdNode);
    }

    public static class DiffState {

        private final MdNode resultingMdNode;

        DiffState(MdNode resultingMdNode) {
            this.resultingMdNode = resultingMdNode;
        }

        public MdNode getResultingMdNode() {
            return resultingMdNode;
        }
    }

    private final TabbedPropertySheetWidgetFactory widgetFactory;

    private final Set<MdDiffNode> unchecked = new HashSet<>();

    private CheckboxTreeViewer viewer;

    public MdDiffNodeUI(TabbedPropertySheetWidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    /** The stand-in's search bar, options and toolbar are empty composites. */
    private Composite createEmptyComposite(Composite parent) {
        Composite c = widgetFactory.createComposite(parent);
        c.setLayout(new GridLayout());
        return c;
    }

    public Composite createSearchBar(Composite parent) {
        return createEmptyComposite(parent);
    }

    public Composite createOptionComposite(Composite parent) {
        return createEmptyComposite(parent);
    }

    public Composite createToolbar(Composite parent) {
        return createEmptyComposite(parent);
    }

    /** A tree of the diff, a row for each node: its defType, name and state; every row checked at first. */
    public CheckboxTreeViewer createViewer(Composite parent) {
        viewer = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
        viewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((MdDiffNode) element).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return !((MdDiffNode) element).getChildren().isEmpty();
            }

            @Override
            public void inputChanged(Viewer v, Object oldInput, Object newInput) {
                unchecked.clear();
            }
        });
        viewer.setLabelProvider(LabelProvider.createTextProvider(e -> {
            MdDiffNode diff = (MdDiffNode) e;
            MdNode n = diff.getNewNode() == null ? diff.getOldNode() : diff.getNewNode();
            return n.getDefType() + " " + n.getName() + " " + diff.getState();
        }));
        viewer.setCheckStateProvider(new ICheckStateProvider() {

            @Override
            public boolean isChecked(Object element) {
                return !unchecked.contains(element);
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        viewer.addCheckStateListener(e -> {
            if (e.getChecked()) {
                unchecked.remove(e.getElement());
            } else {
                unchecked.add((MdDiffNode) e.getElement());
            }
        });
        return viewer;
    }

    public CheckboxTreeViewer getViewerHelper() {
        return viewer;
    }

    /**
     * A copy of the new tree with only its checked nodes; an unchecked node of the old tree whose defType is to delete
     * (a REMOVED one, or one that the user leaves as it is) is carried over from the old tree, so that it stays.
     */
    public DiffState computeDiffState(IVisitorHandler handler, List<String> toDelete) {
        return new DiffState(copy((MdDiffNode) ((Object[]) viewer.getInput())[0], false, handler, toDelete));
    }

    private MdNode copy(MdDiffNode diff, boolean carried, IVisitorHandler handler, Collection<String> toDelete) {
        boolean checked = !unchecked.contains(diff);
        boolean carry = carried || !checked && diff.getOldNode() != null && toDelete.contains(diff.getOldNode().getDefType());
        MdNode source = carry ? diff.getOldNode() : checked ? diff.getNewNode() : null;
        if (source == null) {
            return null;
        }
        MdNode copy = MdFactory.eINSTANCE.createMdNode();
        copy.setDefType(source.getDefType());
        copy.setName(source.getName());
        IncrementalReverser.copyAttributes(source, copy, List.of());
        for (MdDiffNode child : diff.getChildren()) {
            MdNode c = copy(child, carry, handler, toDelete);
            if (c != null) {
                copy.getNode().add(c);
            }
        }
        handler.handleVisited(diff, copy);
        return copy;
    }
}
