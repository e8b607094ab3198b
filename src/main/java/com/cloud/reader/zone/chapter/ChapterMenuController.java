/*
 * Drives the chapter-list batch menu. showMenu builds the batch-buy dialog through ChapterSaleMenu
 * and wires in two click listeners, or builds a two-item list dialog while a download task is
 * alive. Clicks become callbacks on the registered listeners: buy-type buttons report types 0 to
 * 2, and sale items report type 3 with the item's href. Each callback fires only after the menu is
 * dismissed and network connectivity is confirmed. menuDialog holds the one dialog this controller
 * currently owns, and both show paths dismiss the previous one first. Listeners are set after
 * construction and may be null, in which case a selection is dropped silently.
 */
package com.cloud.reader.zone.chapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.cloud.reader.StatLogger;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.zone.chapter.ChapterSaleMenu.SaleTypeTag;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdSaleData.SaleInfo;

public class ChapterMenuController
{
    /**
     * The dialog most recently created by showMenu; it is replaced on each call and closed by
     * dismissMenu, hide and the click handlers.
     */
    private CommonDialog menuDialog;
    private MenuListener menuListener;
    private DownloadListener downloadListener;
    private MenuActionListener actionListener;
    private Activity activity;
    private String bookId;
    private String sourceName;
    private int bookType;
    /**
     * Source of the free flag read by isReadable; it may be null, which counts as readable.
     */
    protected ChapterCache zoneHost;

    public ChapterMenuController(Activity activity, String bid, String sourceName, int bookType, String url, ChapterCache zoneHost) {
        this.activity = activity;
        this.bookId = bid;
        this.sourceName = sourceName;
        this.bookType = bookType;
        this.zoneHost = zoneHost;
    }

    public void hide() {
        dismissMenu();
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setActionListener(MenuActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Handles the free, charge and residual buttons. The SaleTypeTag type 0, 1 or 2 is forwarded
     * unchanged to MenuListener.onSelected with a null id, and views without such a tag are
     * ignored.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v)
        {
            Object tt = v.getTag ();
            if (tt != null && tt instanceof SaleTypeTag)
            {
                SaleTypeTag tag = (SaleTypeTag) tt;

                switch (tag.type)
                {
                    case 0:
                        StatLogger.logEvent(activity,30003,"目录_菜单_下载所有免费章节");
                        // The menu closes before the connectivity check, so with no network the
                        // toast appears after the menu is already gone.
                        dismissMenu();

                        if (DownloadUtils.isNetworkConnected())
                        {
                            if (menuListener != null)
                            {
                                menuListener.onSelected (0, null);
                            }
                        }
                        else
                        {
                            ToastUtil.showResShort(R.string.common_message_netConnectFail);
                        }

                        break;

                    case 1:
                        StatLogger.logEvent(activity,30004,"目录_菜单_下载20章");
                        dismissMenu();

                        if (DownloadUtils.isNetworkConnected())
                        {
                            if (menuListener != null)
                            {
                                menuListener.onSelected (1, null);
                            }
                        }
                        else
                        {
                            ToastUtil.showResShort(R.string.common_message_netConnectFail);
                        }

                        break;

                    case 2:
                        StatLogger.logEvent(activity,30005,"目录_菜单_下载剩余全部");
                        dismissMenu();

                        if (DownloadUtils.isNetworkConnected())
                        {
                            if (menuListener != null)
                            {
                                menuListener.onSelected (2, null);
                            }
                        }
                        else
                        {
                            ToastUtil.showResShort(R.string.common_message_netConnectFail);
                        }

                        break;
                }
            }
        }
    };

    /**
     * Routes taps on sale grid cells to onItemClick, which reads the SaleInfo stored as the view's
     * tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v)
        {
            onItemClick (v);
        }
    };

    private CommonDialog createMenuDialog (int defaultMode, boolean isSubscribe)
    {
        // showSale is isReadable(), so the sale grid is requested only when the book is free or no
        // cache host was given.
        return ChapterSaleMenu.createBatchBuyDialog (activity, defaultMode,
                itemClickListener, downloadClickListener,
                bookId, bookType, isSubscribe, isReadable());
    }

    public void showMenu (int defaultMode) {
        // With no download task running, the batch-buy dialog is built; ChapterSaleMenu shows it
        // itself unless the activity is finishing.
        if (!DownloadHelper.isTaskAlive ()) {
            dismissMenu();

            menuDialog = createMenuDialog(defaultMode, AppSession.getInstance().isSubscribed());
        } else {
            dismissMenu();
            // While a download runs, a list dialog from guest_delete_download offers two actions
            // instead, and picking either one then closes the chapter activity.
            menuDialog = new CommonDialog.AlertDialogBuilder(activity).setTitle(R.string.button_menu)
                    .setItems(R.array.guest_delete_download,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case 0:
                                            dismissMenu();
                                            if (downloadListener != null) {
                                                // Item 0 goes to DownloadListener with type 0 and no
                                                // id.
                                                downloadListener.onDownload(0, null);
                                            }
                                            break;
                                        case 1:
                                            dismissMenu();

                                            if (actionListener != null) {
                                                actionListener.onAction();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Runs after the switch for every index, including ones
                                    // outside 0 and 1.
                                    closeActivity();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    closeActivity();
                                }
                            }).create();

            // Unlike the batch-buy path, this dialog is shown here explicitly.
            menuDialog.show();
        }
    }

    /**
     * 关闭目录Activity
     */
    private void closeActivity() {
        // Only a TROChapterActivity host is finished; other hosts stay open.
        if(activity != null && activity instanceof TROChapterActivity)
            activity.finish();
    }

    public interface DownloadListener
    {
        public void onDownload(int type, String id);
    }

    /**
     * Receives menu selections: type 0, 1 or 2 with a null id from the buy-type buttons, and type
     * 3 with a sale href from the grid. onDismissed is not called from this class.
     */
    public interface MenuListener
    {
        public void onDismissed ();

        public void onSelected (int type, String id);
    }

    public interface MenuActionListener
    {
        public void onAction ();
    }

    public void onItemClick (View view)
    {
        Object object = view.getTag ();

        if (object != null && object instanceof SaleInfo)
        {
            SaleInfo info = (SaleInfo) object;
            handleSaleItem (info);
        }
    }

    private void handleSaleItem (SaleInfo info)
    {
        // Items with an empty href are ignored without closing the menu.
        if (info != null && !TextUtils.isEmpty (info.href))
        {
            String actionKey = info.href;
            dismissMenu();
            if (DownloadUtils.isNetworkConnected())
            {
                if (menuListener != null)
                {
                    // Type 3 marks a sale-package choice, with the href passed as the id.
                    menuListener.onSelected (3, actionKey);
                }
            }
            else
            {
                ToastUtil.showResShort(R.string.common_message_netConnectFail);
            }
        }
    }

    private void dismissMenu ()
    {
        // Does nothing when no dialog exists or it is already hidden.
        if (menuDialog != null && menuDialog.isShowing ())
        {
            menuDialog.dismiss ();
        }
    }

    public boolean isReadable() {
        // For example, a null zoneHost yields true, so the sale grid is requested.
        return zoneHost != null? zoneHost.isFree() : true;
    }

}
