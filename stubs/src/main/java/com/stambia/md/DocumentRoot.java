// Stand-in for the Designer's com.stambia.md.DocumentRoot: the root of a metadata document, containing its top node,
// and the technology of the document.
package com.stambia.md;

import com.stambia.tech.Tech;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class DocumentRoot extends DynamicEObjectImpl {

    private static final EClass ECLASS = EcoreFactory.eINSTANCE.createEClass();

    private static final EReference MD_NODE = EcoreFactory.eINSTANCE.createEReference();

    static {
        ECLASS.setName("DocumentRoot");
        MD_NODE.setName("mdNode");
        MD_NODE.setContainment(true);
        MD_NODE.setEType(MdNode.ECLASS);
        ECLASS.getEStructuralFeatures().add(MD_NODE);
        MdNode.ECLASS.getEPackage().getEClassifiers().add(ECLASS);
    }

    private final Tech tech;

    public DocumentRoot(Tech tech, MdNode mdNode) {
        super(ECLASS);
        this.tech = tech;
        eSet(MD_NODE, mdNode);
    }

    public Tech getTech() {
        return tech;
    }
}
