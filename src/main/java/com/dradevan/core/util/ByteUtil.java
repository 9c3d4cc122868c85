package com.dradevan.core.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 对字节的操作，例如读取输入流，转化成字节，或者将一个输入流，转换成一个byte[],
 * 或者将一个byte[]转化成一个list[]
 */
public class ByteUtil {

    /**
     * Reads the stream to its end in 1024-byte reads, then closes it, also when reading fails.
     * Returns null if reading or closing throws an IOException.
     */
    public static byte[] readBytes(InputStream input) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            input.close();
            byteBuffer.close();
            bytes = byteBuffer.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a closed stream has no effect.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * 按指定大小，分隔字节数组
     *
     * @param bt
     *            要分隔的字节数组
     * @param size
     *            按多少个字节来分隔
     * @return 分隔后的字节数组列表
     */
    public static List splitBytes(byte[] bt, int size) {
        // size must be positive, since 0 throws ArithmeticException. Every chunk is size bytes
        // except the last, e.g. 45 bytes at size 20 give 20, 20 and 5.
        List list = new ArrayList();// 存放分隔的列表
        List tlist;// 分隔的字节列表
        int len = bt.length;
        // Ceiling of len / size, so an empty array yields an empty list.
        int num = (len % size == 0 ? (len / size) : (len / size + 1));
        for (int i = 0; i < num; i++) {
            int start = i * size;
            tlist = new ArrayList();
            for (int x = 0; x < size; x++) {
                if (start < len) {
                    tlist.add(bt[start++]);
                }
            }
            list.add(tlist);
        }
        // The boxed Byte lists are copied back so callers receive a List of byte[].
        List chunks = new ArrayList();
        byte[] btNew;
        for (int i = 0; i < list.size(); i++) {
            tlist = (List) list.get(i);
            btNew = new byte[tlist.size()];
            for (int x = 0; x < tlist.size(); x++) {
                btNew[x] = (Byte) tlist.get(x);
            }
            chunks.add(i, btNew);
        }
        return chunks;
    }
}
