/*
 * Builds and fills the chapter-menu dialogs and talks to the sale and auto-pay endpoints behind
 * them. createBatchBuyDialog inflates the batch-buy layout, tags the three buy-type buttons and
 * optionally fills a two-column sale grid, either from NdSaleDataCache or from an async request.
 * For subscribed users it also queries the book's auto-pay state and shows a toggle that posts
 * changes back to the server. Server URLs come from AppSession config keys resolved through
 * ActionParser and UrlRequestFactory, and the two string builders at the end append id, restype
 * and statetype parameters. A response is accepted only when resultState is 10000; accepted data
 * goes into the shared cache so later dialogs skip the network. createPayConfirmDialog is a
 * separate confirm dialog with a check option that sends the cancel button, Back and cancellation
 * to one cancel callback.
 */
package com.cloud.reader.zone.chapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.app.UrlRequestFactory;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdSaleData;
import com.obnoren.protocol.binary.NdSaleData.SaleInfo;
import com.obnoren.protocol.binary.NdSaleDataCache;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.ActionRequest;

import java.util.ArrayList;
import java.util.Date;

public class ChapterSaleMenu
{
    /**
     * Fills the sale grid inside container. Cached sale data is applied synchronously; otherwise
     * the request runs asynchronously and the grid appears later, after which the dialog is
     * re-laid out if it is still showing. A missing URL, an error or an empty list leaves the grid
     * hidden.
     */
    public static void showSaleMenu (final Activity activity,
            final View container,
            final String bookId,
            final int bookType,
            final View.OnClickListener itemClickListener,
            final CommonDialog menuDialog)
    {
        final NdSaleDataCache cache = NdSaleDataCache.getNdSaleDataCache ();

        // If data is in cache, we use it directly
        if (cache.hasData ())
        {
            NdSaleData data = cache.getNdSaleData ();
            applySaleData (activity, menuDialog, container, itemClickListener, data);
        }
        else  // Or we need to load data from network
        {
            // The config value is resolved to an action URL, and the sales URL is the parsed
            // action's value.
            String actionWML = AppSession.getInstance().getConfig("pandamulitywmlurl");
            String orderUrl = AppSession.getInstance().resolveUrl(actionWML);
            if (TextUtils.isEmpty(orderUrl))
            {
                // With no URL configured the sale section simply stays hidden.
                return;
            }

            ActionRequest actionRequest = ActionParser.DEFAULT.parse(orderUrl);
            String salesUrl = actionRequest.getValue ();

            final ProtocolParser protocolParser = new ProtocolParser(NdSaleData.class);

            final ResponseCallback<NdSaleData> packetListener = new ResponseCallback<NdSaleData>() {

                @Override
                public void onError (String url, Object arg, Exception error)
                {
                    // Errors only produce a toast and nothing is cached, so the next menu tries
                    // the network again.
                    ToastUtil.showResShort(R.string.network_error);
                }

                @Override
                public void onSuccess (String url, Object arg,
                        Date lastModified, NdSaleData data, boolean isnetwork)
                {
                    // Only a successful response with at least one item is cached and shown; any
                    // other response changes nothing and shows no message.
                    if (data != null && data.resultState == 10000 &&
                            data.dataList != null && !data.dataList.isEmpty ())
                    {
                        NdSaleDataCache.getNdSaleDataCache ().setNdSaleData (data);
                        applySaleData (activity, menuDialog, container, itemClickListener, data);
                    }
                }
            };

            // The request is sent with the current account.
            HttpProtocol.getInstance().requestAsync(UrlRequestFactory.getInstance().transform(salesUrl, false),
                    AppAccount.getCurrent(), protocolParser, packetListener);
        }
    }

