package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.os.Bundle;

import com.cloud.reader.bookread.text.TextViewerActivity;

public class ListenOnlineNdAction extends ReadMetaNdAction {

    @Override
    protected void onProcess(ActionRequest entity, boolean fromWebView) {
        super.onProcess(entity, fromWebView);
        ChapterOpener opener = new ChapterOpener(getActivity(), entity, fromWebView);
        // When the static ChapterOpener.skipUi switch is set, the whole request goes to
        // TextViewerActivity as a serialized extra. Otherwise the chapter opens only if
        // openCurrent returns true.
        if(ChapterOpener.skipUi){
            Intent intent = new Intent(getActivity(), TextViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_entity", entity);
            // The request's string form is what gets passed as the primeval URL.
            bundle.putString("key_primeval_url", entity.toString());
            bundle.putBoolean("key_create_ndl", fromWebView);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }else{
            if(opener.openCurrent())
                opener.open();
        }
    }

}
