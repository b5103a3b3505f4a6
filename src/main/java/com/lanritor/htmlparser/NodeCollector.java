package com.lanritor.htmlparser;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.util.NodeList;

/**
 * Files each node that filter i accepts in slot i, so one pass over a page gathers several kinds
 * of node. Accepts the nodes that any filter accepts.
 */
public class NodeCollector implements NodeFilter {
    private NodeFilter[] filters;
    private NodeList[] slots;

    public NodeCollector(NodeFilter[] filters) {
        this.filters = filters;
        this.slots = new NodeList[filters.length];
        clear();
    }

    public boolean accept(Node node) {
        boolean accepted = false;
        for (int i = 0; i < filters.length; i++) {
            if (filters[i].accept(node)) {
                slots[i].add(node);
                accepted = true;
            }
        }
        return accepted;
    }

    /**
     * The first node filed in slot i, or null.
     */
    public Node getNode(int i) {
        return slots[i].size() > 0 ? slots[i].elementAt(0) : null;
    }

    /**
     * The nodes filed in slot i, or null when there are none.
     */
    public NodeList getNodeList(int i) {
        return slots[i].size() > 0 ? slots[i] : null;
    }

    public void clear() {
        for (int i = 0; i < slots.length; i++)
            slots[i] = new NodeList();
    }
}
