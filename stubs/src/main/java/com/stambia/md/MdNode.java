// Stand-in for the Designer's com.stambia.md.MdNode: a node of a metadata document, an EMF object whose
// children are contained in its "node" reference.
package com.stambia.md;

import com.stambia.tech.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class MdNode extends DynamicEObjectImpl implements Element {

    static final EClass ECLASS = EcoreFactory.eINSTANCE.createEClass();

    private static final EReference NODE = EcoreFactory.eINSTANCE.createEReference();

    static {
        ECLASS.setName("MdNode");
        NODE.setName("node");
        NODE.setContainment(true);
        NODE.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
        NODE.setEType(ECLASS);
        ECLASS.getEStructuralFeatures().add(NODE);
        EPackage md = EcoreFactory.eINSTANCE.createEPackage();
        md.setName("md");
        md.getEClassifiers().add(ECLASS);
    }

    private String name;

    private String defType;

    private final List<Attribute> attributes = new ArrayList<>();

    private EObject substituteContainer;

    MdNode() {
        super(ECLASS);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefType() {
        return defType;
    }

    public void setDefType(String defType) {
        this.defType = defType;
    }

    @SuppressWarnings("unchecked")
    public EList<MdNode> getNode() {
        return (EList<MdNode>) eGet(NODE);
    }

    public MdNode getNodeByName(String childDefType, String childName) {
        return getNode().stream()
            .filter(n -> Objects.equals(childDefType, n.getDefType()) && Objects.equals(childName, n.getName()))
            .findFirst().orElse(null);
    }

    public List<Attribute> getAttribute() {
        return attributes;
    }

    public Attribute getAttribute(String attributeName) {
        return attributes.stream().filter(a -> a.getName().equals(attributeName)).findFirst().orElse(null);
    }

    private Attribute attribute(String attributeName) {
        Attribute a = getAttribute(attributeName);
        if (a == null) {
            a = new Attribute(this, attributeName);
            attributes.add(a);
        }
        return a;
    }

    public void setAttribute(String attributeName, String value, boolean notify) {
        attribute(attributeName).setValue(value);
    }

    public void setRefAttribute(String attributeName, MdNode ref, boolean notify) {
        attribute(attributeName).setRef(ref);
    }

    /** The container that a node outside any document answers for, to find its document. */
    public void setSubstituteContainer(EObject container) {
        substituteContainer = container;
    }

    /** The Level of this node's defType in the Tech of its document. */
    public Level getLevel() {
        EObject o = this;
        while (o instanceof MdNode) {
            MdNode n = (MdNode) o;
            o = n.eContainer() != null ? n.eContainer() : n.substituteContainer;
        }
        return ((DocumentRoot) o).getTech().getLevel(defType);
    }

    /** The technology's expression of that name, evaluated on this node: the stand-in technology defines none. */
    public Object evaluateXpathExpressionCached(String expressionName) throws javax.xml.xpath.XPathExpressionException {
        return null;
    }
}
