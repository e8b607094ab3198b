/*
 * Shows a list of image URLs full screen in a swipeable pager, starting at the index passed in the
 * Intent, with an "n/total" title. The URL list and the start index come from the share_img_urls
 * and share_img_index extras, and mIndex tracks the visible page for both toolbar actions. Save
 * downloads the current image and inserts it into the device media store. Share, shown only to
 * authors, opens BookChatSubmitActivity with that one URL. Images load through ImageProtocol in
 * RGB_565 without memory caching.
 */
package com.cloud.reader.bookshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.navi.PersonalDataHolder;
import com.toutiao.reader.R;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;
import java.util.Locale;

public class BookChatImageActivity extends BaseActivity {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private ArrayList<String> mImageUrls;
    private TextView mTitle;
    /**
     * Index of the visible page; it is set from the Intent, updated by onPageSelected and read by
     * save and share.
     */
    private int mIndex;
    /**
     * Holds a strong reference to the save callback, because Picasso keeps targets only weakly and
     * the callback could otherwise be collected before the bitmap arrives.
     */
    private Target mSaveTarget;

    private View.OnClickListener mNavigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_save:
                    if (mImageUrls != null && !mImageUrls.isEmpty()) {
                        // Loads without reading or writing the memory cache, in RGB_565, and hands
                        // the bitmap to the Target below.
                        ImageProtocol.getInstance().loadUrl(mImageUrls.get(mIndex)).config(Bitmap.Config.RGB_565).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(mSaveTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // insertImage returns the new image's URI string, or null on
                                // failure, so an empty result shows the failure toast.
                                if(TextUtils.isEmpty(
                                        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                                        getResources().getString(R.string.home_page_url), "Book Chat Photo."))) {

                                    ToastUtil.showResShort(R.string.book_chat_save_fail);

                                } else {

                                    ToastUtil.showResShort(R.string.book_chat_save_success);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable drawable) {

                                ToastUtil.showResShort(R.string.book_chat_save_fail);
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                            }
                        });
                    }
                    break;
                case R.id.menu_share:
                    // Shares only the current image, as a one-element list under the same
                    // share_img_urls key this activity reads.
                    if (mImageUrls == null || mImageUrls.isEmpty()) {
                        break;
                    }
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(mImageUrls.get(mIndex));
                    Intent intent = new Intent(BookChatImageActivity.this, BookChatSubmitActivity.class);
                    intent.putStringArrayListExtra("share_img_urls", list);
                    startActivity(intent);
                    break;
            }

            return false;
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            mIndex = position;

            // Fling exit is enabled only on page 0 and disabled on every other page.
            if (position == 0) {
                enableFlingExit();
            } else {
                disableFlingExit();
            }
            if (mTitle != null && mViewPager != null && mViewPager.getAdapter() != null) {
                // The title is 1-based: page index 2 of 5 images reads "3/5".
                mTitle.setText(String.format(Locale.getDefault(), "%1$d/%2$d", position + 1, mViewPager.getAdapter().getCount()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_chat_image);

        mImageUrls = getIntent().getStringArrayListExtra("share_img_urls");
        // Defaults to 0 when the extra is missing.
        mIndex = getIntent().getIntExtra("share_img_index", 0);

        mToolbar = $findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(mNavigationOnClickListener);
        mToolbar.inflateMenu(R.menu.menu_book_chat_image);
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
        // Share is visible only when the current user is an author.
        mToolbar.getMenu().findItem(R.id.menu_share).setVisible(PersonalDataHolder.getInstance().isAuthor());

        mTitle = $findViewById(R.id.title);
        // With no URL list the total is 0, so start index 0 gives "1/0".
        mTitle.setText(String.format(Locale.getDefault(), "%1$d/%2$d", mIndex + 1, mImageUrls != null ? mImageUrls.size() : 0));

        mViewPager = $findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setAdapter(new ImagesPagerAdapter(mImageUrls));
        // Jumps to the start page after the listener and the adapter are attached.
        mViewPager.setCurrentItem(mIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class ImagesPagerAdapter extends PagerAdapter {

        private ArrayList<String> mImageUrls;

        public ImagesPagerAdapter(ArrayList<String> imageUrls) {
            mImageUrls = imageUrls;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page whenever notifyDataSetChanged is
            // called.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null list yields no pages.
            return mImageUrls != null ? mImageUrls.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key object.
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates its own layout, starts the image load into it and returns the
            // view itself as the key, which isViewFromObject matches by identity.
            View view = View.inflate(container.getContext(), R.layout.pager_book_chat_image, null);

            ImageView image = ((ImageView) view.findViewById(R.id.image));

            ImageProtocol.getInstance().loadUrl(mImageUrls.get(position)).config(Bitmap.Config.RGB_565).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(image);

            container.addView(view);

            return view;
        }
    }
}
