package com.ibm.rmi.corba;

/**
 * A corbaname: URL: a corbaloc address of a naming context and a stringified name.
 */
public class Corbaname extends Corbaloc {
    public Corbaname(String str) {
        super(str);
    }
}
