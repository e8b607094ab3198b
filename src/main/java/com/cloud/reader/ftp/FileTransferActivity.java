package com.cloud.reader.ftp;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.BaseActivity;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.transfer.ftp.FtpConfig;
import com.obnoren.transfer.ftp.FtpServerService;

import java.io.FileFilter;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileTransferActivity extends BaseActivity {

    /**
     * This flag is set when a start is requested, not when the server reports that it is running.
     * compareAndSet keeps a start or a stop from being issued twice in a row.
     */
    private final AtomicBoolean mBindFtpService = new AtomicBoolean(false); // true 表示服务已启动

    private Toolbar mToolbar;

    private TextView mTitle;

    private View mFtpBG;

    private ImageView mFtpIcon;

    private TextView mFtpTips;

    private View mFtpDetail;

    private TextView mFtpUrl;

    private ColorMatrixColorFilter mGrayColorFilter; // 用来灰化背景和图标

    /**
     * This root directory is handed to FtpConfig on every start, including restarts after Wi-Fi
     * comes back.
     */
    private String mChrootDir;

    /**
     * Stays null when the intent names no class, an unknown class, or a class that is not a
     * FileFilter.
     */
    private Class<? extends FileFilter> mChrootFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp);

        initView();

        registerFtpReceiver();

        // user options
        mChrootDir = getIntent().getStringExtra("key_ftp_path");
        if (TextUtils.isEmpty(mChrootDir)) {
            mChrootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        try {
            String filterClassName = getIntent().getStringExtra("key_ftp_filter");
            if (!TextUtils.isEmpty(filterClassName)) {
                Class<FileFilter> base = FileFilter.class;
                // An unknown name throws ClassNotFoundException, which is printed and leaves the
                // filter null, so the server still starts with no filter.
                Class<?> clazz = Class.forName(filterClassName);
                if (base.isAssignableFrom(clazz)) {
                    mChrootFilter = (Class<? extends FileFilter>) clazz;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // start ftp service
        startTransferService(mChrootDir, mChrootFilter);
        // This receiver is registered after the first start request, and any start it triggers is
        // a no-op while the flag is still true.
        registerConnectReceiver();
    }

    private void registerFtpReceiver() {
        String[] serviceActions = new String[] {
                "com.way.ftp.FTPSERVER_STARTED", "com.way.ftp.FTPSERVER_STOPPED",
                "com.way.ftp.FTPSERVER_FAILEDTOSTART"
        };
        registerEventReceiver(false, "event.key.FTP_SERVICE", LifecycleEvent.CREATE_DESTROY,
                mEventServiceReceiver, serviceActions);
    }

    private EventListener mEventServiceReceiver = new EventListener() {
        @Override
        public void onEvent(String key, String action, Bundle bundle) {
            // Only the started action restores the colored view. The stopped and failed actions
            // both return it to gray, and any other action is ignored.
            if (TextUtils.equals(action, "com.way.ftp.FTPSERVER_STARTED")) {
                showStartFtpUI();
            } else if (TextUtils.equals(action, "com.way.ftp.FTPSERVER_STOPPED")
                    || TextUtils.equals(action, "com.way.ftp.FTPSERVER_FAILEDTOSTART")) {
                showStopFtpUI();
            }
        };
    };

    private void registerConnectReceiver() {
        String[] connectActions = new String[] {
                android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION,
                android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION,
                ConnectivityManager.CONNECTIVITY_ACTION
        };
        registerEventReceiver(false, "event.key.FTP_CONNECT", LifecycleEvent.CREATE_DESTROY,
                mEventConnectReceiver, connectActions);
    }

    private EventListener mEventConnectReceiver = new EventListener() {
        @Override
        public void onEvent(String key, String action, Bundle bundle) {
            if (TextUtils.equals(action, android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || TextUtils.equals(action, android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                // With Wi-Fi connected, the service is started, or nothing happens if a start is
                // already flagged. Otherwise it is stopped and the view goes gray at once, without
                // waiting for a server action.
                if (isWifiReady()) {
                    startTransferService(mChrootDir, mChrootFilter);
                } else {
                    stopTransferService();
                    showStopFtpUI();
                }
            }
        };
    };

    private void initView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(mNavigationOnClickListener);
        mTitle = (TextView) findViewById(R.id.title);
        mFtpBG = findViewById(R.id.ftp_bg);
        mFtpIcon = (ImageView) findViewById(R.id.ftp_icon);
        mFtpTips = (TextView) findViewById(R.id.ftp_tips);
        mFtpDetail = findViewById(R.id.ftp_detail);
        mFtpUrl = (TextView) findViewById(R.id.ftp_url);

        // 初始化mGrayColorFilter
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 draws anything passed through this filter in grays.
        cm.setSaturation(0);
        mGrayColorFilter = new ColorMatrixColorFilter(cm);

        // set title
        String title = getIntent().getStringExtra("key_ftp_title");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.ftp_title);
        }
        mTitle.setText(title);

        // The view stays in the stopped state until the server's started action arrives.
        showStopFtpUI();
    }

    private View.OnClickListener mNavigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void showStartFtpUI() {
        if (mFtpBG != null) {
            mFtpBG.getBackground().setColorFilter(null);
        }
        if (mFtpIcon != null) {
            mFtpIcon.getDrawable().setColorFilter(null);
        }
        if (mFtpTips != null) {
            mFtpTips.setText(R.string.ftp_on);
        }
        if (mFtpDetail != null) {
            mFtpDetail.setVisibility(View.VISIBLE);
        }
        if (mFtpUrl != null) {
            InetAddress wifiAddrs = FtpServerService.getLocalInetAddress(this);
            mFtpUrl.setText(new StringBuilder().append("ftp://")
                    .append(wifiAddrs.getHostAddress()).append(FtpServerService.getPort() == 21 ? "" : (":" + FtpServerService.getPort())).toString());
        }
    }

    private void showStopFtpUI() {
        if (mFtpBG != null) {
            mFtpBG.getBackground().setColorFilter(mGrayColorFilter);
        }
        if (mFtpIcon != null) {
            mFtpIcon.getDrawable().setColorFilter(mGrayColorFilter);
        }
        if (mFtpTips != null) {
            mFtpTips.setText(R.string.ftp_off);
        }
        if (mFtpDetail != null) {
            mFtpDetail.setVisibility(View.GONE);
        }
        if (mFtpUrl != null) {
            mFtpUrl.setText("");
        }
    }

    private boolean isWifiReady() {
        return FtpServerService.isWifiConnected(this);
    }

    private void startTransferService(String dir, Class<? extends FileFilter> filter) {
        // A second start while the flag is true returns here, so FtpConfig is not overwritten and
        // the service is not started again.
        if (!mBindFtpService.compareAndSet(false, true))
            return;

        // The root and the filter go into FtpConfig's static fields before startService is called.
        FtpConfig.chrootDir = dir;
        FtpConfig.chrootFilter = filter;
        startService(new Intent(this, FtpServerService.class));
    }

    private void stopTransferService() {
        // Stops only after a start was requested, so when the Wi-Fi-lost path and onDestroy both
        // call this, the second call does nothing.
        if (!mBindFtpService.compareAndSet(true, false)) {
            return;
        }
        stopService(new Intent(this, FtpServerService.class));
    }

    @Override
    protected void onDestroy() {
        // Stopping here keeps the server from running after the screen is gone.
        stopTransferService();
        super.onDestroy();
    }
}
