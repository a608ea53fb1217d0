package com.ibm.CORBA.iiop;

/**
 * The code sets of a TAG_CODE_SETS component.
 */
public interface CodeSetComponentInfo {
    /** Negotiates the transmission code sets against the target's component. */
    Object negotiate(CodeSetComponentInfo target);
}
