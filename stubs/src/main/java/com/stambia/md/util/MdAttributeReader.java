// Stand-in for the Designer's com.stambia.md.util.MdAttributeReader.
package com.stambia.md.util;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

public final class MdAttributeReader {

    public static class UnknownTechPropertyException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    private MdAttributeReader() {
    }

    /** The attribute's value, "" when it is unset. */
    public static String readAttribute(String name, MdNode node) throws UnknownTechPropertyException {
        Attribute a = node.getAttribute(name);
        return a == null || a.getValue() == null ? "" : a.getValue();
    }
}
