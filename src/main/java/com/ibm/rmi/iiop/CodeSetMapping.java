package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps Java encoding names to OSF code set registry ids and back.
 */
public class CodeSetMapping {
    private static final Object[][] table = {
        { new Integer(0x00010001), "ISO8859_1" },
        { new Integer(0x00010002), "ISO8859_2" },
        { new Integer(0x00010003), "ISO8859_3" },
        { new Integer(0x00010004), "ISO8859_4" },
        { new Integer(0x00010005), "ISO8859_5" },
        { new Integer(0x00010006), "ISO8859_6" },
        { new Integer(0x00010007), "ISO8859_7" },
        { new Integer(0x00010008), "ISO8859_8" },
        { new Integer(0x00010009), "ISO8859_9" },
        { new Integer(0x0001000f), "ISO8859_15" },
        { new Integer(0x00010020), "ASCII" },
        { new Integer(0x00010100), "UnicodeBigUnmarked" },
        { new Integer(0x00010109), "UTF-16" },
        { new Integer(0x05010001), "UTF8" },
        { new Integer(0x00030010), "EUC_JP" },
        { new Integer(0x0003000a), "SJIS" },
        { new Integer(0x10020025), "Cp037" },
        { new Integer(0x100201f8), "Cp500" },
        { new Integer(0x100204e2), "Cp1250" },
        { new Integer(0x100204e4), "Cp1252" } };

    /** The code set id of a Java encoding name or alias, or 0 when it has none. */
    public static int mapFromJavaEncoding(String encoding) {
        String canonical;
        try {
            canonical = Charset.forName(encoding).name();
        } catch (Exception e) {
            return 0;
        }
        for (int i = 0; i < table.length; i++) {
            try {
                if (Charset.forName((String) table[i][1]).name().equals(canonical))
                    return ((Integer) table[i][0]).intValue();
            } catch (Exception e) {
                // This JVM lacks the charset of the entry.
            }
        }
        return 0;
    }

    /** The Java encoding name of a code set id, or null when there is none. */
    public static String mapToJavaEncoding(int codeSet) {
        for (int i = 0; i < table.length; i++)
            if (((Integer) table[i][0]).intValue() == codeSet)
                return (String) table[i][1];
        return null;
    }
}
