package com.ibm.rmi.corba;

/**
 * Keeps the TypeCodes met by repository id, so one met again is not built twice.
 */
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl tc);

    TypeCodeImpl getTypeCode(String id);
}
