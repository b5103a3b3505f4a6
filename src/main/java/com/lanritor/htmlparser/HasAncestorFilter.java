/*
 * Walks up the parent chain starting from the node's parent, so the node itself is never tested.
 * Stops at the first ancestor the filter accepts; a node with no parent is rejected.
 */
package com.lanritor.htmlparser;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;

/**
 * Accepts a node any of whose ancestors the given filter accepts.
 */
public class HasAncestorFilter implements NodeFilter {
    private NodeFilter ancestorFilter;

    public HasAncestorFilter(NodeFilter ancestorFilter) {
        this.ancestorFilter = ancestorFilter;
    }

    public boolean accept(Node node) {
        for (Node parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (ancestorFilter.accept(parent))
                return true;
        }
        return false;
    }
}
