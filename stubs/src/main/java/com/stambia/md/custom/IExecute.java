// Stand-in for the Designer's com.stambia.md.custom.IExecute: a custom action on a metadata node.
package com.stambia.md.custom;

import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

public interface IExecute {

    Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException;
}
