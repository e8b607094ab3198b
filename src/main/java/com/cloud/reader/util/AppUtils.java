/*
 * Static helpers used across the reader. They read the install channel and the session and device
 * values that get appended to request URLs, pull book names and ids out of action URLs, and build
 * book detail links. They also convert dip and sp to pixels, show and hide the soft keyboard and
 * system bars, and keep small flags or serialized objects in SharedPreferences. Many methods reach
 * resources and services through the process-wide ApplicationInit.appContext, so that field must
 * be set before they run. Only dipToPx and spToPx return their input unchanged when it is null.
 * Several methods only delegate to StringUtils, SessionManager or ActionRepeatController.
 */
package com.cloud.reader.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookshop.BookShopActivity;
import com.cloud.reader.bookshop.ShopFormClickListener;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.UrlParams;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.cloud.reader.zone.session.SessionManager;
import com.meituan.android.walle.WalleChannelReader;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdDataConst;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class AppUtils {

    /**
     * Compares the current thread with the main looper's thread object, so unlike isOnMainLooper
     * it does not depend on the calling thread having a looper of its own.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Scans the running processes for the one whose pid equals this process's pid and returns its
     * name, or "" when none matches.
     */
    public static String getProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";

    }

    /**
     * Tries the value cached under CHANNEL_ID in the "app_info" preferences first. If that is
     * empty, it reads the channel from the installed package, passing "official" as the default,
     * and caches any non-empty result with a synchronous commit so later calls skip the package
     * read. Throws IllegalArgumentException when both sources give an empty string.
     */
    public static String getChannelId(Context context) {
        String channelId = null;

        if (TextUtils.isEmpty(channelId)) {
            SharedPreferences SettingsPreferences = context.getSharedPreferences("app_info",
                    Context.MODE_PRIVATE);
            channelId = SettingsPreferences.getString("CHANNEL_ID", "");
        }
        if (TextUtils.isEmpty(channelId)) {
            channelId = WalleChannelReader.getChannel(context,"official");
            if (!TextUtils.isEmpty(channelId)){
                SharedPreferences SettingsPreferences  = context.getSharedPreferences(
                        "app_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = SettingsPreferences.edit();
                editor.putString("CHANNEL_ID", channelId);
                editor.commit();
            }
        }
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException(
                    "ChannelID is not exist!");
        }
        return channelId;
    }

    /**
     * Synchronized on AppUtils.class together with getAutoLoginSession and appendSessionParams, so
     * a save and a read made through these wrappers never interleave.
     */
    public synchronized static void saveAutoLoginSession(String sessionId, Context context) {
        StringUtils.saveAutoLoginSession(sessionId, context);
    }

    /**
     * Index 0 holds widthPixels and index 1 holds heightPixels, both taken from the application
     * context's display metrics.
     */
    public static int[] getScreenSize() {
        int screenWidth;
        int screenHeight;
        DisplayMetrics dm = ApplicationInit.appContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;// 屏幕分辨率宽
        screenHeight = dm.heightPixels;// 屏幕分辨率高
        int[] screen = new int[2];
        screen[0] = screenWidth;
        screen[1] = screenHeight;
        return screen;
    }

    public synchronized static String appendSessionParams(String originalurl) {
        // sessionId, MobileKey, sign
        StringBuffer result = new StringBuffer(originalurl);
        // getSessionId already falls back to ApplicationInit.sessionId, so this branch is skipped
        // only when both are null; an empty string still enters it and appends an empty sessionId
        // value.
        if (AppUtils.getSessionId(ApplicationInit.appContext) != null) {
            String sessionId = AppUtils.getSessionId(ApplicationInit.appContext);
            if (originalurl.endsWith("?")) {
                result.append("sessionId=");
                result.append(sessionId);
            } else {
                result.append("&sessionId=");
                result.append(sessionId);
            }

            String mobileKey = DeviceIdUtils.getDeviceId();
            String sign = DeviceIdUtils.hashWithSalt(mobileKey);
            result.append("&MobileKey=").append(mobileKey);
            result.append("&sign=").append(sign);

        } else {
            // sessionId为空时，至少添加mobileKey和sign
            String mobileKey = DeviceIdUtils.getDeviceId();
            String sign = DeviceIdUtils.hashWithSalt(mobileKey);
            if (originalurl.endsWith("?")) {
                result.append("MobileKey=").append(mobileKey);
            } else {
                result.append("&MobileKey=").append(mobileKey);
            }

            result.append("&sign=").append(sign);
        }
        // Appended after both branches, so ver and mt always come last, after sign.
        result.append("&ver=48")
                .append("&mt=4");
        return result.toString();
    }

    public synchronized static String getAutoLoginSession(Context context) {
        return StringUtils.getAutoLoginSession(context);
    }

    public static void copyAsset(Context context, String assetPath,
                                    String destinationPath) throws IOException {
        StringUtils.copyAsset(context, assetPath, destinationPath);
    }

    public static long getLongValue(String value, long defaultValue) {
        return StringUtils.parseLongOr(value, defaultValue);
    }

    public static String md5(String text) {
        return StringUtils.md5(text);
    }

    /**
     * Lower-cases the file name with the default locale but compares the entries of the
     * string-array resource id as they are, so only lower-case entries can match. For example,
     * "Book.TXT" matches ".txt". A null name returns false.
     */
    public static boolean endsWithAnySuffix(String fileName, int id) {
        boolean hasSuffix = false;
        if (fileName != null) {
            // 判断是否一个串的后缀
            String[] subfixes = ApplicationInit.appContext.getResources().getStringArray(id);
            for (String subfix : subfixes) {
                if (fileName.toLowerCase(Locale.getDefault()).endsWith(subfix)) {
                    hasSuffix = true;
                    break;
                }
            }
        }
        return hasSuffix;
    }

    /**
     * 判断当前值在状态值数组中的位置
     */
    public static int indexInList(String state, ArrayList<String> stateSet) {
        return StringUtils.indexOfString(state, stateSet);
    }

    /**
     * Prefers the session SessionManager holds for this context; when that is null or empty, falls
     * back to the process-wide ApplicationInit.sessionId.
     */
    public static String getSessionId(Context context) {
        String sessionId = SessionManager.getSessionId(context);
        if (sessionId == null || sessionId.equals(""))
            sessionId = ApplicationInit.sessionId;
        return sessionId;
    }

    /**
     * Same fallback as getSessionId, but asks SessionManager through getSessionIdOrLoad without a
     * context.
     */
    public static String getDefaultSessionId() {
        String sessionId = SessionManager.getSessionIdOrLoad();
        if (sessionId == null || sessionId.equals(""))
            sessionId = ApplicationInit.sessionId;
        return sessionId;
    }

    public static int getVersionCode() {
        return StringUtils.randomDigit();
    }

    /**
     * Splits the action's url, or the raw string when ActionRequest.parse returns null, on '&'. It
     * takes the first segment whose lower-cased text starts with bookname=, jname=, cartoonname=
     * or name=, and URL-decodes its value. Segments are checked in order, so
     * "x=1&name=A&bookname=B" gives "A". Null or empty input returns null; with no name key the
     * result comes from getBookId, which is "" when no bookid is present.
     */
    public static String getBookName(String actionUrl) {
        if (actionUrl == null || actionUrl.equals("")) {
            return null;
        }
        BaseNdAction.ActionRequest req = BaseNdAction.ActionRequest.parse(actionUrl);
        String url = req != null ? req.getUrl() : actionUrl;
        String[] segs = url.split("&");
        String bookName = null;
        for (int i = 0, len = segs.length; i < len; i++) {
            String part = segs[i];
            if (part.toLowerCase(Locale.getDefault()).startsWith("bookname=")) {
                // Only the key is lower-cased for the match, so the decoded value keeps its case:
                // "BookName=My%20Book" gives "My Book".
                bookName = URLDecoder.decode(part.substring("bookname=".length()));
                if (bookName == null) {
                    bookName = part.substring("bookname=".length());
                }
                break;
            } else if (part.toLowerCase(Locale.getDefault()).startsWith("jname=")) {
                bookName = URLDecoder.decode(part.substring("jname=".length()));
                if (bookName == null) {
                    bookName = part.substring("jname=".length());
                }
                break;
            } else if (part.toLowerCase(Locale.getDefault()).startsWith("cartoonname=")) {
                bookName = URLDecoder.decode(part.substring("cartoonname=".length()));
                if (bookName == null) {
                    bookName = part.substring("cartoonname=".length());
                }
                break;
            } else if (part.toLowerCase(Locale.getDefault()).startsWith("name=")) {
                bookName = URLDecoder.decode(part.substring("name=".length()));
                if (bookName == null) {
                    bookName = part.substring("name=".length());
                }
                break;
            }
        }

        if (TextUtils.isEmpty(bookName)) {
            bookName = getBookId(actionUrl);
        }
        return bookName;
    }

    /**
     * Returns the raw value of the first segment starting with bookid= in any case, without
     * URL-decoding. The split is on '&' only, so a key placed directly after '?' stays joined to
     * the path: "p?bookid=7" yields "", while "p?a=1&bookid=7" yields "7". Null or empty input
     * also gives "".
     */
    public static String getBookId(String actionUrl) {
        if (actionUrl == null || actionUrl.equals("")) {
            return "";
        }
        BaseNdAction.ActionRequest req = BaseNdAction.ActionRequest.parse(actionUrl);
        String url = req != null ? req.getUrl() : actionUrl;
        String[] segs = url.split("&");
        for (int i = 0, len = segs.length; i < len; i++) {
            String part = segs[i];
            if (part.toLowerCase(Locale.ROOT).startsWith("bookid=")) {
                return part.substring("bookid=".length());
            }
        }
        return "";
    }

    public static String stripIllegalChars(String name) throws PatternSyntaxException {
        return StringUtils.stripIllegalChars(name);
    }

    /**
     * Reads a per-user boolean stored under bookId + "_" + pricedBookFlag, which is false when
     * never set. For example, user "42", book "100" and flag "p" read key "100_p" from the
     * preferences file "42_purchases".
     */
    public static boolean getPurchaseFlag(String bookId, String pricedBookFlag) {
        return ApplicationInit.appContext.getSharedPreferences(getPurchasePrefix(), Context.MODE_PRIVATE).getBoolean(bookId + "_" + pricedBookFlag, false);
    }

    /**
     * Writes with a synchronous commit into the same per-user file and key that getPurchaseFlag
     * reads.
     */
    public static void setPurchaseFlag(String bookId, String pricedBookFlag, boolean flag) {
        SharedPreferences prefs = ApplicationInit.appContext.getSharedPreferences(getPurchasePrefix(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(bookId + "_" + pricedBookFlag, flag).commit();
    }

    /**
     * The file name follows the logged-in user, so flags set as one user are not seen by another.
     * With no loaded user, everything goes to "tourist_purchases".
     */
    private static String getPurchasePrefix() {
        String userId = SessionManager.ensureUserLoaded() ? SessionManager.getCurrentUser().getUserId() : "tourist";
        return userId + "_" + "purchases";
    }

    public static String normalizeText(String text) {
        return StringUtils.trimSpaces(text);
    }

    /**
     * 若第5个字符是空格，去掉前4个字符
     */
    public static String trimLeadingBlank4(String str) {
        // Needs more than five characters: "abcd efg" becomes " efg" and keeps the space, while
        // the five-character "abcd " is returned unchanged.
        String part = str;
        if (part.length() > 5
                && part.substring(0, 5).charAt(4) == ' ') {
            part = part.substring(4);
        }
        return part;
    }

    /**
     * 若第5个字符是空格，去掉前5个字符
     */
    public static String trimLeadingBlank5(String str) {
        // Same test as trimLeadingBlank4, but the cut also drops the space, so "abcd efg" becomes
        // "efg".
        String part = str;
        if (part.length() > 5
                && part.substring(0, 5).charAt(4) == ' ') {
            part = part.substring(5);
        }
        return part;
    }

    /**
     * 将dip单位转换为px单位
     */
    public static int dpToPx(float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. At density
        // 1.5, 3 dip is 4.5 px and becomes 5, and 1 dip is 1.5 px and becomes 2.
        return (int) (dipToPx(dip) + 0.5f);
    }

    /**
     * Scales by the display density of the application context.
     */
    public static float dipToPx(float dip) {
        if (ApplicationInit.appContext != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dip, ApplicationInit.appContext.getResources().getDisplayMetrics());
        } else {
            return dip;
        }
    }

    /**
     * Works like dipToPx, but the sp unit also follows the user's font scale setting.
     */
    public static float spToPx(float sp) {
        if (ApplicationInit.appContext != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    sp, ApplicationInit.appContext.getResources().getDisplayMetrics());
        } else {
            return sp;
        }
    }

    public static void setSoftInputMode(Activity act, int mode) {
        if (act != null) {
            act.getWindow().setSoftInputMode(mode);
        }
    }

    /**
     * Hides the keyboard for whichever view has focus. When no view is focused, getCurrentFocus
     * returns null; the resulting exception, like any other, is swallowed and the keyboard stays
     * as it was.
     */
    public static void hideKeyboard(Activity act) {
        if (act != null) {

            try {
                InputMethodManager inputMethodManager = (InputMethodManager) act
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(act.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } catch (Exception e) {
            }

        }
    }

    /**
     * Uses the view's window token with no flags; unlike the Activity overload, exceptions are not
     * caught here.
     */
    public static void hideKeyboard(View target) {
        if (target != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ApplicationInit.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * The anonymous Handler binds to the calling thread's looper, so this must be called from a
     * thread that has one, such as the main thread. The hide then runs on that thread after delay
     * milliseconds.
     */
    public static void hideKeyboardDelayed(final View target, long delay) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppUtils.hideKeyboard(target);
            }
        };
        handler.sendEmptyMessageDelayed(0, delay);
    }


    /**
     * Requests the keyboard only while the input method manager reports it is accepting text;
     * otherwise nothing happens.
     */
    public static void showKeyboard(View target) {
        if (target != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ApplicationInit.appContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.showSoftInput(target,
                        InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * needed is multiplied by 1024 before PathUtil checks free space. On a shortage a short toast
     * is shown and false is returned; msgId 0 selects the availale_not_enough_shelf string.
     */
    public static boolean hasEnoughSpace(long needed, int msgId) {
        long size = needed * 1024L;
        if (PathUtil.hasEnoughSpace(size)) {
            return true;
        }
        if (msgId == 0) msgId = R.string.availale_not_enough_shelf;
        ToastUtil.showResShort(msgId);
        return false;
    }

    /**
     * Cuts at the last dot anywhere in the string: "a.b.txt" gives "a.b", ".cfg" gives "", and
     * "dir.x/file" gives "dir". A string without a dot is returned whole.
     */
    public static String stripExtension(String s) {
        int dotIdx = s.lastIndexOf('.');
        if (dotIdx >= 0) {
            return s.substring(0, dotIdx);
        } else {
            return s;
        }
    }

    /**
     * For "/sdcard/d/app.apk" it visits "/sdcard", "/sdcard/d" and "/sdcard/d/app.apk", making
     * each readable by all users and each directory also searchable. Empty segments from leading
     * or repeated slashes are skipped, and a relative path is walked from the root. A failure on
     * one prefix is logged without stopping the walk.
     */
    private static void chmodRecursive(final String installApk) {
        if (TextUtils.isEmpty(installApk))
            return;
        String[] dirs = installApk.split("/");
        String curPath = "";
        // make readable and searchable from root to target
        for (String dir : dirs) {
            if (TextUtils.isEmpty(dir))
                continue;
            curPath = curPath.concat("/" + dir);
            try {
                File file = new File(curPath);
                file.setReadable(true, false);
                if (file.isDirectory()) {
                    file.setExecutable(true, false);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public static void installApk(Context context, String installApk) {
        if (context == null) return;
        String targetPath = new File(installApk).getPath();
        chmodRecursive(targetPath);
        try {
            new File(installApk).setReadable(true, false);
        } catch (Exception e) {
            Logger.error(e);
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + installApk),
                "application/vnd.android.package-archive");

        context.startActivity(intent);
    }

    /**
     * Converts a size in any TypedValue unit to pixels; unlike dipToPx it needs appContext to be
     * set.
     */
    public static float toPixels(int unit, float size) {
        return TypedValue.applyDimension(unit, size,
                ApplicationInit.appContext.getResources().getDisplayMetrics());
    }

    /**
     * 返回参数串中的layertype值，没有layertype字段或者获取失败时返回0
     */
    public static int getLayerType(String jsonString) {
        // A null parse result, a missing key or a value that getAsInteger cannot turn into an
        // Integer all give 0.
        ContentValues value = UrlParams.parseQuery(jsonString);
        if (value != null && value.size() > 0
                && value.containsKey("layertype")) {
            Integer layerType = value.getAsInteger("layertype");
            if (layerType != null) return layerType;
        }
        return 0;
    }

    /**
     * 设置硬件加速类型
     */
    public static void setLayerType(View view, int layerType) {
        setLayerType(view, layerType, null);
    }

    /**
     * 设置硬件加速类型
     */
    public static void setLayerType(View view, int layerType, Paint paint) {
        if (view == null) return;
        // Calls View.setLayerType through reflection only on Honeycomb and later. A missing method
        // is logged as an error, and any other failure only at debug level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                method.invoke(view, layerType, paint);
            } catch (NoSuchMethodException e) {
                Logger.error("** Older OS, no HW acceleration anyway! **");
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
    }

    /**
     * 判断gif文件是否是动态图
     */
    public static boolean isAnimatedGif(String mAnimatedGifPath) {
        // Reads up to 16 leading bytes and returns true only when the first four match fixed
        // values and the byte at index 7 is at least 2. A file shorter than four bytes leaves
        // zeros in the buffer and fails the first check. Any exception gives false, and the stream
        // is closed in finally.
        FileInputStream in = null;
        try {
            in = new java.io.FileInputStream(mAnimatedGifPath);
            byte[] frameHeaderBytes = new byte[8 + 8];
            in.read(frameHeaderBytes);
            if (!(((byte) 71 == frameHeaderBytes[0])
                    && ((byte) 73 == frameHeaderBytes[1])
                    && ((byte) 70 == frameHeaderBytes[2])
                    && ((byte) 56 == frameHeaderBytes[3]))) {
                return false;
            }
            if (frameHeaderBytes[7] >= 2) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
        return false;
    }

    /**
     * Hides the navigation bar only where hasSmartBar reports true.
     */
    public static void hideNavigationBarIfNeeded(View view) {
        if (hasSmartBar()){
            hideNavigationBar(view);
        }
    }

    public static boolean hasSmartBar() {
        try {
            // First calls a static hasSmartBar() on Build through reflection. When that lookup or
            // call fails, it falls back to the device name, where only "mx2" yields true.
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
        }
        if (Build.DEVICE.equals("mx2")) {
            return true;
        } else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
            return false;
        }
        return false;
    }

    /**
     * Looks up setSystemUiVisibility and SYSTEM_UI_FLAG_HIDE_NAVIGATION reflectively, so releases
     * lacking either only log at debug level. The call replaces any other system UI flags the view
     * had set.
     */
    public static void hideNavigationBar(View view) {
        try {
            Method method = View.class.getMethod("setSystemUiVisibility", int.class);
            Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            method.invoke(view, field.get(null));
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    /**
     * 检查屏幕是否处于非交互（关闭）状态
     */
    public static boolean isScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // isInteractive is available from KITKAT_WATCH on; older releases use isScreenOn. Both are
        // negated, so true means the screen is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return !powerManager.isInteractive();
        } else {
            return !powerManager.isScreenOn();
        }
    }

    public static boolean isScreenOffNow() {
        return isScreenOff(ApplicationInit.appContext);
    }

    public static void recordAction(int id, int delayInMs) {
        ActionRepeatController.recordAction(id, delayInMs);
    }

    public static boolean isActionReady(int id) {
        return ActionRepeatController.isActionReady(id);
    }

    public static boolean isActionEnable(int id, int delayInMs) {
        return ActionRepeatController.isActionEnable(id, delayInMs);
    }

    /**
     * 打开书城
     */
    public static void openBookShop(Context context, String url,boolean isShowComment) {
        // A null context or an empty url starts nothing.
        if (context == null || TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, BookShopActivity.class);
        intent.putExtra("code_show_comment", isShowComment);
        intent.putExtra("code_visit_url", url);
        context.startActivity(intent);
    }

    /**
     * 使用URL唤醒程序
     */
    public static void launchReaderWithUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        // Targets CloudReader inside this package. REORDER_TO_FRONT brings an existing instance of
        // it to the front of its task instead of stacking a new one, and the url travels as the
        // "intent_url" extra.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context.getPackageName(),
                CloudReader.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("intent_url", url);
        context.startActivity(intent);
    }

    /**
     * Picks "{hedetailurl}" when LoaderFacade.isHeBook accepts the book id, with a null or empty
     * id passed as "", and otherwise picks "{detailurl}". isFGDetail is always false here, so an
     * empty categoryid produces an empty body.
     */
    public static String buildDetailUrl(int type, String categoryid, String bookId) {
        String detailUrl = "";
        String contentType = TextUtils.isEmpty(bookId) ? "" : bookId;
        if (LoaderFacade.isHeBook(contentType)) {
            detailUrl = "{hedetailurl}";
        } else {
            detailUrl = "{detailurl}";
        }
        return buildDetailUrlWithType(detailUrl, type, categoryid, bookId, false);
    }

    /**
     * Formats in two passes. First the param template is placed inside readbyte(...), with a comma
     * when detailUrl is not a network URL. Then id and type are filled. For example, catid "123"
     * with type 8 gives "ndaction:readbyte({detailurl},&id=123&type=2)". Type codes: 8 maps to 2,
     * 6 to 3, 11 to 4, anything else to 1. With an empty categoryid and isFGDetail false the body
     * is "", though CLIENT frames still pass it through resolveUrl.
     */
    public static String buildDetailUrlWithType(String detailUrl, int type, String categoryid, String bookId, boolean isFGDetail) {
        String detailFormat;
        if (!URLUtil.isNetworkUrl(detailUrl))
            detailFormat = "ndaction:readbyte(%1$s,%2$s)";
        else
            detailFormat = "ndaction:readbyte(%1$s%2$s)";
        String detailParam = "&id=%1$s&type=%2$d";
        // detailParam's own %1$s and %2$d pass through this first format untouched because they
        // are inserted as an argument value. The later String.format in each branch fills them
        // with catid and the type code.
        detailFormat = String.format(Locale.getDefault(), detailFormat,
                detailUrl, detailParam);
        StringBuilder sb = new StringBuilder();
        String catid = (TextUtils.isEmpty(categoryid) ? "" : categoryid);
        // The session frame type picks the branch. WEB builds a plain http detail page with the
        // common parameters and id but no type code; every other frame type uses the readbyte
        // action.
        NdDataConst.ClientFrameType frametype = AppSession.getInstance().getFrameType();

        // With an empty categoryid the body is built only when isFGDetail is true, and catid is
        // then "", giving "...&id=&type=N" for non-WEB frames.
        if (!TextUtils.isEmpty(categoryid) || isFGDetail) {
            switch (type) {
                case 8:// 网络小说
                    if (frametype == NdDataConst.ClientFrameType.WEB) {
                        detailUrl = "http://content.reader.example/NewPanda/Book/Detail.aspx?";
                        sb.append(UrlUtils.withCommonParams(detailUrl));
                        sb.append("&id=").append(catid);
                    } else {
                        sb.append(String.format(detailFormat, catid, 2));
                    }
                    break;
                case 6:// 杂志
                    if (frametype == NdDataConst.ClientFrameType.WEB) {
                        detailUrl = "http://content.reader.example/NewPanda/Zine/Detail.aspx?";
                        sb.append(UrlUtils.withCommonParams(detailUrl));
                        sb.append("&id=").append(catid);
                    } else {
                        sb.append(String.format(detailFormat, catid, 3));
                    }
                    break;
                case 11:// 卡通
                    if (frametype == NdDataConst.ClientFrameType.WEB) {
                        detailUrl = "http://content.reader.example/NewPanda/Cartoon/Detail.aspx?";
                        sb.append(UrlUtils.withCommonParams(detailUrl));
                        sb.append("&id=").append(catid);
                    } else {
                        sb.append(String.format(detailFormat, catid, 4));
                    }
                    break;
                default: // 默认为其他
                    if (frametype == NdDataConst.ClientFrameType.WEB) {
                        detailUrl = "http://content.reader.example/NewPanda/Novel/Detail.aspx?";
                        sb.append(UrlUtils.withCommonParams(detailUrl));
                        sb.append("&id=").append(catid);
                    } else {
                        sb.append(String.format(detailFormat, catid, 1));
                    }
                    break;
            }
        }
        String bookDetailUrl = sb.toString();
        // Frame types other than CLIENT return the string exactly as built.
        if (frametype == NdDataConst.ClientFrameType.CLIENT) {
            bookDetailUrl = AppSession.getInstance().resolveUrl(bookDetailUrl);
        }
        return bookDetailUrl;
    }

    /**
     * Hands actionUrl to a new ShopFormClickListener bound to act, passing null for its other two
     * onEvent arguments.
     */
    public static void openInBookShop(Activity act, String actionUrl) {
        ShopFormClickListener listener = new ShopFormClickListener(act);
        listener.onEvent(null, actionUrl, null);
    }

    /**
     * True only for a non-null activity that is not a CloudReader or subclass instance.
     */
    public static boolean isNotReaderActivity(Activity activity) {
        return activity != null && !(activity instanceof CloudReader);
    }

    public static boolean isTextViewerActivity(Activity activity, int nowStatus) {
        // True for a TextViewerActivity instance unless Build.MODEL equals "M032"; a null activity
        // gives false.
        if (!Build.MODEL.equals("M032") && activity != null && activity instanceof TextViewerActivity) {
            return true;
        }
        return false;
    }

    /**
     * Compares loopers, so a background thread with no looper gets false.
     */
    public static boolean isOnMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns the same array when it already holds capacity items, and a null array gets exactly
     * capacity slots. A shorter array is replaced by one twice capacity with the old values
     * copied: length 4 and capacity 6 give a new array of 12 holding the 4 old values followed by
     * zeros. A capacity of 2^30 or more shifts to a negative size, and new float[] throws
     * NegativeArraySizeException.
     */
    public static float[] ensureCapacity(float[] array, int capacity) {
        float[] retArray = array;
        if (array == null) {
            retArray = new float[capacity];
        } else if (array.length < capacity) {
            float[] newArray = new float[(capacity << 1)];
            int length = array.length;
            for (int i = 0; i < length; ++i) {
                newArray[i] = array[i];
            }
            retArray = newArray;
        }
        return retArray;
    }


    /**
     * 获得 statusBar的高度
     */
    public static int getStatusBarHeight(Activity activity) {
        // Uses the top edge of the window's visible display frame, which matches the status bar
        // height when the window is laid out below a visible status bar.
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    /**
     * 保存object对象到preferences
     */
    public static void saveObject(Object object, String preferencesName) {
        // Java-serializes the object, Base64-encodes the bytes and stores them under the single
        // key "object", so each preferences file holds one object and a later save replaces it. A
        // non-Serializable object throws NotSerializableException, an IOException, which is logged
        // and nothing is written.
        SharedPreferences pref = ApplicationInit.appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            String objectBase64 = new String(org.apache.commons.codec.binary.Base64.encodeBase64((baos.toByteArray())));
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("object", objectBase64);
            editor.commit();

        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * 读取对象
     */
    public static Object loadObject(String preferencesName) {
        // Reverses saveObject. An absent key returns null, as does any decoding or deserialization
        // failure, including stored bytes that no longer match their class; callers cast the
        // result.
        SharedPreferences pref = ApplicationInit.appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        String objectBase64 = pref.getString("object", "");
        if (!TextUtils.isEmpty(objectBase64)) {
            try {
                byte[] base64Bytes = org.apache.commons.codec.binary.Base64.decodeBase64(objectBase64.getBytes());
                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                ObjectInputStream bis = new ObjectInputStream(bais);
                return bis.readObject();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }
}
