// Stand-in for the Designer's com.zenriza.md.ui.editor.ui.MdWizard: the wizard of a metadata node.
package com.zenriza.md.ui.editor.ui;

import com.stambia.md.MdNode;

import java.util.Map;

import org.eclipse.jface.wizard.Wizard;

public abstract class MdWizard extends Wizard {

    private final boolean creation;

    protected MdWizard() {
        this(false);
    }

    protected MdWizard(boolean creation) {
        this.creation = creation;
    }

    /** Whether the wizard creates its node, rather than updating an existing one. */
    public boolean isCreation() {
        return creation;
    }

    public abstract void setNode(MdNode node);

    protected abstract MdNode computeDiffStateResult(Map<MdNode, MdNode> reversedMap) throws Exception;
}
