/*
 * Fetches an XML document from the configured url and parses it into a DOM. A POST carrying the
 * "img" bytes is sent when that entry is present, and a GET otherwise. The response is saved to a
 * fixed temp file and parsed from there. Null params, an empty url, a non-zero result code, a
 * missing file or a parse failure all give null.
 */
package com.cloud.reader.http;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.download.DownloadFactory.DownloadRequest;
import com.cloud.reader.download.DownloadFactory.RequestMethod;
import com.cloud.reader.download.DownloadUtils;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class RemoteXmlLoader {

    /**
     * Every request, on every instance, writes to and reads from this one path.
     */
    private static final String EDIT_XML_PATH = PathUtil.resolvePath("/temp/editname.xml");

    protected String content = null;

    private String url;

    public Document getDocument(HashMap<Object, Object> params){
        return requestDocument(params);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Document requestDocument(HashMap<Object, Object> params) {
        Document doc = null;
        String url = this.url;
        if(params != null && !TextUtils.isEmpty(url)) {

            // The "img" entry must be a byte array or absent, because any other type fails this
            // cast.
            byte[] data = (byte[]) params.get("img");
            DownloadRequest request;
            if(data != null) {
                request = DownloadUtils.selectRequest(RequestMethod.post);
                request.setData(data);
            } else {
                request = DownloadUtils.selectRequest(RequestMethod.get);
            }
            request.setHeaders(MultipartEncoder.defaultHeaders());

            // 删除旧文件，再重请求。
            new File(EDIT_XML_PATH).delete();
            // Deleting the file first means a file found after this call can only come from this
            // download.
            ApiResult ret = request.openRequestWithRetry(url, EDIT_XML_PATH, true, 120000);
            File file = new File(EDIT_XML_PATH);
            if(ret.getCode() == 0 && file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // 解析器不支持该特性时沿用默认设置
                }
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                try {
                    // Parse errors are logged and leave doc null. A response rejected for its
                    // DOCTYPE declaration ends this way too.
                    doc = builder.parse(file);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
        return doc;
    }
}
