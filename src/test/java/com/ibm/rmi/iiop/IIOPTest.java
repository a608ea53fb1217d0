package com.ibm.rmi.iiop;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

import static org.junit.Assert.*;

/** J3: serve and call objects over IIOP between two ORBs. */
public class IIOPTest {
    private com.ibm.CORBA.iiop.ORB server, client;

    @After
    public void tearDown() {
        if (server != null)
            Orbs.destroy(server);
        if (client != null)
            Orbs.destroy(client);
    }

    private ObjectImpl connect(EchoServant servant, String... clientProps) {
        server = Orbs.server();
        client = Orbs.client(clientProps);
        server.connect(servant);
        return (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    private static InputStream call(ObjectImpl stub, String op, String arg) throws Exception {
        OutputStream out = stub._request(op, true);
        if (arg != null)
            out.write_string(arg);
        return stub._invoke(out);
    }

    @Test
    public void callsAnswer() throws Exception {
        String[] minors = { "2", "1", "0" };
        for (int i = 0; i < minors.length; i++) {
            EchoServant servant = new EchoServant();
            ObjectImpl stub = connect(servant, "com.ibm.CORBA.MaxGIOPMinor", minors[i]);
            assertEquals("hello", EchoServant.echo(stub, "hello"));
            OutputStream out = stub._request("add", true);
            out.write_long(2);
            out.write_long(40);
            assertEquals(42, stub._invoke(out).read_long());
            try {
                call(stub, "fail", null);
                fail();
            } catch (ApplicationException e) {
                assertEquals(EchoServant.FAILED_ID, e.getId());
                assertEquals(EchoServant.FAILED_ID, e.getInputStream().read_string());
                assertEquals("failed on purpose", e.getInputStream().read_string());
            }
            try {
                call(stub, "deny", null);
                fail();
            } catch (NO_PERMISSION e) {
                assertEquals(77, e.minor);
                assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
            }
            out = stub._request("ping", false);
            out.write_string("ping " + i);
            assertNull(stub._invoke(out));
            assertEquals("ping " + i, servant.awaitPing(5000));
            // Not in the stub's ids: the server answers.
            assertTrue(stub._is_a("IDL:omg.org/CORBA/Object:1.0"));
            assertFalse(stub._is_a("IDL:test/Other:1.0"));
            tearDown();
        }
        server = client = null;
    }

    @Test
    public void disconnectedObjectDoesNotExist() throws Exception {
        EchoServant servant = new EchoServant();
        ObjectImpl stub = connect(servant);
        assertFalse(stub._non_existent());
        server.disconnect(servant);
        assertTrue(stub._non_existent());
        try {
            EchoServant.echo(stub, "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            servant._non_existent();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
    }

    @Test
    public void connectFailuresAreRetried() throws Exception {
        EchoServant servant = new EchoServant();
        ObjectImpl stub = connect(servant, "com.ibm.CORBA.requestRetriesCount", "2", "com.ibm.CORBA.requestRetriesDelay", "300");
        Orbs.destroy(server);
        server = null;
        long start = System.currentTimeMillis();
        try {
            EchoServant.echo(stub, "x");
            fail();
        } catch (COMM_FAILURE e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        assertTrue(System.currentTimeMillis() - start >= 600);
    }
}
