// Stand-in for the Designer's com.stambia.md.custom.AttributeRefResolver: where a reference attribute should point.
package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

import java.util.List;

public interface AttributeRefResolver {

    List<Object> resolve(MdNode context, Attribute attribute);
}
