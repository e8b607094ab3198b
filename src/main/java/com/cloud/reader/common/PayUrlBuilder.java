/*
 * Builds the URLs the client sends to the content service to buy chapters or whole books, show VIP
 * content and query account information. Every builder starts from a caller-supplied base URL or a
 * fixed default and appends parameters through UrlUtils. The four purchase builders add the device
 * id, subscriber id and session id. They also add an MD5 sign over those values, the app version
 * code and a salt that the version code selects from SignSalts.SALTS. getPayUrl is the entry point
 * for an OrderInfo: it extracts a pay URL and item ids from the order and delegates to
 * buildItemPayUrl.
 */
package com.cloud.reader.common;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.SignSalts;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.cloud.reader.zone.session.SessionManager;

import java.net.URLEncoder;

public class PayUrlBuilder {
	
	/**
	 * The order's tag is read as an action URL and its chapter name as the item ids to buy. If
	 * parse returns null, the tag itself is used as the base pay URL.
	 */
	public static String getPayUrl(OrderInfo order){
		String url = order.getTag();
		String vipPayIds = order.getChapterName();
		
		BaseNdAction.ActionRequest actionRequest = BaseNdAction.ActionRequest.parse(url);
        if (actionRequest != null) {
            // The book_pay_url extension replaces the action URL. If that value is empty,
            // buildItemPayUrl falls back to its default base. Item ids from the order take
            // precedence over book_itemid.
            url = actionRequest.getExtendParameter("book_pay_url");
            if(TextUtils.isEmpty(vipPayIds)){
            	vipPayIds = actionRequest.getExtendParameter("book_itemid");
            }
        }
		url = buildItemPayUrl(url, vipPayIds);
		// When the purchase flag for this book type and chapter is false, showmessage=no is
		// appended after the signed parameters.
		boolean subSave = AppUtils.getPurchaseFlag(order.getBookType(), order.getChapterId());
		if(!subSave){
			url = UrlUtils.appendParams(url, "showmessage","no");
		}
		return url;
	}

	
	/**
	 * Builds a signed chapter purchase URL. Only the length of itemCodes is used: it is sent as
	 * postitemcodes and signed, but the codes themselves are not appended. The version code
	 * indexes SignSalts.SALTS directly, so the array must have an entry at that index or this
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String buildPaymentUrl(String basePayUrl ,String itemCodes, String bookId, String bookName, boolean isAll, boolean noVIP, boolean isCurrent ){
		int ver = AppUtils.getVersionCode();
		int pos = itemCodes != null ? itemCodes.length() : 0;
		String allFlag = isAll ? "true" : "" ;
		String salt = SignSalts.SALTS[ver];
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String sessionId = SessionManager.getSessionId(ApplicationInit.instance);
		// signature over the request values plus a salt picked by the timestamp
		String sign  = org.apache.commons.codec.digest.DigestUtils.md5Hex(pos + allFlag + mobileKey + imsi + ver + salt);
		// An empty base falls back to the coin pay endpoint.
		if (TextUtils.isEmpty(basePayUrl)) {
			basePayUrl = "http://content.reader.example/service/PandaCoinPay.aspx";
		}
		StringBuffer buffer = new StringBuffer(TextUtils.isEmpty(basePayUrl) ? "http://content.reader.example/service/NovelPay.aspx" : basePayUrl);
		String defType = "4";
		
		UrlUtils.appendParam(buffer, "mt", new String[] { defType });
		
		if(noVIP){
			UrlUtils.appendParam(buffer, "qt", new String[] { "1003" });
		}
		
		// ts carries the version code that selected the salt. The later ver parameter is a fixed
		// value unrelated to it.
		UrlUtils.appendParam(buffer, "ts", new String[]  { ver + ""});
		UrlUtils.appendParam(buffer, "sign", new String[] { sign });
		
		UrlUtils.appendParam(buffer, "postitemcodes",new String[] { Integer.toString(pos)});
		if (!TextUtils.isEmpty(bookId)){
			UrlUtils.appendParam(buffer, "stid", new String[] { bookId });
		}
		// all is appended only when isAll is set, which matches the empty flag hashed otherwise.
		if (isAll) {
			UrlUtils.appendParam(buffer, "all", new String[] { allFlag });
		}
		if (isCurrent) {
			UrlUtils.appendParam(buffer, "iscurrent", new String[] { "1" });
		}

		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { "48" });
		
		// The book name is handed to UrlUtils.appendParamNames last, after every named parameter.
		UrlUtils.appendParamNames(buffer, new String[]{bookName});
		
		return buffer.toString();
	}
	
	/**
	 * Same steps and signature as buildPaymentUrl. The only difference is the qt value appended
	 * when noVIP is set, so a change to one usually belongs in both.
	 */
	public static String buildCoinPayUrl(String basePayUrl ,String itemCodes, String bookId, String bookName, boolean isAll, boolean noVIP, boolean isCurrent ){
		int ver = AppUtils.getVersionCode();
		int pos = itemCodes != null ? itemCodes.length() : 0;
		String allFlag = isAll ? "true" : "" ;
		String salt = SignSalts.SALTS[ver];
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String sessionId = SessionManager.getSessionId(ApplicationInit.instance);
		String sign  = org.apache.commons.codec.digest.DigestUtils.md5Hex(pos + allFlag + mobileKey + imsi + ver + salt);
		if (TextUtils.isEmpty(basePayUrl)) {
			basePayUrl = "http://content.reader.example/service/PandaCoinPay.aspx";
		}
		StringBuffer buffer = new StringBuffer(TextUtils.isEmpty(basePayUrl) ? "http://content.reader.example/service/NovelPay.aspx" : basePayUrl);
		String defType = "4";
		
		UrlUtils.appendParam(buffer, "mt", new String[] { defType });
		
		if(noVIP){
			UrlUtils.appendParam(buffer, "qt", new String[] { "1002" });
		}
		
		UrlUtils.appendParam(buffer, "ts", new String[]  { ver + ""});
		UrlUtils.appendParam(buffer, "sign", new String[] { sign });
		
		UrlUtils.appendParam(buffer, "postitemcodes",new String[] { Integer.toString(pos)});
		if (!TextUtils.isEmpty(bookId)){
			UrlUtils.appendParam(buffer, "stid", new String[] { bookId });
		}
		if (isAll) {
			UrlUtils.appendParam(buffer, "all", new String[] { allFlag });
		}
		if (isCurrent) {
			UrlUtils.appendParam(buffer, "iscurrent", new String[] { "1" });
		}

		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { "48" });
		
