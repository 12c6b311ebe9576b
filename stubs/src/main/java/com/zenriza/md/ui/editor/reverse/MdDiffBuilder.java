// Stand-in for the Designer's com.zenriza.md.ui.editor.reverse.MdDiffBuilder: builds the diff tree of two nodes.
package com.zenriza.md.ui.editor.reverse;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.IncrementalReverser.IReverseMatchingStrategy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MdDiffBuilder {

    private MdDiffBuilder() {
    }

    /**
     * Adds under the diff node its old and new children, paired by the strategy, recursively. The excluded set and
     * the strategies per defType are the Designer's; the stand-in does not use them.
     */
    public static void buildTree(IReverseMatchingStrategy strategy, MdDiffNode diff, Set<String> excluded, Collection<String> ignoredAttributes,
            Map<String, IReverseMatchingStrategy> strategies) {
        List<MdNode> olds = diff.getOldNode() == null ? List.of() : diff.getOldNode().getNode();
        List<MdNode> news = diff.getNewNode() == null ? List.of() : diff.getNewNode().getNode();
        Map<MdNode, MdNode> pairs = IncrementalReverser.pair(strategy, olds, news);
        pairs.forEach((n, o) -> buildTree(strategy, new MdDiffNode(diff, o, n, ignoredAttributes, false), excluded, ignoredAttributes, strategies));
        olds.stream().filter(o -> !pairs.containsValue(o))
            .forEach(o -> buildTree(strategy, new MdDiffNode(diff, o, null, ignoredAttributes, false), excluded, ignoredAttributes, strategies));
    }
}
