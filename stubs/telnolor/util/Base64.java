// Stand-in for the outside utility library's Base64: hands on to java.util.Base64.
package telnolor.util;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
