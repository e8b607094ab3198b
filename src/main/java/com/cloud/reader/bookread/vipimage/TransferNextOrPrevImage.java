/*
 * Relays its request to VipImage: it copies the absolutePath, from and fileList extras into a new
 * intent, starts VipImage and finishes at once, so it never stays on screen.
 */
package com.cloud.reader.bookread.vipimage;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cloud.reader.BaseActivity;

import java.util.ArrayList;

public class TransferNextOrPrevImage extends BaseActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mZipResName = getIntent().getStringExtra("absolutePath");
        String from = getIntent().getStringExtra("from");
        ArrayList<String> imagesName = getIntent().getStringArrayListExtra("fileList");
        Intent intent = new Intent(TransferNextOrPrevImage.this,VipImage.class);
        Bundle data = new Bundle();
        data.putString("absolutePath", mZipResName);
        data.putString("from", from);
        data.putStringArrayList("fileList", imagesName);
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    /**
     * Returning false reports every key as unhandled, and the superclass handler is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return false;
    }
    
}
