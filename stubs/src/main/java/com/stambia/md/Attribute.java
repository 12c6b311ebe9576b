// Stand-in for the Designer's com.stambia.md.Attribute: a value or a reference attribute of an MdNode.
package com.stambia.md;

public class Attribute {

    private final MdNode owner;

    private final String name;

    private String value;

    private MdNode ref;

    Attribute(MdNode owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The owner's defType, a dot and the attribute's name. */
    public String getDefType() {
        return owner.getDefType() + "." + name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MdNode getRef() {
        return ref;
    }

    public void setRef(MdNode ref) {
        this.ref = ref;
    }
}
