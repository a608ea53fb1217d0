package example;

import java.io.File;
import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads the IOR file named by the first argument (as a file: URL), calls "greet" with the second
 * argument and prints the answer.
 */
public class HelloClient {
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, p);
        String url = new File(args.length > 0 ? args[0] : "hello.ior").toURI().toString();
        ObjectImpl hello = (ObjectImpl) orb.string_to_object(url);
        OutputStream out = hello._request("greet", true);
        out.write_string(args.length > 1 ? args[1] : "world");
        InputStream in = hello._invoke(out);
        System.out.println(in.read_string());
        orb.destroy();
    }
}
