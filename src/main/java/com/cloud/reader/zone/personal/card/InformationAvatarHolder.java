/*
 * Shows the avatar of an information avatar card, loading userImgSrc through ImageProtocol with
 * the identity transform. The whole root is clickable and dispatches event 10001, which
 * AccountActionHandler passes to runAction.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.binary.NdInformationData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.view.ViewItem;

public class InformationAvatarHolder extends CardAdapter.CardHolder implements NdDataConst.AccountItemConst {

    private View rootView;
    private ImageView avatarImage;
    private String avatarUrl;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // No bound item is read here; before CardAdapter binds this holder its dispatcher is
            // null, so dispatchAction does nothing.
            dispatchAction(view, 10001, null, null);
        }

    };

    public InformationAvatarHolder(Context context) {
        super(context);
        rootView = View.inflate(context, R.layout.layout_card_information_avatar, null);
        rootView.setOnClickListener(clickListener);
        avatarImage = (ImageView) rootView.findViewById(R.id.avatar);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
        avatarUrl = ((NdInformationData.InformationAvatarCard) viewItem).userImgSrc;
        ImageProtocol.getInstance().loadUrl(avatarUrl)
                .transform(ImageProtocol.IDENTITY_TRANSFORM)
                .into(avatarImage);
    }

    @Override
    public View getView() {
        return rootView;
    }

}
