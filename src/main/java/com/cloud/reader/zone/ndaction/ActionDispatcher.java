/*
 * Routes URLs and saved reading positions to action objects. Strings with the ndaction prefix are
 * parsed into an ActionRequest, a handler class is created for the action name, and its perform
 * result decides success. Other strings are first tried as about:blank commands and then, if still
 * unhandled, passed to the caller's UrlInterceptor. Every dispatch path ends in dispatchToAction,
 * which suppresses a repeat of the same request through lastRequest and timer; both are static, so
 * every dispatcher instance shares them. Static helpers run the payment SMS, download and profile
 * actions directly, which skips that suppression and the name lookup.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.DeviceIdUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;
import com.cloud.reader.zone.ndaction.BaseNdAction.UrlInterceptor;

import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class ActionDispatcher {
    /**
     * Raw URL holder of the most recent dispatched request; while the timer is alive, a request
     * equal to it counts as a repeat.
     */
    private static BaseNdAction.ActionRequest lastRequest;
    /**
     * Non-null only while a suppression window is open; its task nulls both this and lastRequest.
     */
    private static Timer timer;
    /**
     * Handed to each action created here, and used by about:blank handling and recharge.
     */
    private Activity activity;

    private ActionDispatcher(Activity activity) {
        this.activity = activity;
    }

    public static ActionDispatcher create(Activity activity) {
        return new ActionDispatcher(activity);
    }

    /**
     * Order matters. An ndaction request is tried first and any other string goes to about:blank
     * handling. The interceptor is consulted only if neither handled it and both webView and
     * interceptor are non-null. A parsed request whose action has no class or returns a nonzero
     * code also falls through to the interceptor.
     */
    public boolean dispatch(WebView webView, String url, UrlInterceptor interceptor,boolean isGif) {

        Logger.debug(url);

        boolean handled = false;

        ActionRequest actionRequest = ActionRequest.parse(url);

        if (actionRequest != null)
            handled = dispatchToAction(webView, actionRequest,isGif);
        else
            handled = handleAboutBlank(webView, url);

        if (!handled && webView != null && interceptor != null)
            handled = interceptor.shouldOverrideUrl(webView, url);

        return handled;
    }

    /**
     * Without a view or interceptor, actions take their runWithoutView path and an unknown scheme
     * simply returns false.
     */
    public boolean dispatch(String url,boolean isGif) {
        return dispatch(null, url, null,isGif);
    }

    /**
     * Like dispatch without a view, but the caller's params are added to the parsed request's
     * extend parameters, replacing any value already stored under the same key. There is no
     * interceptor fallback.
     */
    public boolean dispatchWithParams(String url, Map<String, String> params,boolean isGif) {

        boolean handled = false;

        ActionRequest actionRequest = ActionRequest.parse(url);
        if (actionRequest != null) {
            if (params != null && !params.isEmpty()) {
                for (Entry<String, String> e : params.entrySet()) {
                    actionRequest.putExtendParameter(e.getKey(), e.getValue());
                }
            }

            handled = dispatchToAction(null, actionRequest,isGif);

        } else {
            handled = handleAboutBlank((WebView) null, url);
        }

        return handled;
    }
    
    /**
     * The chapter URL must be an ndaction string; otherwise the result is false and no about:blank
     * handling happens. The history object travels in the request, and openType 0 tells the action
     * where it came from.
     */
    public boolean dispatchHistory(ReadHistory history) {
        boolean dispatchResult = false;
        String url=history.getChapterURL();

        Logger.debug(url);

        ActionRequest actionRequest = ActionRequest.parse(url);
        
        if (actionRequest != null) {
            actionRequest.setHistoryData(history);
            actionRequest.setOpenType(0);
            dispatchResult=dispatchRequest(actionRequest);

        }
        return dispatchResult;
    }
    
    /**
     * Same flow as dispatchHistory, with the bookmark attached and openType 1.
     */
    public boolean dispatchBookMark(Bookmark bookMark) {
        String url = bookMark.getChapterURL();
        Logger.debug(url);

        boolean dispatchResult = false;
        ActionRequest actionRequest = ActionRequest.parse(url);
        if (actionRequest != null) {
            actionRequest.setBookMarkData(bookMark);
            actionRequest.setOpenType(1);
            dispatchResult = dispatchRequest(actionRequest);
        }
        return dispatchResult;
    }
    
    /**
     * Same flow again, with the note attached and openType 2.
     */
    public boolean dispatchBookNote(BookNote bookNote) {
        String url = bookNote.getChapterURL();
        Logger.debug(url);

        boolean dispatchResult = false;
        ActionRequest actionRequest = ActionRequest.parse(url);
        if (actionRequest != null) {
            actionRequest.setBookNoteData(bookNote);
            actionRequest.setOpenType(2);
            dispatchResult = dispatchRequest(actionRequest);
        }
        return dispatchResult;
    }
    
    /**
     * A null request gives false; otherwise the request runs without a view and with isGif false.
     */
    public boolean dispatchRequest(ActionRequest request) {

        boolean handled = false;

        if (request != null) {
            handled = dispatchToAction(null, request,false);
        }

        return handled;
    }

    /**
     * Returns true only when a handler class is found for the action and its perform returns 0. A
     * missing mapping, a nonzero code such as the base default -1, or any throwable during
     * creation or execution yields false.
     */
    private boolean dispatchToAction(WebView webView, ActionRequest request,boolean isGif) {

        boolean dispatchResult = true;

        // the same request repeated within 1250 ms counts as handled, unless it is a reload
        if ((request == null || request.getAction() == null || !(request.getAction().equals("reload")))
                && timer != null && lastRequest != null
                && lastRequest.equals(request)&&lastRequest.getExecuteType()==request.getExecuteType()) {

            // Counts as handled without running anything and without restarting the window.
            // Equality compares only the raw URL, so the same string still matches even if its
            // extra parameters or attached data differ, while a different executeType does not.
            return true;
        }

        lastRequest = request;

        // A new, different request cancels the old window and opens a fresh one, so only the
        // latest request is remembered. An exact repeat returns above and leaves the old window
        // running, so suppression ends 1250 ms after the first call.
        cancelTimer();

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; clearing both fields ends suppression.
                cancelTimer();
                lastRequest = null;
            }
        }, 1250);

        try {
            // A fresh action instance is built for every dispatch through the name-to-class
            // lookup.
            BaseNdAction ndAction = BaseNdAction.createAction(getActivity(),
                    request.getAction());

            if (ndAction != null) {
                int actionResult = ndAction.perform(webView, request,isGif);
                if (actionResult != 0) {
                    dispatchResult = false;
                }
            } else
                dispatchResult = false;

        } catch (Throwable e) {
            dispatchResult = false;
            Logger.error(e);
        }

        return dispatchResult;
    }

    /**
     * Matches strings starting with about:blank?do, compared case-insensitively after trimming.
     * Text containing smssend counts as handled whatever the SMS action returns; otherwise
     * backtoclient finishes the activity. smssend is checked first, so a string containing both
     * only sends.
     */
    private boolean handleAboutBlank(WebView webView, String url) {

        boolean handled = false;
        if (!TextUtils.isEmpty(url)) {
            String lowerUrl = url.toLowerCase(Locale.getDefault()).trim();
            if (lowerUrl.startsWith("about:blank?do")) {
                if (lowerUrl.contains("smssend")) {
                    handled = true;
                    String params = lowerUrl.substring(lowerUrl.indexOf("?") + 1);
                    // Values are read from the original url so their case is kept, and getParam
                    // needs the leading & and trailing = in the name. Example:
                    // about:blank?do=smssend&spno=123&text=Hi gives 123 and Hi before unquoting.
                    sendSms(getActivity(),UrlUtils.unquote(getParam(url, "&spno=")),UrlUtils.unquote(getParam(url, "&text=")));
                } else if(lowerUrl.contains("backtoclient")){
                    getActivity().finish();
                    handled = true;
                }
            }
        }

        return handled;
    }
    
    /**
     * Searches for param case-insensitively but copies the value from url, so the value keeps its
     * case; only the first occurrence counts. The value ends at the next & or at the end of the
     * string and is trimmed. An empty url or param, or a param not found, gives an empty string.
     * Example: for url a=1&spno=123 and param &spno=, bp is 3, no later & exists, so the result is
     * 123.
     */
    public static String getParam(String url, String param) {
        String value = "";
        if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(url)) {
            String _url = url.toLowerCase(Locale.getDefault());
            int bp = _url.indexOf(param);
            if (bp >= 0) {
                int ep = _url.indexOf("&", bp + param.length());
                if (ep >= 0 && ep > bp) {
                    value = url.substring(bp + param.length(), ep).trim();
                } else {
                    value = url.substring(bp + param.length()).trim();
                }
            }
        }
        return value;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Opens the recharge page at its built-in default address.
     */
    public void recharge() {
        openRecharge((String) null);
    }

    /**
     * Nothing happens until LoginGate reports a ready session. The target is gotoUrl, or the
     * built-in pay page when gotoUrl is null or empty. It then gets, in order, the device id when
     * one is available, the channel id, the app version and the common parameters. The result
     * opens in ShowInfoBrowserActivity with the recharge flag set.
     */
    public void openRecharge(final String gotoUrl) {
        
        LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
            @Override
            public void onSessionReady() {
                Intent visitIntent = new Intent(activity,
                        ShowInfoBrowserActivity.class);
                String visitUrl = "";
                if (!TextUtils.isEmpty(gotoUrl)) {
                    visitUrl = gotoUrl;
                } else {
                    visitUrl = "http://pay.reader.example/";
                }

                String imei = DeviceIdUtils.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    visitUrl = UrlUtils.appendParams(visitUrl, "imei", imei);
                }
                
                visitUrl = UrlUtils.appendParams(visitUrl, "chl",
                        ApplicationInit.channelId);
                visitUrl = UrlUtils.appendParams(visitUrl, "clientver",
                        ApplicationInit.appVersion);
                visitUrl = UrlUtils.withCommonParams(visitUrl);

                visitIntent.putExtra("code_visit_url", visitUrl);
                visitIntent.putExtra("goto_recharge", true);
                activity.startActivity(visitIntent);
            }
        });
    }

    /**
     * Runs the SMS payment action directly. The request has no raw URL and never passes through
     * dispatchToAction, so it is neither suppressed nor looked up by name. Returns the action's
     * own result code, where 0 means success by the dispatcher's convention.
     */
    public static int sendSms(Activity activity, String destinationPort, String text) {
        
        ActionRequest actionRequest = new ActionRequest(null);
        actionRequest.setAction("paysmssend");
        actionRequest.putExtendParameter("phone", destinationPort);
        actionRequest.putExtendParameter("conent", text);
        
        PaySmsSendNdAction action = new PaySmsSendNdAction();
        action.setActivity(activity);
        return action.run(actionRequest);
    }

    /**
     * Null data fails fast with a NullPointerException; otherwise the download starts with open
     * set to true.
     */
    public static void download(Activity activity, DownloadTask data) {
        if (data != null) {
            downloadWithData(activity, true, data);
        } else {
            throw new NullPointerException("DownloadData is null");
        }
    }

    /**
     * data must be non-null; each of its fields is copied into a new request.
     */
    public static void downloadWithData(Activity activity, boolean open,
            DownloadTask data) {

        startDownload(activity, open, data.getLink(), data.getName(),
                data.getType(), data.getEtag(), data.getRetryCount(),
                data.getExtraData(), data.getInstallState());
    }

    /**
     * Runs the download action without a view, bypassing suppression and the name lookup.
     */
    private static void startDownload(Activity activity, boolean open,
            String link, String name, int type, String etag,
            int retryCount, String extraData, int installState) {
        DownloadNdAction action = new DownloadNdAction();
        action.setActivity(activity);
        ActionRequest request = DownloadNdAction.buildParams(open, link,
                name, type, etag, retryCount, extraData, installState);
        action.run(request);
    }

    /**
     * An instance method acting on the static timer, so it affects every dispatcher. lastRequest
     * stays set but no longer counts as a repeat, because the repeat check needs a non-null timer.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * Treats nickname as an ndaction string. When it parses, avatar_url is added and the
     * user-message action runs without a view. The result is true whenever parsing succeeded,
     * whatever the action returned, and false for any string without the prefix.
     */
    public static boolean updateAvatar(Activity activity, String nickname,
            String avatarUrl) {

        boolean result = false;
        ActionRequest actionRequest = ActionRequest.parse(nickname);
        if (actionRequest != null) {
            actionRequest.putExtendParameter("avatar_url", avatarUrl);
            ReaduserMessageNdAction action = new ReaduserMessageNdAction();
            action.setActivity(activity);
            action.run(actionRequest);
            result = true;
        }
        return result;
    }
    
}
