package com.dradevan.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 *和字符类型的转化，和一些基本的编码
 * 例如binary，radix，unicode，hex，
 */
public class StringCodec {
    // 将一个字符串转换成unicode字符串
    public static String escapeUnicode(String str) {
        int offset = 0;
        int point = 4;

        StringBuilder sb = new StringBuilder(str);

        for (int i = 0; i < (str.length() / point); i++) {
            sb.insert(offset + i * point + i * 2, "\\u");
        }
        return sb.toString();
    }

    // 将unicode编码转换成字符串
    public static String unescapeUnicode(String input) {
        int len = input.length();
        StringBuffer out = new StringBuffer(len);

        // x is advanced inside the body, once per char consumed, so an escape sequence moves it
        // past all of its chars.
        for (int x = 0; x < len; ) {
            char aChar = input.charAt(x++);
            if (aChar == '\\') {
                aChar = input.charAt(x++);
                if (aChar == 'u') {
                    // Read the   \\uxxxx   code unit.
                    int value = 0;
                    // Each hex digit shifts the previous value left four bits. For example, "0041"
                    // accumulates 0, 0, 4 and then 65.
                    for (int i = 0; i < 4; i++) {
                        aChar = input.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    out.append((char) value);
                } else {
                    // Any other escaped char, such as a second backslash, is appended as itself.
                    if (aChar == 't') aChar = '\t';
                    else if (aChar == 'r') aChar = '\r';
                    else if (aChar == 'n') aChar = '\n';
                    else if (aChar == 'f') aChar = '\f';
                    out.append(aChar);
                }
            } else {
                out.append(aChar);
            }
        }
        return out.toString();
    }

    //将二进制数据转化为进制字符串
    public static String toRadixString(byte[] data, int radix) {
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so leading zero bytes
        // vanish. For example, {0x01, 0x00} in radix 16 gives "100", and an empty array gives "0".
        return (new BigInteger(1, data)).toString(radix);
    }

    //将二进制数据转化为Hex字符串
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        // Null and empty input both return null, not an empty string.
        if (data == null || data.length <= 0) {
            return null;
        }

        for (int i = 0; i < data.length; i++) {
            // Masking turns a negative byte into 0-255, e.g. -1 into 255, which prints as "ff".
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString gives one digit below 16, so 0x0A becomes "a" and is padded to "0a".
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }

        return sb.toString();
    }

    //将Hex字符串转化为byte数组
    public static byte[] hexToBytes(String hexString) {
        if (null == hexString || hexString.equals("")) {
            return null;
        }

        // Uppercasing lets lowercase input match the digit table in hexCharToNibble.
        hexString = hexString.toUpperCase();
        // An odd length drops the last char, e.g. "abc" yields one byte.
        int bytesLength = hexString.length() / 2;

        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[bytesLength];

        for (int i = 0; i < bytesLength; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
        }
        return bytes;
    }

    private static byte hexCharToNibble(char hexChar) {
        // A digit's position in the table is its value; any char outside 0-9 and A-F gives -1.
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }


    //读取输入流转换成字符串
    public static String readText(InputStream input) {
        // Reads as UTF-8 and ends every line with "\n", so \r\n becomes \n. Closes the stream, also
        // on an IOException, and then returns the text read so far.
        InputStreamReader streamReader = null;
        try {
            streamReader = new InputStreamReader(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuffer sb = new StringBuffer("");
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                streamReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
