package com.tns;

/**
 * Stand-in for NativeScript's runtime interface (NativeScript can't run here): gives the
 * JavaScript side the Java object's own equals and hashCode.
 */
public interface NativeScriptHashCodeProvider {
    boolean equals__super(Object other);

    int hashCode__super();
}
