// Stand-in for the Designer's com.semarchy.xdi.designer.core.services.IBaseModuleProvider: the provider of base modules,
// of which the add-on calls nothing.
package com.semarchy.xdi.designer.core.services;

public interface IBaseModuleProvider {
}
