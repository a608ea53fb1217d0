/*
 * Tests value factory registration, lookup and removal on the ORB, the fallback lookup that finds
 * a factory class from a repository id when none is registered, and a container plugin that
 * refuses registration. Refuse is loaded as an ORB plugin and throws NO_PERMISSION from its
 * register check, so registration must fail before a factory is stored.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.rmi.test.Orbs;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.portable.ValueFactory;

import static org.junit.Assert.*;

/**
 * J13: register, unregister and lookup of value factories, the DefaultFactory fallback and a
 * refusing J2EE container plugin.
 */
public class ValueFactoryTest {
    /**
     * Found by the fallback for ids naming ValueFactoryTest$Val, a name to which DefaultFactory is
     * appended.
     */
    public static class ValDefaultFactory implements ValueFactory {
        public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream is) {
            return null;
        }
    }

    public static class Refuse implements J2EEContainerPlugin {
        /**
         * Refuses every registration by throwing NO_PERMISSION with the id; unregistration is
         * allowed.
         */
        public void checkRegister_value_factory(String id) {
            throw new NO_PERMISSION(id);
        }

        public void checkUnregister_value_factory(String id) {
        }
    }

    @Test
    public void factories() {
        com.ibm.CORBA.iiop.ORB orb = Orbs.init(null);
        try {
            ValueFactory f = new ValDefaultFactory();
            // A first registration for an id returns null, as no earlier factory is replaced.
            assertNull(orb.register_value_factory("IDL:test/V:1.0", f));
            assertSame(f, orb.lookup_value_factory("IDL:test/V:1.0"));
            // No factory is registered for these ids, so lookup falls back to a class found from
            // the id, for both the IDL and the RMI form.
            assertTrue(orb.lookup_value_factory("IDL:com/ibm/rmi/corba/ValueFactoryTest$Val:1.0") instanceof ValDefaultFactory);
            assertTrue(orb.lookup_value_factory("RMI:com.ibm.rmi.corba.ValueFactoryTest$Val:0000000000000000") instanceof ValDefaultFactory);
            orb.unregister_value_factory("IDL:test/V:1.0");
            // After unregistering, both a lookup of the id and a second unregister raise
            // BAD_PARAM.
            try {
                orb.lookup_value_factory("IDL:test/V:1.0");
                fail();
            } catch (BAD_PARAM e) {
            }
            try {
                orb.unregister_value_factory("IDL:test/V:1.0");
                fail();
            } catch (BAD_PARAM e) {
            }
        } finally {
            Orbs.destroy(orb);
        }
    }

    @Test
    public void containerRefuses() {
        com.ibm.CORBA.iiop.ORB orb = Orbs.init(null, "com.ibm.CORBA.ORBPluginClass." + Refuse.class.getName(), "");
        try {
            // The Refuse plugin's check runs on registration, so NO_PERMISSION reaches the caller.
            orb.register_value_factory("IDL:test/V:1.0", new ValDefaultFactory());
            fail();
        } catch (NO_PERMISSION e) {
        } finally {
            Orbs.destroy(orb);
        }
    }
}
