/*
 * Routes card events to account screens and dialogs. onAction switches on the event id that a
 * holder sends through the adapter's dispatcher. Most cases defer their work into an
 * onSessionReady callback passed to LoginGate.requireLogin, so nothing opens until that callback
 * fires. Id 10001 goes to the subclass's runAction, ids 3, 15 and 16 are ignored, and any other id
 * without a case opens the event's url in the book shop. The gender case shows a single-choice
 * dialog that preselects the current value and uploads the chosen index.
 */
package com.cloud.reader.zone.personal.card;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.bookshelf.usergrade.UserInfoUploadTask;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.account.EditNameActivity;
import com.cloud.reader.zone.account.EditPasswordActivity;
import com.cloud.reader.zone.account.InputPhoneNumberActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.personal.PersonalPage;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.binary.NdPersonalData;

public abstract class AccountActionHandler extends AccountActionBase implements NdDataConst.AccountItemConst {

    /**
     * Used for login checks, starting activities, reading string arrays and building dialogs;
     * every branch that navigates dereferences it, so it must not be null.
     */
    private Activity activity;

    public AccountActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(View view, int eventId, String url, String data) {
        switch (eventId) {
        case 1:
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    // The payment, ticket, favorite and book_top cases differ only in the
                    // PersonalPage section looked up; each opens that entry with an empty Bundle.
                    NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.payment);
                    Bundle params = new Bundle();
                    PersonalUtils.openEntry(activity, entry, params);
                }
            });
            break;
        case 2:
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.ticket);
                    Bundle params = new Bundle();
                    PersonalUtils.openEntry(activity, entry, params);
                }
            });
            break;
        case 3:
        case 15:
        case 16:
            // these items trigger no action
            break;
        case 4: {
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    Intent intent = new Intent(activity, InputPhoneNumberActivity.class);
                    // Both extras are put as Strings, so the receiving activity must read them
                    // with getStringExtra; getIntExtra would return its default.
                    intent.putExtra("checktype", "1");
                    intent.putExtra("bindLocationId", "1005");
                    activity.startActivity(intent);
                }
            });
        }
            break;
        case 5:
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    Intent intent = new Intent(activity, EditPasswordActivity.class);
                    activity.startActivity(intent);
                }
            });
            break;
        // Unlike the other navigating cases, this one is not wrapped in LoginGate and runs the
        // subclass hook immediately on the caller's thread.
        case 10001:
            runAction();
            break;
        case 7: {
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    Intent intent = new Intent(activity, UserCardActivity.class);
                    // Put as an int, so it must be read with getIntExtra rather than as a String.
                    intent.putExtra("ptl", 1025);
                    activity.startActivity(intent);
                }
            });
        }
            break;
        case 8:
        {
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    Intent intent = new Intent(activity, EditNameActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
            break;
        case 9: // 性别
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    // data here is the value text shown by InformationItemHolder, used only to
                    // preselect the matching dialog entry.
                    showGenderDialog(data);
                }
            });
            break;
        case 10: {
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.favorite);
                    Bundle params = new Bundle();
                    PersonalUtils.openEntry(activity, entry, params);
                }
            });
        }
            break;
        case 6: {
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.book_top);
                    Bundle params = new Bundle();
                    PersonalUtils.openEntry(activity, entry, params);
                }
            });
        }
            break;
        default:
            // Reached by any id without a case, such as an item id from the server that is not
            // listed above; the url is the item's href.
            showMessage(url);
        }

    }

    /**
     * Opens url through AppUtils.openInBookShop for events that have no dedicated case.
     */
    private void showMessage(String url) {
        AppUtils.openInBookShop(activity, url);
    }

    /**
     * Hook for event 10001, sent by avatar taps; subclasses decide what it does.
     */
    public abstract void runAction();

    /**
     * The first entry of R.array.gender equal to genderStr becomes the checked item; a null or
     * unmatched genderStr leaves index 0 preselected.
     */
    private void showGenderDialog(String genderStr) {
        String gender[] = activity.getResources().getStringArray(R.array.gender);
        int checkedItem = 0;

        // Example: if genderStr equals gender[1], the loop stops with checkedItem = 1 and that
        // radio button starts checked.
        for (int index = 0, gendersCount = gender.length; index < gendersCount; index++) {
            if (TextUtils.equals(genderStr, gender[index])) {
                checkedItem = index;
                break;
            }
        }
        new CommonDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.sex)
                .setSingleChoiceItems(gender, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index, not its text, is uploaded, so its meaning depends on
                        // the order of R.array.gender.
                        dialog.dismiss();
                        // The upload is started only from this item click, so reselecting the
                        // already checked entry still sends it again.
                        new UserInfoUploadTask(activity, new Intent(), null, null, which, true).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the dialog without starting any upload.
                        dialog.cancel();
                    }
                })
                .show();
    }

}
