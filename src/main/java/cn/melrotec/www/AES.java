/*
 * Two static helpers turn bytes into uppercase hex text, two digits per byte, and turn hex text
 * back into bytes.
 */
package cn.melrotec.www;

/** 门的描述在协议中以其字节的十六进制字符串传送 */
public class AES {

	/** 字节数组转成十六进制字符串 */
	public static String parseByte2HexStr(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			// Masking with 0xFF makes a negative byte such as -1 print as FF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** 十六进制字符串转成字节数组；空串没有字节，返回null */
	public static byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr.length() < 1) {
			return null;
		}
		// With an odd length the last digit is dropped, so "ABC" gives the single byte 0xAB.
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(
					hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
