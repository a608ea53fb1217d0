/*
 * Tests calls on servants connected to the same ORB through the ObjectImpl local-call path:
 * _servant_preinvoke hands the stub the servant, the stub calls it directly on the caller's
 * thread, and _servant_postinvoke ends the call. greet builds an ApiStub over a reference's
 * delegate to run Api.greet this way. typeMismatchProxy loads Greeter through a second class
 * loader so the servant's Api is not this test's Api, and disconnectDuringCall checks that
 * disconnect takes effect only when postinvoke ends the call. orb is a listening ORB made for each
 * test instance and destroyed in tearDown.
 */
package com.ibm.rmi.poa;

import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.io.InputStream;
import java.io.Serializable;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ServantObject;

import static org.junit.Assert.*;

/** J7: calls on a servant connected in the same ORB. */
public class LocalCallTest {
    private com.ibm.CORBA.iiop.ORB orb = Orbs.server();

    @After
    public void tearDown() {
        Orbs.destroy(orb);
    }

    public static class Msg implements Serializable {
        public String text;
    }

    public interface Api {
        Msg greet(Msg m);
    }

    /** An EchoServant that also serves Api to callers within its ORB, noting their thread. */
    public static class Greeter extends EchoServant implements Api {
        public volatile Thread thread;

        public String[] _ids() {
            // The extra base id lets localCall check _is_a for an id beyond the servant's own.
            return new String[] { ID, "IDL:test/Base:1.0" };
        }

        public Msg greet(Msg m) {
            // Recorded so the test can check the call ran on the caller's thread rather than an
            // ORB thread.
            thread = Thread.currentThread();
            Msg r = new Msg();
            r.text = "hello " + m.text;
            return r;
        }
    }

    /** A stub as generated code writes it: it runs calls on the servant when the object is local. */
    public static class ApiStub extends ObjectImpl implements Api {
        public String[] _ids() {
            return new String[] { EchoServant.ID };
        }

        public Msg greet(Msg m) {
            // No retry on a null result: this stub relies on preinvoke always returning a
            // ServantObject.
            ServantObject so = _servant_preinvoke("greet", Api.class);
            try {
                return ((Api) so.servant).greet(m);
            } finally {
                // finally runs postinvoke even if greet throws, ending the call that preinvoke
                // began.
                _servant_postinvoke(so);
            }
        }
    }

    private static String greet(ObjectImpl ref, String text) {
        ApiStub stub = new ApiStub();
        // The stub shares the reference's delegate, so its local-call checks apply to that same
        // object.
        stub._set_delegate(ref._get_delegate());
        Msg m = new Msg();
        m.text = text;
        return stub.greet(m).text;
    }

    @Test
    public void localCall() {
        Greeter servant = new Greeter();
        orb.connect(servant);
        ObjectImpl ref = (ObjectImpl) orb.string_to_object(orb.object_to_string(servant));
        assertTrue(ref._is_local());
        assertEquals("hello a", greet(ref, "a"));
        assertSame(Thread.currentThread(), servant.thread);
        // greet ran on the servant directly, not as a request to EchoServant, so calls stays 0.
        assertEquals(0, servant.calls);
        assertTrue(ref._is_a("IDL:test/Base:1.0"));
        assertFalse(ref._is_a("IDL:test/Other:1.0"));
        assertFalse(ref._non_existent());
        // No interface definition is available, so the call returns null.
        assertNull(ref._get_interface_def());
    }

    /**
     * A servant whose classes another class loader made is reached through a proxy, also when it
     * is disconnected during the call.
     */
    @Test
    public void typeMismatchProxy() throws Exception {
        final String prefix = LocalCallTest.class.getName() + "$";
        // Loads this test's nested classes itself, from the parent's class files, and leaves every
        // other class to the parent. Greeter, Api and Msg thus become distinct classes, while ORB
        // and CORBA classes stay shared.
        ClassLoader other = new ClassLoader(getClass().getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(prefix))
                    return super.loadClass(name, resolve);
                // Each class name can be defined only once per loader, so a class that was already
                // defined is returned instead of defined again.
                Class c = findLoadedClass(name);
                if (c != null)
                    return c;
                try {
                    InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
                    byte[] b = in.readAllBytes();
                    in.close();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Object servant = other.loadClass(Greeter.class.getName()).getDeclaredConstructor().newInstance();
        // The servant implements the other loader's Api, which is a different class from this
        // test's Api.
        assertFalse(servant instanceof Api);
        orb.connect((org.omg.CORBA.Object) servant);
        // The call still works because the ORB puts a proxy between this loader's Api and the
        // other loader's servant.
        assertEquals("hello b", greet((ObjectImpl) orb.string_to_object(orb.object_to_string((org.omg.CORBA.Object) servant)), "b"));
        ApiStub stub = new ApiStub();
        stub._set_delegate(((ObjectImpl) servant)._get_delegate());
        ServantObject so = stub._servant_preinvoke("greet", Api.class);
        // The servant is disconnected while preinvoke's call is open, and the proxy taken before
        // that still completes greet.
        orb.disconnect((org.omg.CORBA.Object) servant);
        Msg m = new Msg();
        m.text = "c";
        assertEquals("hello c", ((Api) so.servant).greet(m).text);
        stub._servant_postinvoke(so);
    }

    /** Disconnecting the servant during a call detaches it only when the call ends. */
    @Test
    public void disconnectDuringCall() {
        Greeter servant = new Greeter();
        orb.connect(servant);
        org.omg.CORBA.Object ref = orb.string_to_object(orb.object_to_string(servant));
        // preinvoke on the servant itself opens a call that disconnect has to wait for.
        ServantObject so = servant._servant_preinvoke("greet", Api.class);
        orb.disconnect(servant);
        // While the call is open, the servant keeps its connected delegate.
        assertFalse(servant._get_delegate() instanceof DisconnectedDelegate);
        servant._servant_postinvoke(so);
        // postinvoke ends the last open call, and only then is the delegate replaced with a
        // DisconnectedDelegate.
        assertTrue(servant._get_delegate() instanceof DisconnectedDelegate);
        assertTrue(ref._non_existent());
        assertTrue(servant._non_existent());
    }
}