    private static void applySaleData (Activity activity,
            CommonDialog dialog,
            View container,
            View.OnClickListener clickListener,
            NdSaleData saleData)
    {
        // A null saleData becomes a null list, which populateSaleItems treats as nothing to show.
        populateSaleItems (activity, container, clickListener, saleData != null ? saleData.dataList : null);

        if (dialog != null && dialog.isShowing ())
        {
            // Re-layout happens only when the dialog is visible, because on the cached path this
            // runs before the dialog is shown.
            dialog.updateLayout();
        }
    }

    private static void populateSaleItems (Activity activity,
            View container,
            View.OnClickListener clickListener,
            ArrayList<SaleInfo> infos)
    {
        // Any missing argument or an empty list returns before the sale header and divider are
        // made visible.
        if (activity == null || container == null || infos == null || infos.isEmpty ()
                || clickListener == null)
        {
            return;
        }
        container.findViewById(R.id.sale).setVisibility(View.VISIBLE);
        container.findViewById(R.id.divider_first).setVisibility(View.VISIBLE);
        // Rows are appended to sale_container without clearing it first.
        LinearLayout saleContainer = (LinearLayout) container.findViewById(R.id.sale_container);

        int itemCount = infos.size ();
        // Rounds up to two items per row: 5 items give 5/2+1 = 3 rows, and 4 items give 2.
        int rowNumber = (itemCount % 2 == 0) ? itemCount / 2 : (itemCount / 2 + 1);

        // Width 0 with weight 1 makes both columns share the row width equally, with a fixed 12dp
        // spacer between them.
        LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams (0, LayoutParams.WRAP_CONTENT);
        columnLayoutParams.weight = 1;
        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        spaceLayoutParams.width = AppUtils.dpToPx(12);

        for (int i = 0; i < rowNumber; ++i)
        {
            LinearLayout row = new LinearLayout (activity);
            row.setOrientation (LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowlayout = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            rowlayout.gravity = Gravity.TOP;
            // The first row sits flush at the top; later rows get a 12dp gap.
            rowlayout.topMargin = (i == 0) ? 0 : AppUtils.dpToPx(12);
            saleContainer.addView (row, rowlayout);

            for (int j = 0; j < 2; ++j)
            {
                // Row-major index: row 1, column 0 is item 2.
                int index = i * 2 + j;
                View itemView = null;
                if (index < itemCount)
                {
                    SaleInfo info = infos.get (index);
                    if (info != null)
                    {
                        itemView = createSaleItemView (activity, info);
                        itemView.setTag (info);
                        itemView.setOnClickListener (clickListener);
                    }
                }

                // A null entry, or the empty slot after an odd last item, gets an invisible
                // placeholder, which keeps the remaining item at half width instead of stretching
                // it across the row.
                if (itemView == null)
                {
                    itemView = createSaleItemView(activity, new SaleInfo("", "0", "0", ""));
                    //invisible
                    itemView.setVisibility(View.INVISIBLE);
                }

                row.addView (itemView, columnLayoutParams);

                // A spacer is added only after the first column.
                if (j != 1)
                {
                    LinearLayout space = new LinearLayout (activity);
                    row.addView (space, spaceLayoutParams);
                }
            }
        }
    }

    /**
     * Inflates one grid cell. The name is set only when non-empty, and a badge is drawn whenever
     * the discount string is anything but "0".
     */
    private static View createSaleItemView (Activity activity, SaleInfo saleInfo)
    {
        View view = View.inflate (activity, R.layout.dialog_chapter_menu_item, null);

        if (!TextUtils.isEmpty (saleInfo.name))
        {
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText (saleInfo.name);
        }

        if (!saleInfo.discount.equals (String.valueOf (0)))
        {
            ImageView image = (ImageView) view.findViewById(R.id.discount);
            image.setImageBitmap (createDiscountBadge (activity, saleInfo.discount));
            image.setVisibility (View.VISIBLE);
        }

        return view;
    }

    private static Bitmap createDiscountBadge (Activity activity, String discount)
    {
        // Returns null when the badge resource is not a BitmapDrawable, which leaves the image
        // empty.
        Drawable drawable = activity.getResources().getDrawable(R.drawable.chapter_sale_discount);
        if (drawable != null && drawable instanceof BitmapDrawable)
        {
            // Drawing happens on a mutable ARGB_8888 copy, so the resource's own bitmap is left
            // unchanged.
            Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap().copy (Bitmap.Config.ARGB_8888, true);

            int w = mBitmap.getWidth ();
            int h = mBitmap.getHeight ();

            Canvas c = new Canvas (mBitmap);
            c.save ();
            // After a 45 degree turn, the x axis runs along the bitmap's diagonal from the
            // top-left corner.
            c.rotate (45);
            float size = 13; // Font SP unit
            // Converts 13sp to pixels so the text scales with the user's font setting.
            size = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_SP, size);

            Paint paint = new Paint ();
            paint.setFlags (Paint.ANTI_ALIAS_FLAG); // Make text smooth
            paint.setSubpixelText (true);
            paint.setAntiAlias (true);
            // Centre alignment makes cx the middle of the text rather than its left edge.
            paint.setTextAlign (Paint.Align.CENTER);
            paint.setTextSize (size);
            paint.setColor (Color.WHITE);

            // Calculate center position
            float cx = (float) ((Math.sqrt (1.0f * w * w + 1.0f * h * h) / 2.0f));
            // cx is half the diagonal, the middle of that rotated axis: a 60x60 badge gives
            // sqrt(7200)/2 ≈ 42.4px. cy lifts the baseline 6dp off the diagonal.
            float cy = -AppUtils.dipToPx(6);

            c.drawText (discount, cx, cy, paint);

            c.rotate (-45);
            c.save (Canvas.ALL_SAVE_FLAG);
            c.restore ();

            return mBitmap;
        }

        return null;
    }

