/*
 * Opens an online chapter once ReadMetaNdAction's waiting logic has run. When the static
 * ChapterOpener.skipUi switch is set, the request goes to TextViewerActivity as extras. Otherwise,
 * ChapterOpener decides through openCurrent whether open should run.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.os.Bundle;

import com.cloud.reader.bookread.text.TextViewerActivity;

public class ReadOnlineNdAction extends ReadMetaNdAction {

    @Override
    protected void onProcess(ActionRequest entity, boolean fromWebView) {
        super.onProcess(entity, fromWebView);
        // The opener is built before the branch, even though the skipUi path does not use it.
        ChapterOpener opener = new ChapterOpener(getActivity(), entity, fromWebView);
        if(ChapterOpener.skipUi){
            Intent intent = new Intent(getActivity(), TextViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_entity", entity);
            // The request's toString value is passed as the original URL, and fromWebView is
            // passed as key_create_ndl.
            bundle.putString("key_primeval_url", entity.toString());
            bundle.putBoolean("key_create_ndl", fromWebView);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }else{
            // open runs only when openCurrent returns true.
            if(opener.openCurrent())
                opener.open();
        }
    }

}
