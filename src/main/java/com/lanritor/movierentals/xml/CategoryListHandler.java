/*
 * Parses a nested category XML document into a tree of Category objects. A stack tracks the open
 * category elements. Top-level categories go into the returned list and nested ones into their
 * parent's children, while id and title end tags set fields on the innermost open category.
 */
package com.lanritor.movierentals.xml;

import com.lanritor.movierentals.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryListHandler extends DefaultHandler {

    private List<Category> categoryList = new ArrayList<Category>();
    private StringBuilder buffer = new StringBuilder();
    /**
     * Holds the open category elements with the innermost on top; it is empty between top-level
     * categories.
     */
    private Stack<Category> stack = new Stack<Category>();

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        if (qName.equals("category")) {
            Category cat = new Category();

            if (!stack.isEmpty()) {
                Category parent = stack.peek();
                parent.getChildren().add(cat);
            } else {
                categoryList.add(cat);
            }

            stack.push(cat);
        }

        // The buffer is reset on every start tag, so an id or title end tag sees only the text
        // after its own start tag.
        buffer.setLength(0);
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        Category current = null;
        if (!stack.isEmpty()) current = stack.peek();

        // id and title elements outside any category are ignored because no category is open.
        if (current != null) {
            if (qName.equals("id")) {
                current.setId(buffer.toString().trim());
            } else if (qName.equals("title")) {
                current.setTitle(buffer.toString().trim());
            } else if (qName.equals("category")) {
                if (!stack.isEmpty()) stack.pop();
            }
        }
    }
}
