// Stand-in for the Designer's com.stambia.md.Element: a named metadata element.
package com.stambia.md;

public interface Element {

    String getName();
}