    /**
     * Receives an auto-pay state; the toggle treats 1 as on, and the checkbox appears only for 0
     * or 1.
     */
    public interface AutoPayStateListener
    {
        public void onAutoPayState (int state);
    }

    private static void checkAutoPay (final Activity activity, final View container,
            final String bookId, final int bookType)
    {
        // Errors are toasted here because showError is true.
        queryAutoPayState (bookId, bookType, true, new AutoPayStateListener() {

            @Override
            public void onAutoPayState (int state)
            {
                bindAutoPayCheck (activity, container, bookId, bookType, state);
            }
        });
    }

    /**
     * Answers synchronously from NdSaleDataCache when the book's state is cached. Otherwise it
     * fetches the state and calls listener only after a successful response, which also caches the
     * status. It returns silently, with no callback, when no URL is configured.
     */
    public static void queryAutoPayState (final String bookId,
            final int bookType,
            final boolean showError,
            final AutoPayStateListener listener)
    {
        final NdSaleDataCache cache = NdSaleDataCache.getNdSaleDataCache ();

        if (cache.hasBookAutoPayInfo (bookId, bookType))
        {
            if (listener != null)
            {
                listener.onAutoPayState (cache.getBookAutoPayState (bookId, bookType));
            }
        }
        else
        {
            String actionWML = AppSession.getInstance().getConfig("pandamulitywmlautourl");
            String queryactionWML = AppSession.getInstance().resolveUrl(actionWML);
            if (TextUtils.isEmpty(queryactionWML))
            {
                return;
            }

            ActionRequest actionRequest = ActionParser.DEFAULT.parse(queryactionWML);
            // With bookId "42" and bookType 1, this appends "&id=42&restype=1" to the action
            // value.
            String autoStateUrl = actionRequest.getValue () + buildIdRestypeUrl ("", bookId, bookType);


            final ProtocolParser protocolParser = new ProtocolParser(NdSaleData.class);
            final ResponseCallback<NdSaleData> packetListener = new ResponseCallback<NdSaleData>() {

                @Override
                public void onError (String url, Object arg, Exception error)
                {
                    // With showError false, a failed query ends with no toast and no callback.
                    if (showError)
                    {
                        ToastUtil.showResShort(R.string.network_error);
                    }
                }

                @Override
                public void onSuccess (String url, Object arg,
                        Date lastModified, NdSaleData data, boolean isnetwork)
                {
                    if (data != null && data.resultState == 10000)
                    {
                        // The listener receives the value read back from the cache, not
                        // data.status directly.
                        cache.setBookAutoPayState (bookId, bookType, data.status);

                        if (listener != null)
                        {
                            listener.onAutoPayState (cache.getBookAutoPayState (bookId, bookType));
                        }
                    }
                }
            };

            HttpProtocol.getInstance().requestAsync(UrlRequestFactory.getInstance().transform(autoStateUrl, false),
                    AppAccount.getCurrent(), protocolParser, packetListener);
        }
    }

