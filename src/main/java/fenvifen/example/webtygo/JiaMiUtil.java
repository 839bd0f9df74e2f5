/*
 * Converts between text and hex-encoded ciphertext: encrypt encodes the string in the given
 * charset, passes the bytes to JiaMi.encrypt and renders the result as hex, and decrypt reverses
 * each step.
 */
package fenvifen.example.webtygo;

import java.nio.charset.Charset;

public class JiaMiUtil {
    public static String encrypt(String srcStr, Charset charset, String sKey){
        byte[] src = srcStr.getBytes(charset);
        byte[] buf = JiaMi.encrypt(src, sKey);
        return JiaMi.parseByte2HexStr(buf);
    }

    public static String decrypt(String hexStr, Charset charset, String sKey) throws Exception {
        byte[] src = JiaMi.parseHexStr2Byte(hexStr);
        byte[] buf = JiaMi.decrypt(src, sKey);
        return new String(buf, charset);
    }
}
