/*
 * Whole class names must match, so a filter for "nav" rejects class="navbar". Nodes that are not
 * tags, and tags without a class attribute, are rejected.
 */
package com.lanritor.htmlparser;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Tag;

/**
 * Accepts a tag whose class attribute holds the given name among its space-separated classes.
 */
public class CssClassFilter implements NodeFilter {
    private String cssClass;

    public CssClassFilter(String cssClass) {
        this.cssClass = cssClass;
    }

    public boolean accept(Node node) {
        if (!(node instanceof Tag))
            return false;
        String classes = ((Tag) node).getAttribute("class");
        if (classes != null) {
            // Trimming first keeps split from producing an empty leading token: " a  b " becomes
            // ["a", "b"].
            for (String name : classes.trim().split("\\s+")) {
                if (name.equals(cssClass))
                    return true;
            }
        }
        return false;
    }
}
