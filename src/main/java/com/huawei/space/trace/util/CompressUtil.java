/*
 * Compresses a byte array with java.util.zip.Deflater at the default level and returns the
 * zlib-format result. It returns null only if the output stream reports an IOException, which it
 * logs.
 */
package com.huawei.space.trace.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 压缩工具类
 *
 */
public class CompressUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CompressUtil.class);

    private static final int BUFFER_SIZE = 1024;

    private CompressUtil()
    {
    }

    /**
     * 压缩字节数组
     *
     * @param sourceArray 原字节数组
     * @return 压缩后字节数组
     */
    public static byte[] compressByteArray(byte[] sourceArray) {
        byte[] resultArray = null;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 使用默认级别压缩数据
            Deflater deflater = new Deflater();
            deflater.setInput(sourceArray);
            // 压缩操作
            deflater.finish();
            final byte[] buff = new byte[BUFFER_SIZE];
            // Because finish() came first, deflate drains all pending output in rounds of up to
            // 1024 bytes until finished() reports the end of the stream.
            while (!deflater.finished()) {
                int byteNum = deflater.deflate(buff);
                // 每次写入压缩的长度，防止字节数组里有无效的0
                out.write(buff, 0, byteNum);
            }
            resultArray = out.toByteArray();
            // 释放资源
            deflater.end();
        } catch (IOException e) {
            LOG.error("compress byte array failed: ", e);
        }

        return resultArray;
    }
}
