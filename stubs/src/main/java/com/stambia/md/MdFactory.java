// Stand-in for the Designer's com.stambia.md.MdFactory.
package com.stambia.md;

public class MdFactory {

    public static final MdFactory eINSTANCE = new MdFactory();

    public MdNode createMdNode() {
        return new MdNode();
    }
}
