/*
 * Builds alert dialogs from stored parts. Each builder setter only records a value and returns the
 * builder, so the setters can be called in any order, and create() applies them all at once to a
 * new CommonDialog. When items are set, a ListView built from them is used as the content and any
 * view given to setView is ignored. Plain items and single-choice items share the same fields, so
 * whichever setter is called last decides the mode. updateLayout is for a dialog that is already
 * showing and whose content has changed.
 */
package com.obnoren.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog: a title, a message or a content view, an item list and up to two
 * buttons, built with {@link AlertDialogBuilder}.
 */
public class CommonDialog extends AlertDialog
{
    /**
     * Protected, so outside the package and its subclasses dialogs are made through
     * AlertDialogBuilder.
     */
    protected CommonDialog(Context context)
    {
        super(context);
    }

    /**
     * Lays the dialog out again after its content has changed while it is showing, so the
     * window takes the height of the new content.
     */
    public void updateLayout()
    {
        Window window = getWindow();
        if (window != null)
        {
            // The current width is kept and only the height is set to wrap the content;
            // requestLayout then makes the decor view measure the new content again.
            WindowManager.LayoutParams attrs = window.getAttributes();
            window.setLayout(attrs.width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.getDecorView().requestLayout();
        }
    }

    /**
     * Collects the parts of a {@link CommonDialog}; {@link #create()} builds it.
     */
    public static class AlertDialogBuilder
    {
        private final Context mContext;

        private CharSequence mTitle;
        private CharSequence mMessage;

        private View mView;

        private CharSequence[] mItems;
        private boolean mSingleChoice;
        /**
         * -1 means no item is checked. The value is only read in single-choice mode.
         */
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mItemsListener;

        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnKeyListener mOnKeyListener;

        public AlertDialogBuilder(Context context)
        {
            mContext = context;
        }

        public AlertDialogBuilder setTitle(int titleId)
        {
            // The resource overloads turn the id into text through the builder's context at the
            // moment they are called, not later in create().
            return setTitle(mContext.getText(titleId));
        }

        public AlertDialogBuilder setTitle(CharSequence title)
        {
            mTitle = title;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId)
        {
            return setMessage(mContext.getText(messageId));
        }

        public AlertDialogBuilder setMessage(CharSequence message)
        {
            mMessage = message;
            return this;
        }

        public AlertDialogBuilder setView(View view)
        {
            mView = view;
            return this;
        }

        /**
         * Items shown as a list; a tap reports the item's index to the listener and closes the
         * dialog.
         */
        public AlertDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener)
        {
            return setItems(mContext.getResources().getTextArray(itemsId), listener);
        }

        public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener)
        {
            mItems = items;
            // Resets the single-choice flag, so a later setItems overrides an earlier
            // setSingleChoiceItems. A checked index left by that earlier call is then ignored.
            mSingleChoice = false;
            mItemsListener = listener;
            return this;
        }

        /**
         * Items shown with radio buttons, checkedItem checked (-1 for none); a tap checks the
         * item and reports its index, the dialog stays open.
         */
        public AlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem,
                                                       DialogInterface.OnClickListener listener)
        {
            return setSingleChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItem, listener);
        }

        public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                       DialogInterface.OnClickListener listener)
        {
            mItems = items;
            mSingleChoice = true;
            mCheckedItem = checkedItem;
            mItemsListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            mOnCancelListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener)
        {
            mOnKeyListener = listener;
            return this;
        }

        public CommonDialog create()
        {
            // Every call makes a fresh dialog from the current fields, so one builder can create
            // several dialogs. Those dialogs share the same listener objects.
            final CommonDialog dialog = new CommonDialog(mContext);
            if (mTitle != null)
            {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null)
            {
                dialog.setMessage(mMessage);
            }

            // Items take precedence over a custom view. For example, with setView and setItems
            // both called, only the list is shown.
            View content = mItems != null ? createListView(dialog) : mView;
            if (content != null)
            {
                dialog.setView(content);
            }

            // A button closes the dialog after its listener has run, with or without a listener.
            if (mPositiveText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }

            // Both listeners are set even when null, so a dialog built without them has neither
            // listener.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnKeyListener(mOnKeyListener);
            return dialog;
        }

        public CommonDialog show()
        {
            // Returns the dialog that is now showing, so the caller can dismiss it or call
            // updateLayout on it later.
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private ListView createListView(final CommonDialog dialog)
        {
            // The mode and listener are copied into finals when the list is built. Changing the
            // builder after create() does not affect this dialog's list.
            final boolean singleChoice = mSingleChoice;
            final DialogInterface.OnClickListener listener = mItemsListener;

            ListView listView = new ListView(mContext);
            // Both platform row layouts hold their text in android.R.id.text1, which is the view
            // the ArrayAdapter fills.
            int layout = singleChoice ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item;
            listView.setAdapter(new ArrayAdapter<CharSequence>(mContext, layout, android.R.id.text1, mItems));
            if (singleChoice)
            {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // A negative index skips both steps. For example, checkedItem 3 checks the fourth
                // row, and setSelection scrolls the list so that row is in view.
                if (mCheckedItem > -1)
                {
                    listView.setItemChecked(mCheckedItem, true);
                    listView.setSelection(mCheckedItem);
                }
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (listener != null)
                    {
                        // The listener receives the dialog and the tapped row's position in the
                        // items array, the same index it would get from a platform AlertDialog
                        // list.
                        listener.onClick(dialog, position);
                    }
                    // In single-choice mode the dialog stays open after a tap, so the choice can
                    // be changed and then confirmed with a button. A plain list closes on the
                    // first tap.
                    if (!singleChoice)
                    {
                        dialog.dismiss();
                    }
                }
            });
            return listView;
        }
    }
}
