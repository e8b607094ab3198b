/*
 * Runs an embedded Apache FtpServer inside an Android service. onStartCommand builds it once
 * through createServer, which reads the static FtpConfig fields, and onDestroy stops it. Both
 * methods are synchronized and share the server field, which is null while no server runs. With a
 * filter set, dynamic proxies around the native views and files route every directory listing
 * through it.
 */
package com.obnoren.transfer.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.cloud.logging.Logger;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 无线传书的 FTP 服务：以 FtpConfig.chrootDir 为根目录、允许匿名登录和上传，列目录时隐藏
 * FtpConfig.chrootFilter 不接受的文件。启动、停止、启动失败时分别发出广播。
 */
public class FtpServerService extends Service {

    /**
     * These broadcasts carry no extras. onStartCommand sends the started and failed ones, and
     * onDestroy sends the stopped one.
     */
    public static final String ACTION_STARTED = "com.way.ftp.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.way.ftp.FTPSERVER_STOPPED";
    public static final String ACTION_FAILEDTOSTART = "com.way.ftp.FTPSERVER_FAILEDTOSTART";

    /**
     * A port above 1024 needs no privileged binding; getPort exposes it to callers.
     */
    private static final int PORT = 2121;

    private FtpServer server;

    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // WifiManager gives the IPv4 address as an int with the first octet in the lowest byte, so
        // the bytes are taken low to high: 0x0101A8C0 gives 192.168.1.1.
        byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static int getPort() {
        return PORT;
    }

    /**
     * Checks the Wi-Fi network itself, not whichever network is active; false when the device
     * reports no Wi-Fi network info.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A start command arriving while a server runs does nothing, so repeated starts never open
        // a second listener.
        if (server == null) {
            try {
                server = createServer();
                server.start();
                sendBroadcast(new Intent(ACTION_STARTED));
            } catch (Exception e) {
                Logger.error(e);
                // After the reset, stopSelf leads to onDestroy, which then sends no stopped
                // broadcast because server is null.
                server = null;
                sendBroadcast(new Intent(ACTION_FAILEDTOSTART));
                stopSelf();
            }
        }
        // If the process is killed, the system does not restart the service on its own; only a new
        // start command brings the server back.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
            sendBroadcast(new Intent(ACTION_STOPPED));
        }
        super.onDestroy();
    }

    private static FtpServer createServer() throws Exception {
        // FtpConfig.chrootDir must be set first. With null, new File throws NullPointerException,
        // which onStartCommand reports as a failed start.
        String root = FtpConfig.chrootDir;
        new File(root).mkdirs();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());

        ConnectionConfigFactory connection = new ConnectionConfigFactory();
        connection.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(connection.createConnectionConfig());

        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(root);
        // WritePermission lets the anonymous user store, delete and rename files under the root.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);

        // newInstance needs an accessible no-argument constructor, and any failure here also ends
        // in a failed start.
        FileFilter filter = FtpConfig.chrootFilter == null ? null : FtpConfig.chrootFilter.newInstance();
        factory.setFileSystem(filter == null ? new NativeFileSystemFactory() : new FilteredFileSystemFactory(filter));
        return factory.createServer();
    }

    /**
     * 本地文件系统，列目录时去掉过滤器不接受的文件。
     */
    private static class FilteredFileSystemFactory implements FileSystemFactory {
        private final FileSystemFactory nativeFactory = new NativeFileSystemFactory();
        private final FileFilter filter;

        FilteredFileSystemFactory(FileFilter filter) {
            this.filter = filter;
        }

        @Override
        public FileSystemView createFileSystemView(User user) throws FtpException {
            // Any view method returning an FtpFile, such as getHomeDirectory or getFile, hands
            // back a wrapped file, so every directory reached through the view is listed through
            // the filter.
            final FileSystemView view = nativeFactory.createFileSystemView(user);
            return (FileSystemView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{FileSystemView.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            Object result = call(view, method, args);
                            return result instanceof FtpFile ? wrap((FtpFile) result) : result;
                        }
                    });
        }

        private FtpFile wrap(FtpFile file) {
            return (FtpFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{FtpFile.class},
                    new FileHandler(file));
        }

        /**
         * Rethrows the exception the real object threw instead of the reflection wrapper, so FTP
         * commands see the same exception as without the proxy.
         */
        private static Object call(Object target, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private class FileHandler implements InvocationHandler {
            private final FtpFile file;

            FileHandler(FtpFile file) {
                this.file = file;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // A move target from this view is itself a proxy, so the underlying file gets the
                // real file behind it; a target from elsewhere passes unchanged.
                if (method.getName().equals("move")) {
                    FtpFile target = (FtpFile) args[0];
                    Object handler = Proxy.isProxyClass(target.getClass()) ? Proxy.getInvocationHandler(target) : null;
                    args = new Object[]{handler instanceof FileHandler ? ((FileHandler) handler).file : target};
                }
                Object result = call(file, method, args);
                // Only listFiles is filtered; every other call, including opening a child by name,
                // goes straight to the real file.
                if (!method.getName().equals("listFiles") || result == null) {
                    return result;
                }
                List<FtpFile> visible = new ArrayList<FtpFile>();
                for (FtpFile child : (List<? extends FtpFile>) result) {
                    // The native physical file is a java.io.File for the FileFilter to test.
                    // Accepted children are wrapped so their own listings are filtered too.
                    if (filter.accept((File) child.getPhysicalFile())) {
                        visible.add(wrap(child));
                    }
                }
                return visible;
            }
        }
    }
}
