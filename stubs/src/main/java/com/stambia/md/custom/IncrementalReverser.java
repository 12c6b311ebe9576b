// Stand-in for the Designer's com.stambia.md.custom.IncrementalReverser: merges reversed nodes into the existing ones.
package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public class IncrementalReverser {

    public interface IReverseMatchingStrategy {

        /** Whether a reversed node is the existing one. */
        boolean matches(MdNode existing, MdNode reversed);
    }

    public enum DefaulteverseMatchingStrategy implements IReverseMatchingStrategy {
        ByName;

        @Override
        public boolean matches(MdNode existing, MdNode reversed) {
            return Objects.equals(existing.getDefType(), reversed.getDefType()) && Objects.equals(existing.getName(), reversed.getName());
        }
    }

    private final Map<MdNode, MdNode> reversedMap;

    private final List<String> excludedAttributes;

    private final AttributeRefResolver resolver;

    private final Map<String, Boolean> deleteOptions;

    private final IReverseMatchingStrategy strategy;

    /** The root, the monitor and the two flags are the Designer's; the stand-in does not use them. */
    public IncrementalReverser(DocumentRoot root, Map<MdNode, MdNode> reversedMap, List<String> excludedAttributes, boolean flag,
            AttributeRefResolver resolver, Map<String, Boolean> deleteOptions, IReverseMatchingStrategy strategy, IProgressMonitor monitor,
            boolean otherFlag) {
        this.reversedMap = reversedMap;
        this.excludedAttributes = excludedAttributes;
        this.resolver = resolver;
        this.deleteOptions = deleteOptions;
        this.strategy = strategy;
    }

    /** Pairs each reversed node with the first existing one that it matches, each existing one used once; null for none. */
    public static Map<MdNode, MdNode> pair(IReverseMatchingStrategy strategy, Collection<MdNode> existing, Collection<MdNode> reversed) {
        List<MdNode> free = new ArrayList<>(existing);
        Map<MdNode, MdNode> pairs = new LinkedHashMap<>();
        for (MdNode r : reversed) {
            MdNode e = free.stream().filter(n -> strategy.matches(n, r)).findFirst().orElse(null);
            free.remove(e);
            pairs.put(r, e);
        }
        return pairs;
    }

    public static void copyAttributes(MdNode from, MdNode to, Collection<String> excluded) {
        for (Attribute a : from.getAttribute()) {
            if (excluded.contains(a.getName())) {
                continue;
            }
            if (a.getRef() != null) {
                to.setRefAttribute(a.getName(), a.getRef(), false);
            } else {
                to.setAttribute(a.getName(), a.getValue(), false);
            }
        }
    }

    public void reverse() {
        reversedMap.forEach(this::merge);
        if (resolver != null) {
            reversedMap.values().forEach(this::resolveReferences);
        }
    }

    private void merge(MdNode reversed, MdNode existing) {
        existing.setName(reversed.getName());
        copyAttributes(reversed, existing, excludedAttributes);
        Map<MdNode, MdNode> pairs = pair(strategy, existing.getNode(), reversed.getNode());
        existing.getNode().removeIf(n -> !pairs.containsValue(n) && Boolean.TRUE.equals(deleteOptions.get(n.getDefType())));
        pairs.forEach((r, e) -> {
            if (e == null) {
                existing.getNode().add(r);
            } else {
                merge(r, e);
            }
        });
    }

    private void resolveReferences(MdNode node) {
        TreeIterator<EObject> it = node.eAllContents();
        while (it.hasNext()) {
            MdNode n = (MdNode) it.next();
            for (Attribute a : n.getAttribute()) {
                List<Object> targets = a.getRef() == null ? List.of() : resolver.resolve(n, a);
                if (!targets.isEmpty()) {
                    a.setRef((MdNode) targets.get(0));
                }
            }
        }
    }
}
