/*
 * Runs a CORBA server whose own instance is the served object. main exports it with orb.connect
 * and writes its stringified reference to a file, which clients read to find it. Each incoming
 * request then reaches _invoke, which reads a string argument and writes a greeting into the reply
 * stream.
 */
package example;

import java.io.FileWriter;
import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Serves one object whose operation "greet" takes a string and answers a greeting; writes the
 * object's IOR to the file named by the first argument, then runs until killed.
 */
public class HelloServer extends ObjectImpl implements InvokeHandler {
    public String[] _ids() {
        return new String[] { "IDL:example/Hello:1.0" };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // Any other operation name goes back to the caller as BAD_OPERATION.
        if (!op.equals("greet"))
            throw new org.omg.CORBA.BAD_OPERATION(op);
        String name = in.read_string();
        System.out.println("greet(" + name + ")");
        // The stream createReply gives is the one returned, so whatever is written to it forms the
        // reply.
        OutputStream out = rh.createReply();
        out.write_string("Hello, " + name + "!");
        return out;
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // Port "0" binds the listener to any free port; clients learn the port from the IOR file.
        p.put("com.ibm.CORBA.ListenerPort", "0");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, p);
        HelloServer hello = new HelloServer();
        // connect must come before object_to_string, which needs the object to have a delegate.
        orb.connect(hello);
        FileWriter w = new FileWriter(args.length > 0 ? args[0] : "hello.ior");
        w.write(orb.object_to_string(hello) + "\n");
        w.close();
        System.out.println("Hello server ready");
        // Blocks this thread until the ORB shuts down.
        orb.run();
    }
}
