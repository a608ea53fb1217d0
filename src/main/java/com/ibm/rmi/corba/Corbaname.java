package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * A corbaname: URL: a corbaloc address list and key (NameService by default) of a naming
 * context, and after "#" a %-escaped stringified name resolved there with resolve_str. Without
 * a name the URL gives the naming context itself.
 */
public class Corbaname extends Corbaloc {
    public Corbaname(String str) {
        super(str);
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        int hash = str.indexOf('#');
        String loc = str.substring(str.indexOf(':') + 1, hash < 0 ? str.length() : hash);
        org.omg.CORBA.Object ctx = locate(orb, loc, "NameService");
        if (hash < 0 || hash == str.length() - 1)
            return ctx;
        String name = new String(unescape(str.substring(hash + 1)), java.nio.charset.StandardCharsets.ISO_8859_1);
        try {
            return NamingContextExtHelper.narrow(ctx).resolve_str(name);
        } catch (UserException e) {
            throw new BAD_PARAM("corbaname: cannot resolve " + name + ": " + e, 1330446346, CompletionStatus.COMPLETED_NO);
        }
    }
}