		UrlUtils.appendParamNames(buffer, new String[]{bookName});
		
		return buffer.toString();
	}
	
	/**
	 * Unlike the purchase builders, this sends the literal sign value showvip instead of a hash.
	 * It also takes the session id from AppUtils rather than SessionManager. pageIndex and
	 * pageSize are sent as pi and ps.
	 */
	public static String buildVipShowUrl(String bookId, String bookName, String siteId, int pageIndex, int pageSize) {
		
		StringBuffer  buffer = new StringBuffer();
		String url = "http://content.reader.example/service/NovelPay.aspx";
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String type = "4";
		String qt = "1007";
		String sessionId = AppUtils.getSessionId(ApplicationInit.instance);
		String ver = "48";
		// The name is URL-encoded here with the platform default charset and appended as bookname.
		// A null bookName makes URLEncoder throw NullPointerException.
		String encodeBookName = URLEncoder.encode(bookName);
		
		buffer.append(url);
		UrlUtils.appendParam(buffer, "mt", new String[] { type });
		UrlUtils.appendParam(buffer, "qt", new String[] { qt });
		UrlUtils.appendParam(buffer, "bookid", new String[] { bookId });
		UrlUtils.appendParam(buffer, "siteid", new String[] { siteId });
		UrlUtils.appendParam(buffer, "pi", new String[] { pageIndex + "" });
		UrlUtils.appendParam(buffer, "ps", new String[] { pageSize + "" });
		UrlUtils.appendParam(buffer, "sign", new String[] { "showvip" });
		
		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { ver });
		
		UrlUtils.appendParam(buffer, "bookname", new String[] { encodeBookName });
		
		UrlUtils.appendParam(buffer, "show", new String[] { "binary" });
		
		return buffer.toString();
	}
	
	
	/**
	 * Unsigned like buildVipShowUrl, with a different qt and no site or paging parameters. The
	 * book name goes through appendParamNames rather than a bookname parameter.
	 */
	public static String buildVipUrl(String bookId, String bookName){
		String url = "http://content.reader.example/service/NovelPay.aspx";
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String type = "4";
		String qt = "3007";
		String sessionId = AppUtils.getSessionId(ApplicationInit.instance);
		String ver = "48";
		StringBuffer buffer = new StringBuffer();
		buffer.append(url);
		
		UrlUtils.appendParam(buffer, "mt", new String[] { type });
		UrlUtils.appendParam(buffer, "qt", new String[] { qt });
		UrlUtils.appendParam(buffer, "bookid", new String[] { bookId }); 
		UrlUtils.appendParam(buffer, "sign", new String[] { "showvip" });
		
		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { ver });
		
		UrlUtils.appendParamNames(buffer, new String[]{bookName});
		
		return buffer.toString();
	}
	
	/*整本订购*/
	public static String buildBookTypePayUrl(String basePayUrl , String bookId, String siteId, int bookType) {
		// The sign covers bookId rather than an item-code count: bookId "12" hashes "12" +
		// mobileKey + imsi + version code + salt. The base URL defaults through getPayBaseUrl, so
		// it depends on siteId.
		int ver = AppUtils.getVersionCode();
		String salt = SignSalts.SALTS[ver];
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String sessionId = SessionManager.getSessionId(ApplicationInit.instance);
		String sign = org.apache.commons.codec.digest.DigestUtils.md5Hex(bookId + mobileKey + imsi + ver + salt);	
		StringBuffer buffer = new StringBuffer(TextUtils.isEmpty(basePayUrl) ? getPayBaseUrl(siteId) : basePayUrl);
		UrlUtils.appendParam(buffer, "mt", new String[] { "4" });
		UrlUtils.appendParam(buffer, "qt", new String[] { "1006" });
		UrlUtils.appendParam(buffer, "ts", new String[] { ver + ""});
		UrlUtils.appendParam(buffer, "sign", new String[] { sign });
		
		UrlUtils.appendParam(buffer, "bookid", new String[] { bookId});
		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { "48" });
		// -1 marks an unknown book type. restype is then left out and an error is logged, but the
		// URL is still returned.
		if (bookType != -1) {
			UrlUtils.appendParam(buffer, "restype", new String[] { bookType + "" });
		} else {
			Logger.error("unkonw bookType!!!");
		}
		return buffer.toString();
	}
	
	private static String getPayBaseUrl(String siteId) {
		
		// Sites for which LoaderFacade.usesRelativeUrl is true get a relative path with no host.
		// Other sites get the absolute endpoint.
		return LoaderFacade.usesRelativeUrl(siteId) ? "service/NovelPay.aspx" : "http://content.reader.example/service/NovelPay.aspx" ;
	}
	
	
	/*单点订购的URL*/
	public static String buildItemPayUrl(String basePayUrl , String bookId) {
		// The second argument is signed and sent as itemid, whatever it holds; getPayUrl passes
		// item ids here. Its qt value differs from the whole-book builder.
		int ver = AppUtils.getVersionCode();
		String salt = SignSalts.SALTS[ver];
		String mobileKey = DeviceIdUtils.getDeviceId();
		String imsi = DeviceIdUtils.getSubscriberId2();
		String sessionId = SessionManager.getSessionId(ApplicationInit.instance);
		String sign = org.apache.commons.codec.digest.DigestUtils.md5Hex(bookId + mobileKey + imsi + ver + salt);	
		// An empty base falls back to the default endpoint, and that includes an empty
		// book_pay_url from getPayUrl.
		StringBuffer buffer = new StringBuffer(TextUtils.isEmpty(basePayUrl) ? "http://content.reader.example/service/NovelPay.aspx" : basePayUrl);
		UrlUtils.appendParam(buffer, "mt", new String[] { "4" });
		UrlUtils.appendParam(buffer, "qt", new String[] { "1001" });
		UrlUtils.appendParam(buffer, "ts", new String[] { ver + ""});
		UrlUtils.appendParam(buffer, "sign", new String[] { sign });
		
		UrlUtils.appendParam(buffer, "itemid", new String[] { bookId});
		UrlUtils.appendParam(buffer, "mobilekey", new String[] { mobileKey });
		UrlUtils.appendParam(buffer, "imsi", new String[] { imsi });
		UrlUtils.appendParam(buffer, "sessionid", new String[] { sessionId });
		
		UrlUtils.appendParam(buffer, "ver", new String[] { "48" });

		return buffer.toString();
	}
	
	/*反馈url*/
	public static String getFeedbackUrl(){
		// UrlUtils.appendSessionIdFromContext adds the session id using the application instance.
		String url = "http://content.reader.example/NewPanda/Common/ProductFeedBack.aspx";
		String feedbackUrl = UrlUtils.appendSessionIdFromContext(ApplicationInit.instance, url);
		return feedbackUrl;
	}
	
	/**
	 * The account builders differ only in the qt value already in the query string.
	 * UrlUtils.withCommonParams appends the shared parameters after it.
	 */
	public static String getAccountUrl2003(){
		String q_Balance = "http://content.reader.example/Service/AccountInfoService.aspx?qt=2003";
		return UrlUtils.withCommonParams(q_Balance);
	}
	
	public static String getAccountUrl2004(){
		String q_Balance = "http://content.reader.example/Service/AccountInfoService.aspx?qt=2004";
		return UrlUtils.withCommonParams(q_Balance);
	}
	
	public static String getAccountUrl3001(){
		String q_UserVipPsmIdInfo = "http://content.reader.example/Service/AccountInfoService.aspx?qt=3001";
		return UrlUtils.withCommonParams(q_UserVipPsmIdInfo);
	}
	
	public static String getAccountUrl3002(){
		String q_UserVipPsmIdInfo = "http://content.reader.example/Service/AccountInfoService.aspx?qt=3002";
		return UrlUtils.withCommonParams(q_UserVipPsmIdInfo);
	}
	
	public static String getAccountUrl3003(){
		String q_UserVipPsmIdInfo = "http://content.reader.example/Service/AccountInfoService.aspx?qt=3003";
		return UrlUtils.withCommonParams(q_UserVipPsmIdInfo);
	}

	public static String getAccountUrl3004(){
		String u_CloseAutoPayment = "http://content.reader.example/Service/AccountInfoService.aspx?qt=3004";
		return UrlUtils.withCommonParams(u_CloseAutoPayment);
	}

	public static String getAccountUrl3005(){
		String u_OpenAutoPayment = "http://content.reader.example/Service/AccountInfoService.aspx?qt=3005";
		return UrlUtils.withCommonParams(u_OpenAutoPayment);
	}
	
}