    private static void bindAutoPayCheck (final Activity activity,
            final View container,
            final String bookId,
            final int bookType,
            int autoPayState)
    {

        if (activity == null || container == null)
        {
            return;
        }

        // Only states 0 and 1 show the auto-buy row; any other value leaves the row as inflated.
        switch (autoPayState)
        {
            case 0:
            case 1:

                container.findViewById(R.id.autobuy).setVisibility(View.VISIBLE);
                container.findViewById(R.id.divider_last).setVisibility(View.VISIBLE);

                ImageView checkView = (ImageView) container.findViewById(R.id.check);
                // Selected means auto-pay is on.
                checkView.setSelected (autoPayState == 1);
                checkView.setOnClickListener (new View.OnClickListener() {

                    @Override
                    public void onClick (View v)
                    {
                        // The check flips at once, and toggleAutoPay then sends the new value; on
                        // success the server's answer overwrites it.
                        v.setSelected (!v.isSelected ());
                        toggleAutoPay (activity, v, bookId, bookType);
                    }
                });
                break;

            default:
                return;
        }
    }

    /**
     * View tag marking a buy-type button: 0 free, 1 charge, 2 residual, as assigned in
     * bindBuyTypeButtons.
     */
    public static class SaleTypeTag
    {
        public SaleTypeTag (int type)
        {
            this.type = type;
        }

        public int type;
    }

    /**
     * All three buttons share one listener, which tells them apart by the tag's type.
     */
    private static void bindBuyTypeButtons (View container, View.OnClickListener clickListener)
    {
        View free = container.findViewById(R.id.free);
        SaleTypeTag freeTag = new SaleTypeTag (0);
        free.setTag (freeTag);
        free.setOnClickListener (clickListener);

        View charge = container.findViewById(R.id.charge);
        SaleTypeTag chargeTag = new SaleTypeTag (1);
        charge.setTag (chargeTag);
        charge.setOnClickListener (clickListener);

        View residual = container.findViewById(R.id.residual);
        SaleTypeTag residualTag = new SaleTypeTag (2);
        residual.setTag (residualTag);
        residual.setOnClickListener (clickListener);
    }

