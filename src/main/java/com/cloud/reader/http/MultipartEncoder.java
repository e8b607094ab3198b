/*
 * Builds a multipart/form-data request body in memory from named parts whose values are Strings or
 * Files, and supplies matching headers. buildMultipartBody writes a leading CRLF, then for each
 * usable part a boundary line, a Content-Disposition header, a blank line, the text or file bytes
 * and a CRLF. It ends with the closing boundary line. defaultHeaders advertises the same BOUNDARY,
 * so the body and headers must be used together.
 */
package com.cloud.reader.http;

import com.cloud.logging.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class MultipartEncoder {
    
    /**
     * The same text appears in the Content-Type header and in every delimiter line of the body.
     */
    private static final String BOUNDARY = "AxKhTmLbOuNdArY12aX";

    /**
     * 构造multipart格式的文件传输数据
     *
     * @param out 输出流
     * @param part 值为文件的字段
     * @throws Exception
     */
    private static void makeFileParameter(ByteArrayOutputStream out, MultipartPart part)
            throws Exception {
        // The file name comes from File.getName() when the part was built, so only the last path
        // segment is sent.
        out.write(("Content-Disposition: form-data; name=\"" + part.name 
                + "\";filename=\"" + part.getFilename() + "\"").getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
        out.write("Content-Type: application/octet-stream".getBytes("UTF-8"));
        // The first CRLF ends the Content-Type line, and the second leaves the blank line that
        // separates the headers from the file bytes.
        out.write("\r\n".getBytes("UTF-8")); // plus another one
        out.write("\r\n".getBytes("UTF-8")); // plus another one

        // bytes
        BufferedInputStream is = null;
        // A read failure is logged and rethrown, so no body is built.
        try {
            is = new BufferedInputStream(new FileInputStream((File)part.getValue()));
            // Copies the file in chunks of up to 2048 bytes until read returns -1. An empty file
            // adds no bytes but still gets the trailing CRLF.
            final byte[] temp = new byte[2048];
            int size = 0;
            while ((size = is.read(temp, 0, 2048)) != -1) {
                out.write(temp, 0, size);
            }
        } catch (Exception e) {
            Logger.error(e);
            throw e;
        } finally {
            // close the streams using close method
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Logger.verbose(e);
            }
        }
        out.write("\r\n".getBytes("UTF-8")); // plus another one
    }

    /**
     * 拼凑正文
     * @param multiParts 表单字段，值为字符串或文件
     * @return multipart格式的正文
     * @throws Exception
     */
    public static byte[] buildMultipartBody(MultipartPart... multiParts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write("\r\n".getBytes("UTF-8"));
            if(multiParts != null && multiParts.length > 0) {
                for (MultipartPart part : multiParts) {
                    // Null parts, and values that are neither String nor File, are skipped before
                    // any boundary is written. Parts ("a","x"), ("b",5) and ("f",file) therefore
                    // yield two sections.
                    if (part == null) {
                        continue;
                    }
                    // value
                    Object objValue = part.getValue();
                    if (!(objValue instanceof String) && !(objValue instanceof File)) {
                        continue;
                    }
                    writeBoundary(out);
                    
                    if (objValue instanceof String) {
                        String strValue = (String)objValue;
                        // 文本字段：Content-Disposition 头之后空一行，再写字段值
                        out.write(("Content-Disposition: form-data; name=\"" 
                                + part.name + "\"").getBytes("UTF-8"));
                        writeSeparator(out);
                        out.write(strValue.getBytes("UTF-8"));
                        out.write("\r\n".getBytes("UTF-8")); // plus another one
                    } else if(objValue instanceof File) {
                        // 文件内容
                        makeFileParameter(out, part);
                    }
                }
            }
            // 写结尾标识
            writeTail(out);
            // With no usable parts, the body is just the leading CRLF and the closing --BOUNDARY--
            // line.
            out.flush();

            return out.toByteArray();
        } catch (Exception e) {
            Logger.error(e);
            // Errors are logged and rethrown, so no partial body is returned. A file read failure
            // is logged once in makeFileParameter and again here.
            throw e;
        } finally {
            out.close();
        }
    }

    /**
     * Builds a new map on each call, so callers can add headers without affecting later requests.
     */
    public static HashMap<String, Object> defaultHeaders() {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type",
                "multipart/form-data;boundary=" + BOUNDARY);
        return headers;
    }

    private static void writeBoundary(ByteArrayOutputStream out) throws Exception {
        out.write("--".getBytes("UTF-8"));
        out.write(BOUNDARY.getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Ends the Content-Disposition line and adds the blank line that comes before a text value.
     */
    private static void writeSeparator(ByteArrayOutputStream out) throws Exception {
        out.write("\r\n".getBytes("UTF-8")); // plus another one
        out.write("\r\n".getBytes("UTF-8")); // plus another one
    }
    
    private static void writeTail(ByteArrayOutputStream out) throws Exception {
        out.write("--".getBytes("UTF-8"));
        out.write(BOUNDARY.getBytes("UTF-8"));
        out.write("--".getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Holds one form field: a name plus a String or File value. filename is filled only for File
     * values and stays null for text.
     */
    public static class MultipartPart {
        
        private String charset = "UTF-8";
        
        private String name;
        
        private String filename;
        
        private Object value;
        
        public MultipartPart(String name, Object value) {
            this.name = name;
            this.value = value;
            if (value instanceof File) {
                this.filename = ((File) value).getName();
            }
        }

        public String getFilename() {
            return filename;
        }

        public Object getValue() {
            return value;
        }
    }
}
