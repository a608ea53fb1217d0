/*
 * Checks that a servant's stringified IOR parses back with its type id, loopback host, listener
 * port and code set component. It also checks that string_to_object round-trips the string
 * directly and through a file: URL whose content is the IOR, and that null, malformed and
 * self-referencing strings raise BAD_PARAM. Each test stores its ORBs in the fields so tearDown
 * destroys whichever exist.
 */
package com.ibm.rmi;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.ObjectImpl;

import static org.junit.Assert.*;

/** J4, IOR part: object_to_string and string_to_object with IOR strings and file: URLs. */
public class IORTest {
    private com.ibm.CORBA.iiop.ORB server, client;

    @After
    public void tearDown() {
        if (server != null)
            Orbs.destroy(server);
        if (client != null)
            Orbs.destroy(client);
    }

    @Test
    public void stringToObjectGivesTheSameReference() throws Exception {
        server = Orbs.server();
        client = Orbs.client();
        EchoServant servant = new EchoServant();
        server.connect(servant);
        String str = server.object_to_string(servant);
        assertTrue(str.startsWith("IOR:"));
        IOR ior = IOR.parse(client, str);
        assertEquals(EchoServant.ID, ior.getTypeId());
        assertEquals("127.0.0.1", ior.getProfile().getHost());
        // The profile must carry the port the server's transport actually listens on.
        assertEquals(server.getTransportManager().getListenerPort(), ior.getProfile().getPort());
        assertNotNull(ior.getCodeSetComponentInfo());

        org.omg.CORBA.Object obj = client.string_to_object(str);
        assertEquals(str, client.object_to_string(obj));
        // Resolved in the client ORB the reference is remote, unlike the same string in the server
        // ORB.
        assertFalse(((ObjectImpl) obj)._is_local());
        // In the servant's own ORB the reference runs calls on the servant.
        assertTrue(((ObjectImpl) server.string_to_object(str))._is_local());
        File f = File.createTempFile("ior", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(str + "\n");
        w.close();
        // The file's single line, trailing newline included, must resolve to the same IOR string.
        org.omg.CORBA.Object fromFile = client.string_to_object(f.toURI().toURL().toString());
        assertEquals(str, client.object_to_string(fromFile));
        assertTrue(fromFile._is_equivalent(obj));
        Orbs.destroy(server);
        // Cleared so tearDown does not destroy the server a second time.
        server = null;
        // Answered from the repository id: the server is gone.
        assertTrue(obj._is_a(EchoServant.ID));
    }

    @Test
    public void badAndNullStrings() throws Exception {
        client = Orbs.client();
        // A null reference stringifies to an IOR that resolves back to null.
        assertNull(client.string_to_object(client.object_to_string(null)));
        // Non-hex digits, a null string and a too short body are each expected to fail with
        // BAD_PARAM.
        String[] bad = { "IOR:zz", null, "IOR:0" };
        for (int i = 0; i < bad.length; i++) {
            try {
                client.string_to_object(bad[i]);
                fail(bad[i]);
            } catch (BAD_PARAM e) {
            }
        }
        File f = File.createTempFile("loop", ".txt");
        f.deleteOnExit();
        String url = f.toURI().toURL().toString();
        FileWriter w = new FileWriter(f);
        // The file holds its own URL, so resolving it would follow itself without end; the ORB
        // must stop after a bounded number of indirections.
        w.write(url + "\n");
        w.close();
        try {
            client.string_to_object(url);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals("Too many ObjectURL indirections", e.getMessage());
        }
    }
}
