/*
 * Name holder ordered by name. compareTo casts its argument to NamedItem, and compareName throws
 * IllegalArgumentException when this item's own name is null.
 */
package com.cloud.reader.browser.list;

public class NamedItem implements Comparable {
    private String name;

    public int compareTo(Object obj) {
        return compareName((NamedItem)obj);
    }

    public NamedItem(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int compareName(NamedItem obj) {
        if (this.name == null)
            throw new IllegalArgumentException();
        // Plain String ordering, which is case sensitive: "Zeta" sorts before "alpha" because
        // uppercase letters come first.
        return this.name.compareTo(obj.getName());
    }
}
