/*
 * Shows the account header: avatar image, nickname and an optional bind-mobile button. One
 * listener is attached to the root, the avatar and the bind-mobile view and branches on the
 * clicked view's id. The avatar sends 10001, the bind-mobile button sends 4, and any other view
 * (the root) logs statistic event 50001 before sending 7. In AccountActionHandler these become
 * runAction, the phone-number input screen and the user card screen.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.StatLogger;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdAccountData;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.view.ViewItem;

public class AvatarCardHolder extends CardAdapter.CardHolder implements NdDataConst.AccountItemConst {

    private View rootView;
    private ImageView avatarImage;
    private TextView nameView;
    private View bindMobileView;
    /**
     * Null until the first bind; clicks before then are ignored.
     */
    private NdAccountData.AccountInfo accountInfo;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (accountInfo == null) {
                return;
            }
            Context context = view.getContext();
            switch (view.getId()) {
            case R.id.avatar:
                dispatchAction(view, 10001, null, null);
                break;
            case R.id.bindMobile:
                dispatchAction(view, 4, null, null);
                break;
            default:
                // Only the root branch records a statistic; the avatar and bind-mobile taps do
                // not.
                StatLogger.logEvent(context, 50001, "我的账户_我的资料");
                dispatchAction(view, 7, null, null);
                break;
            }
        }
    };

    public AvatarCardHolder(Context context) {
        super(context);
        rootView = View.inflate(context, R.layout.layout_card_account_avatar, null);
        rootView.setOnClickListener(clickListener);
        avatarImage = (ImageView) rootView.findViewById(R.id.avatar);
        // The avatar and bind-mobile views get their own listeners so their taps take the matching
        // branch instead of the root's.
        avatarImage.setOnClickListener(clickListener);
        nameView = (TextView) rootView.findViewById(R.id.name);
        bindMobileView = rootView.findViewById(R.id.bindMobile);
        bindMobileView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
        accountInfo = ((NdAccountData.AccountAvatarCard) viewItem).info;
        ImageProtocol.getInstance().loadUrl(accountInfo.userImgSrc)
                .transform(ImageProtocol.IDENTITY_TRANSFORM)
                .into(avatarImage);
        nameView.setText(accountInfo.nickName);
        // GONE also removes the button's space when the account does not ask for it.
        bindMobileView.setVisibility(accountInfo.isShowButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView() {
        return rootView;
    }

}
