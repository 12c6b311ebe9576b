// Stand-in for the Designer's com.stambia.md.custom.exception.ExecuteException.
package com.stambia.md.custom.exception;

public class ExecuteException extends Exception {

    private static final long serialVersionUID = 1L;
}
