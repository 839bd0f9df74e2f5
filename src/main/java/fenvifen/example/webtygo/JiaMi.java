package fenvifen.example.webtygo;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密：AES over the switch server's answers. The key is the MD5 of the shared key text.
 */
public class JiaMi {

	private static Cipher cipher(int mode, String sKey) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(sKey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	public static byte[] encrypt(byte[] src, String sKey) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, sKey).doFinal(src);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(byte[] src, String sKey) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, sKey).doFinal(src);
	}

	public static String parseByte2HexStr(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] parseHexStr2Byte(String hexStr) {
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
