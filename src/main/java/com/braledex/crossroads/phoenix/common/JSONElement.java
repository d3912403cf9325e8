package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;

/**
 * One node of a parsed JSON document. Objects and arrays hold their members as children in
 * document order; strings, numbers, booleans and null hold their text as the value.
 */
public class JSONElement {

    private final String name;
    private final String value;
    private final ArrayList<JSONElement> children = new ArrayList<>();

    public JSONElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The first member of that name, or null when there is none.
     */
    public final JSONElement getChild(String name) {
        for (JSONElement child : children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    /**
     * The text of a string, number or boolean; "" for null, an object or an array.
     */
    public final String getValue() {
        return value == null ? "" : value;
    }

    public final ArrayList<JSONElement> getChildren() {
        return children;
    }
}
