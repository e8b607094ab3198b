/*
 * Defines the action contract and the request format behind ndaction strings. ActionRequest.parse
 * turns a prefixed string into a request carrying an action name and either a URL or parameters.
 * createAction maps that name to a class name through a properties resource loaded once, then
 * instantiates the class reflectively. perform picks runWithView when a WebView is present, after
 * resolving the request URL against the page, and runWithoutView otherwise. Both defaults return
 * -1, so a subclass handles only the paths it overrides and signals success with 0.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.note.ReadHistory;
import com.toutiao.reader.R;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public abstract class BaseNdAction {

    /**
     * Carries the parsed action plus the data actions read; the raw string kept in primevalUrl
     * defines its identity.
     */
    public static class ActionRequest implements Serializable{
        
        private static final long serialVersionUID = 1L;
        private String action;
        private String url;
        private String chapterIndex;
        private String shareType;
        private Bookmark bookMarkData;
        private BookNote bookNoteData;
        private ReadHistory historyData;
        private int mode=0;
        private int openType=0;//0history列表 1 bookmark 2 booknote 
        /**
         * Compared alongside the raw URL when the dispatcher decides whether a request is a
         * repeat.
         */
        private int executeType=0;
        /**
         * Extra named values for the action, filled by parsing and by callers; keys are
         * case-sensitive and a repeated put keeps the last value.
         */
        private Map<String, String> extendParameters = new HashMap<String, String>(32);
        /**
         * The exact string that was parsed, or whatever the constructor received; both toString
         * and equals rely on it.
         */
        private String primevalUrl;


        public ActionRequest(String primevalUrl) {
            this.primevalUrl = primevalUrl;
        }

        public void putExtendParameter(String key, String value) {
            extendParameters.put(key, value);
        }

        public String getExtendParameter(String key) {
            return extendParameters.get(key);
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
        public String getChapterIndex() {
            return chapterIndex;
        }

        public void setChapterIndex(String chapterIndex) {
            this.chapterIndex = chapterIndex;
        }
        
        public void setShareType(String shareType) {
            this.shareType = shareType;
        }

        @Override
        public String toString() {
            return this.primevalUrl;
        }

        public String getPrimevalUrl() {
            return primevalUrl;
        }

        public Bookmark getBookMarkData() {
            return bookMarkData;
        }

        public void setBookMarkData(Bookmark bookMarkData) {
            this.bookMarkData = bookMarkData;
        }
        
        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getOpenType() {
            return openType;
        }

        public void setOpenType(int openType) {
            this.openType = openType;
        }

        public int getExecuteType() {
            return executeType;
        }

        public BookNote getBookNoteData() {
            return bookNoteData;
        }

        public void setBookNoteData(BookNote bookNoteData) {
            this.bookNoteData = bookNoteData;
        }

        public ReadHistory getHistoryData() {
            return historyData;
        }

        public void setHistoryData(ReadHistory historyData) {
            this.historyData = historyData;
        }
        
        /**
         * Two requests are equal when their raw URLs match, regardless of action, parameters or
         * attached data. Anything that is not an ActionRequest falls back to identity comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof ActionRequest) {
                ActionRequest otherRequest = (ActionRequest) o;
                return this.primevalUrl.equals(otherRequest.toString());
            } else {
                return super.equals(o);
            }
        }

        public static ActionRequest parse(String url) {
            return parseWithPrefix(url, null);
        }

        /**
         * Returns null unless url is non-empty and starts with prefix, compared case-sensitively.
         * A null or empty prefix means ndaction:.
         */
        public static ActionRequest parseWithPrefix(String url, String prefix) {

            if (TextUtils.isEmpty(prefix))
                prefix = "ndaction:";

            ActionRequest request = null;

            if (startsWith(url, prefix)) {
                request = new ActionRequest(url);
                String parseUrl = url.substring(prefix.length(), url.length())
                        .trim();

                // form: action(params), a plain network url, or a bare action name
                int left = parseUrl.indexOf('(');

                // left > 0 needs at least one character before the bracket, and the name is
                // lowercased. lastIndexOf keeps inner brackets inside the parameters. If no
                // closing bracket follows, the action stays null and createAction later finds
                // nothing. Example: ndaction:ReadBook(id=1) gives action readbook and parameter
                // text id=1 after unquoting.
                if (left > 0) {
                    int right = parseUrl.lastIndexOf(')');
                    if (right > left) {
                        String action = parseUrl.substring(0, left)
                                .toLowerCase(Locale.getDefault()).trim();
                        request.setAction(action);
                        String extendParamsString = UrlUtils.unquote(parseUrl
                                .substring(left + 1, right));
                        ActionDispatcher2.dispatch(request, action,
                                extendParamsString);
                    }
                } else if (URLUtil.isNetworkUrl(parseUrl)) {
                    // An http or https target becomes the __dynamic action, with the URL stored
                    // for it.
                    request.setAction("__dynamic");
                    request.setUrl(parseUrl);
                } else {
                    // The bare form keeps the text as written, not lowercased, so the
                    // case-sensitive properties lookup must match it exactly.
                    request.setAction(parseUrl);
                }
            }

            return request;
        }
    }

    private Activity activity;
    private static volatile Properties actionProperties;

    public final Activity getActivity() {
        return activity;
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Default for actions without a view path; -1 makes the dispatcher report failure.
     */
    protected int runWithView(WebView webView, ActionRequest request) {
        return -1;
    }
    
    protected int runWithoutView(ActionRequest request,boolean isGif) {
        return -1;
    }
    
    /**
     * A null request gives -5. With a view, a non-empty request URL is trimmed, unquoted and
     * resolved against the page's current URL, and the result replaces the stored URL before
     * runWithView runs. Without a view the URL is left untouched.
     */
    public final int perform(WebView webView, ActionRequest request,boolean isGif) {

        int result = -5;

        if (request != null) {
            if (webView != null) {
                String u = request.getUrl();
                if (!TextUtils.isEmpty(u)) {
                    u = u.trim();
                    u = UrlUtils.unquote(u);
                    String url = UrlUtils.resolveUrl(webView.getUrl(), u);
                    request.setUrl(url);
                }
                result = runWithView(webView, request);
            } else {
                result = runWithoutView(request,isGif);
            }
        }

        return result;
    }

    /**
     * Viewless entry for direct callers, with isGif false.
     */
    public final int run(ActionRequest request) {
        return perform(null, request,false);
    }

    // maps an action name to its class name, read once from res/raw/nd_action
    public static String getProperty(String key) {
        // Double-checked loading: the volatile field lets readers skip the lock once it is set,
        // and the second check stops two threads from loading twice.
        InputStream in = null;
        if (actionProperties == null) {
            synchronized (BaseNdAction.class) {
                if (actionProperties == null) {
                    Properties props = new Properties();
                    try {
                        in = ApplicationInit.appContext.getResources()
                                .openRawResource(R.raw.nd_action);
                        props.load(in);
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        if (in != null)
                            try {
                                in.close();
                            } catch (Exception e) {
                                Logger.verbose(e);
                            }
                    }
                    // Stored even when loading failed, so a broken resource leaves an empty table;
                    // every lookup then returns null and no retry happens.
                    actionProperties = props;
                }
            }
        }

        return actionProperties.getProperty(key);
    }
    
    /**
     * Returns null for an empty name or a name with no mapping. A mapped class must be a
     * BaseNdAction subclass with an accessible no-argument constructor; otherwise the reflective
     * error propagates, and the dispatcher catches and logs it. Each call makes a new instance.
     */
    public static BaseNdAction createAction(Activity activity,
            String action) throws Throwable {

        BaseNdAction ndAction = null;

        if (!TextUtils.isEmpty(action)) {
            String actionClass = getProperty(action);

            if (!TextUtils.isEmpty(actionClass)) {

                ClassLoader cld = BaseNdAction.class.getClassLoader();
                if (cld != null)
                    ndAction = (BaseNdAction) cld.loadClass(actionClass)
                            .newInstance();
                else
                    ndAction = (BaseNdAction) Class.forName(actionClass)
                            .newInstance();

                ndAction.setActivity(activity);
            }
        }

        return ndAction;
    }

    /**
     * False for a null or empty url; prefix must be non-null.
     */
    public static boolean startsWith(String url, String prefix) {
        return !TextUtils.isEmpty(url) && url.startsWith(prefix);
    }

    public interface UrlInterceptor {
        /**
         * 拦截未知的url schema
         * 
         * @return 返回true表示已处理
         */
        public boolean shouldOverrideUrl(WebView webView, String url);
    }
    
}
