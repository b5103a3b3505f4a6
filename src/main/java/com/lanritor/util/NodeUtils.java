package com.lanritor.util;

import org.htmlparser.Node;
import org.htmlparser.util.Translate;

public class NodeUtils {

    private NodeUtils() {}

    /**
     * The node's text with HTML entities decoded and trimmed; null for no node.
     */
    public static String getTextData(Node node) {
        if (node == null)
            return null;
        return Translate.decode(node.toPlainTextString()).trim();
    }
}
