/*
 * Wraps starting, stopping, binding and status checks of app services behind one lazily created
 * singleton. Each operation first rejects null arguments with a NullPointerException. It then
 * consults isServiceRunning, which scans ActivityManager's running services for a matching class
 * name, to decide whether to start or stop. Intents are built on the application context; start
 * and stop go through the caller's context, and binding goes through the application context.
 */
package com.cloud.reader.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.cloud.reader.ApplicationInit;

import java.util.List;

public class ServiceHelper {
    private ActivityManager activityManager;
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ServiceHelper instance;

    private ServiceHelper() {
        // Requires ApplicationInit.appContext to be set before the first getInstance call.
        activityManager = (ActivityManager) ApplicationInit.appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static ServiceHelper getInstance() {
        if (instance == null) {
            synchronized (ServiceHelper.class) {
                if (instance == null) {
                    instance = new ServiceHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 开启服务.
     *
     * @param context 不能为空
     * @param service 不能为空
     * @param extras  可选参数,intent的Extras
     * @return 启动的ComponentName,如果服务已经启动则返回null
     */
    public ComponentName startService(Context context, Class<?> service, Bundle extras) {
        checkArgs(context, service);
        ComponentName componentName = null;
        // An already running service is left alone and null is returned, so a null result also
        // means no start request was sent.
        if (!isServiceRunning(service)) {
            Intent it = new Intent(ApplicationInit.appContext, service);
            if (extras != null) {
                it.putExtras(extras);
            }
            componentName = context.startService(it);
        }
        return componentName;
    }

    /**
     * 关闭服务,如果当前服务未在运行,不关闭服务.
     *
     * @param context 不能为空
     * @param service 不能为空
     * @return 是否关闭服务
     */
    public boolean stopService(Context context, Class<?> service) {
        return stopServiceForced(context, service, false);
    }

    /**
     * 关闭一个服务.
     *
     * @param context 不能为空
     * @param service 不能为空
     * @param forced  如果为true,不检查当前服务状态直接关闭
     * @return 是否关闭成功
     */
    public boolean stopServiceForced(Context context, Class<?> service, boolean forced) {
        checkArgs(context, service);

        // forced skips the running check, so stopService is sent even for a service the scan does
        // not report.
        if (isServiceRunning(service) || forced) {
            return context.stopService(new Intent(ApplicationInit.appContext, service));
        }
        return false;
    }

    /**
     * 绑定一个服务.
     *
     * @param context    不能为空
     * @param service    不能为空
     * @param extras     可选参数,开启服务时intent的Extras
     * @param conn       ServiceConnection实例
     * @param flags      BIND_AUTO_CREATE 或 BIND_DEBUG_UNBIND 或 BIND_IMPORTANT 或
     *                   BIND_NOT_FOREGROUND
     * @param startFirst 如果服务没有启动,是否开启服务后再绑定服务
     * @return 绑定是否成功
     */
    public boolean bindService(Context context, Class<?> service, Bundle extras, ServiceConnection conn,
                               int flags, boolean startFirst) {
        checkArgs(context, service);

        if (startFirst) {
            // Goes through startService, so an already running service is not restarted and extras
            // are only delivered when it actually starts.
            startService(context, service, extras);
        }

        Intent it = new Intent(ApplicationInit.appContext, service);
        // Bound through the application context, not the caller's, so unbinding must also go
        // through the application context.
        return ApplicationInit.appContext.bindService(it, conn, flags);
    }

    /**
     * 判断一个服务是否正在运行.
     *
     * @param service 服务类类型
     */
    public boolean isServiceRunning(Class<?> service) {
        checkServiceClass(service);
        if (service == null) {
            throw new NullPointerException("service is null");
        }
        // Only the first 64 entries reported by the system are scanned; a service beyond that
        // count reads as not running.
        List<RunningServiceInfo> list = activityManager.getRunningServices(64);

        if (list == null || list.isEmpty()) {
            return false;
        }

        for (RunningServiceInfo serviceInfo : list) {
            // Matches on the fully qualified class name alone; the package of the running
            // component is not compared.
            if (serviceInfo.service.getClassName().equals(service.getName())) {
                return true;
            }
        }

        return false;
    }

    private void checkArgs(Context context, Class<?> service) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        if (service == null) {
            throw new NullPointerException("service is null");
        }
    }

    private void checkServiceClass(Class<?> service) {
        if (service == null) {
            throw new NullPointerException("service is null");
        }
    }
}
