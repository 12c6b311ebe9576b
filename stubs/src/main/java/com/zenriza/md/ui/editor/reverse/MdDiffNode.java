// Stand-in for the Designer's com.zenriza.md.ui.editor.reverse.MdDiffNode: an existing node beside its reversed one.
package com.zenriza.md.ui.editor.reverse;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdDiffNode {

    public enum State {
        NEW, REMOVED, CHANGED, SAME
    }

    private final MdNode oldNode;

    private final MdNode newNode;

    private final State state;

    private final List<MdDiffNode> children = new ArrayList<>();

    /** The flag is the Designer's; the stand-in does not use it. */
    public MdDiffNode(MdDiffNode parent, MdNode oldNode, MdNode newNode, Collection<String> ignoredAttributes, boolean flag) {
        this.oldNode = oldNode;
        this.newNode = newNode;
        if (oldNode == null) {
            state = State.NEW;
        } else if (newNode == null) {
            state = State.REMOVED;
        } else {
            state = values(oldNode, ignoredAttributes).equals(values(newNode, ignoredAttributes)) ? State.SAME : State.CHANGED;
        }
        if (parent != null) {
            parent.children.add(this);
        }
    }

    private static Map<String, String> values(MdNode node, Collection<String> ignoredAttributes) {
        Map<String, String> values = new HashMap<>();
        for (Attribute a : node.getAttribute()) {
            if (!ignoredAttributes.contains(a.getName())) {
                values.put(a.getName(), a.getRef() == null ? a.getValue() : a.getRef().getName());
            }
        }
        return values;
    }

    public State getState() {
        return state;
    }

    public MdNode getOldNode() {
        return oldNode;
    }

    public MdNode getNewNode() {
        return newNode;
    }

    public List<MdDiffNode> getChildren() {
        return children;
    }
}