    /**
     * Builds the batch-buy dialog and shows it unless the activity is finishing; the caller gets
     * it back either way. showSale controls the sale grid, while isSubscribe together with a
     * loaded user controls the auto-pay row.
     */
    public static CommonDialog createBatchBuyDialog (final Activity activity,
            int defType,
            View.OnClickListener saleClickListener,
            View.OnClickListener buyTypeClickListener,
            String bookId,
            int bookType,
            boolean isSubscribe,
            boolean showSale)
    {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder (
                activity);

        builder.setTitle (R.string.batch_buy);

        View content = View.inflate (activity, R.layout.dialog_chapter_menu, null);
        View container = content.findViewById(R.id.container);
        // Returning true makes the container consume touches that reach it, so taps on its empty
        // areas go no further.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        container.setOnTouchListener(touchListener);

        builder.setView (content);

        // The close button finishes the host when it is the chapter activity.
        DialogInterface.OnClickListener right  = new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                if (activity != null && activity instanceof TROChapterActivity)
                {
                    activity.finish();
                }
            }
        };

        // Any key event, Back included, finishes the chapter activity; returning false still lets
        // the dialog handle the key normally.
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (activity != null && activity instanceof TROChapterActivity)
                {
                    activity.finish();
                }
                return false;
            }
        };
        builder.setNegativeButton(R.string.close, right);
        builder.setOnKeyListener(keyListener);

        CommonDialog dialog = builder.create ();

        TextView sale_title = (TextView) container.findViewById(R.id.sale_title);
        // The format argument is defType + 2, so a defType of 0 shows 2.
        sale_title.setText(activity.getString(R.string.chapter_menu_sale_title, defType+1+1));

        if (showSale)
        {
            // Runs before show, so cached sale data fills the grid before the dialog first
            // appears.
            showSaleMenu (activity, container, bookId, bookType, saleClickListener, dialog);
        }

        bindBuyTypeButtons (container, buyTypeClickListener);

        // ensureUserLoaded is evaluated only for subscribed users.
        if (isSubscribe && SessionManager.ensureUserLoaded ())
        {
            checkAutoPay (activity, container, bookId, bookType);
        }

        if (activity != null && !activity.isFinishing())
        {
            dialog.show ();
        }

        return dialog;
    }

    /**
     * Sends the view's current selection as the requested state; on success the listener resets
     * the view from the server's new status.
     */
    private static void toggleAutoPay (Activity activity, final View view, String bookId,
            int bookType)
    {
        if (view != null)
        {
            setAutoPayAction(activity, bookId, bookType, view.isSelected (), new AutoPayStateListener() {

                @Override
                public void onAutoPayState (int state)
                {
                    if (view != null)
                    {
                        view.setSelected (state == 1);
                    }
                }
            });
        }
    }

    /**
     * Posts an auto-pay on/off request. On success the server's new status goes to listener and
     * into NdSaleDataCache. On error only the host's waiting indicator is hidden, so the view and
     * cache keep their current values.
     */
    public static void setAutoPayAction (final Activity activity, final String bookId, final int bookType,
            boolean selected, final AutoPayStateListener listener)
    {
        String actionWML = AppSession.getInstance().getConfig("pandamulitywmlautoactionurl");
        String actionUrl = AppSession.getInstance().resolveUrl(actionWML);
        if (TextUtils.isEmpty(actionUrl))
        {
            return;
        }

        ActionRequest actionRequest = ActionParser.DEFAULT.parse(actionUrl);
        // For bookId "42", bookType 1 and selected true, the suffix is
        // "&id=42&restype=1&statetype=1".
        actionUrl = actionRequest.getValue () + buildStatetypeUrl (
                buildIdRestypeUrl ("", bookId, bookType), selected ? 1 : 0);


        final ProtocolParser protocolParser = new ProtocolParser(NdActionData.class);
        final ResponseCallback<NdActionData> packetListener = new ResponseCallback<NdActionData>() {

            @Override
            public void onError (String url, Object arg, Exception error)
            {
                hideWaiting(activity);
            }

            @Override
            public void onSuccess (String url, Object arg,
                    Date lastModified, NdActionData data, boolean isnetwork)
            {
                String message = null;
                // Success shows data.message and failure shows data.errMsg; either is toasted only
                // when non-empty.
                if (data.resultState == 10000)
                {
                    message = data.message;
                    handleActionResult (data);
                }
                else
                {
                    message = data.errMsg;
                }

                if (!TextUtils.isEmpty (message))
                {
                    ToastUtil.showTextWithGravity (message, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }

            private void handleActionResult (NdActionData data)
            {
                if (listener != null)
                {
                    // isActionNewStatus maps to 1 (on) or 0 (off) for both the listener and the
                    // cache.
                    listener.onAutoPayState (data.isActionNewStatus ? 1 : 0);
                }

                NdSaleDataCache.getNdSaleDataCache ().setBookAutoPayState (bookId, bookType,
                        data.isActionNewStatus ? 1 : 0);
            }
        };
        HttpProtocol.getInstance().requestAsync(UrlRequestFactory.getInstance().transform(actionUrl, false),
                AppAccount.getCurrent(), protocolParser, packetListener);
    }

    private static void hideWaiting(Activity activity)
    {
        // Only BaseActivity hosts have a waiting indicator to hide.
        if (activity != null && activity instanceof BaseActivity)
        {
            BaseActivity act = (BaseActivity) activity;
            act.hideWaiting();
        }
    }

    public interface CheckChangeListener
    {
        public void onCheckChanged (View view, boolean isChecked);
    }

    public interface ConfirmListener
    {
        public void onConfirm (View view);
    }

    /**
     * Called from the cancel button, from Back on release and from dialog cancellation, with a
     * null view each time.
     */
    public interface CancelListener
    {
        public void onCancel2 (View view);
    }

    /**
     * Builds and shows a confirm dialog with title as its message and a toggle option that starts
     * at defaultCheck. The confirm and cancel callbacks receive a null view.
     */
    public static CommonDialog createPayConfirmDialog (final Activity activity,
            String title,
            boolean defaultCheck,
            final CheckChangeListener checkListener,
            final ConfirmListener confirmListener,
            final CancelListener cancelListener,
            final String key)
    {
        View container = View.inflate (activity, R.layout.dialog_chapter_menu_pay, null);

        TextView message = (TextView) container.findViewById(R.id.message);
        message.setText (title);

        TextView checkView = (TextView) container.findViewById(R.id.check);
        checkView.setSelected (defaultCheck);
        checkView.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v)
            {
                // Flips the selection and reports the new value.
                v.setSelected (v.isSelected() ? false : true);
                if (checkListener != null)
                {
                    checkListener.onCheckChanged (v, v.isSelected ());
                }
            }
        });

        // The option is hidden when LoaderFacade.isHidden(key) is true.
        checkView.setVisibility (LoaderFacade.isHidden (key) ? View.GONE : View.VISIBLE);

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder (
                activity);

        builder.setTitle (R.string.hite_humoral);

        builder.setView (container);

        builder.setPositiveButton (R.string.opt_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                if (confirmListener != null)
                {
                    confirmListener.onConfirm (null);
                }
            }
        });

        builder.setNegativeButton (R.string.opt_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                if (cancelListener != null)
                {
                    cancelListener.onCancel2 (null);
                }
            }
        });

        CommonDialog dialog = builder.create ();

        // Outside taps cannot dismiss it, so only the buttons and Back end it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on release only and consumed there, so the dialog itself is not
                // cancelled and only cancelListener runs; the down event returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
					if (cancelListener != null) {
						cancelListener.onCancel2(null);
					}
                    return true;
                }
                return false;
            }
        });

        // Covers cancellation by other means, such as a cancel() call.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onCancel2(null);
				}
			}
		});

        if (activity != null && !activity.isFinishing())
        {
            // TextViewerActivity is told a dialog is up just before it is shown.
            if(activity != null && activity instanceof TextViewerActivity){
                ((TextViewerActivity) activity).setDialogShow(true);
            }

            dialog.show ();
        }

        return dialog;
    }

    /**
     * Appends "&id=" and "&restype=" to base; with base "" they form a query suffix such as
     * "&id=42&restype=1".
     */
    public static String buildIdRestypeUrl (String base, String id, int bookTypeValue)
    {
        StringBuilder sb = new StringBuilder (base);

        sb.append ("&id=" + id);
        sb.append ("&restype=" + bookTypeValue);

        return sb.toString ();
    }

    /**
     * Appends "&statetype=" with the value, which setAutoPayAction passes as 1 for on and 0 for
     * off.
     */
    public static String buildStatetypeUrl (String base, int statetypeValue)
    {
        StringBuilder sb = new StringBuilder (base);

        sb.append ("&statetype=" + statetypeValue);

        return sb.toString ();
    }
}
