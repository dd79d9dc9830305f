/*
 * Sets up the application process. onCreate publishes the instance, hands the context to
 * ContextHolder and, by reflection, to the union SDK utilities, starts Umeng analytics, then reads
 * manifest meta-data and registers lifecycle callbacks. The callbacks act only on the activity
 * whose class name equals gameEntry, and only in the process named after the package. When that
 * activity is created, initUnionSdk runs; on resume and pause it drives AuthManager if real-name
 * auth is on; on destruction it releases AuthManager, ContextHolder and the union SDK. Listeners
 * added through addListener are told when syncUmState finds Umeng started.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.mellador.common.listener.ActionCallback;
import com.mellador.common.utils.ContextHolder;
import com.mellador.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BaseApplication extends MultiDexApplication {
    /**
     * Set at the start of onCreate, before super.onCreate, so getInstance returns null until the
     * application is being created.
     */
    private static BaseApplication instance;
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Becomes true only when initUmeng finds a non-empty key and calls UMConfigure.init; in any
     * process other than the main one it stays false.
     */
    private boolean umInitialized = false;
    /**
     * Defaults to true and is overwritten from the REAL_NAME_AUTH meta-data (default true); it
     * gates only the resume and pause calls to AuthManager, not the destroy call.
     */
    private boolean realNameAuth = true;
    /**
     * Class name the lifecycle callbacks react to; it ends up null when neither GAME_ENTRY nor a
     * launcher activity is found, and TextUtils.isEmpty treats that null like the empty default.
     */
    private String gameEntry = "";
    /**
     * A HashSet, so adding the same callback twice keeps one entry and notification order is
     * unspecified.
     */
    private Set<ActionCallback> listeners = new HashSet<ActionCallback>();

    public boolean isUmInitialized() {
        return umInitialized;
    }
    public boolean isRealNameAuth() {
        return realNameAuth;
    }
    private void setRealNameAuth(boolean b) {
        realNameAuth = b;
    }

    /**监听Activity的生命周期，以便联盟SDK使用
     */
    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            try {
                // Each callback checks the same three conditions: gameEntry is set, the activity's
                // class name matches it exactly, and getProcessName equals the package name. A
                // null process name fails the check, so other processes do nothing, and any
                // exception is swallowed so a lifecycle event never crashes the app.
                if ((!TextUtils.isEmpty(gameEntry))){
                    if ((activity.getClass().getName().equals(gameEntry))
                            && (getPackageName().equals(getProcessName(BaseApplication.this)))){
                        // Runs each time the entry activity is created, so a recreated entry
                        // activity initialises the union SDK again.
                        initUnionSdk(activity);
                    }
                }
            }catch (Exception exception){
                // do nothing
            }
        }
        @Override
        public void onActivityStarted(Activity activity) {

        }
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                if ((!TextUtils.isEmpty(gameEntry))){
                    if ((activity.getClass().getName().equals(gameEntry))
                            && (getPackageName().equals(getProcessName(BaseApplication.this)))){
                        if (BaseApplication.this.isRealNameAuth()) {
                            AuthManager.getInstance().onResume();
                        }
                    }
                }
            }catch (Exception exception){
                // do nothing
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            try {
                if ((!TextUtils.isEmpty(gameEntry))){
                    if ((activity.getClass().getName().equals(gameEntry))
                            && (getPackageName().equals(getProcessName(BaseApplication.this)))){
                        if (BaseApplication.this.isRealNameAuth()) {
                            AuthManager.getInstance().onPause();
                        }
                    }
                }
            }catch (Exception exception){
                // do nothing
            }
        }
        @Override
        public void onActivityStopped(Activity activity) {

        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                if ((!TextUtils.isEmpty(gameEntry))){
                    if ((activity.getClass().getName().equals(gameEntry))
                            && (getPackageName().equals(getProcessName(BaseApplication.this)))){
                        // Runs whether or not real-name auth is on; the steps run in order, so if
                        // UnionSdkUtils is absent the reflective lookup throws only after
                        // AuthManager and ContextHolder are released, and that exception is
                        // swallowed.
                        AuthManager.getInstance().onDestroy();
                        ContextHolder.release();
                        Class c = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                        Method m = c.getMethod("release");
                        m.invoke(null);
                    }
                }
            }catch (Exception exception){
                // do nothing
            }
        }
    };

    private String logTag = BaseApplication.class.getName();
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        ContextHolder.setContext(this);

        try {
            // The union SDK is reached only by reflection, so the app still starts without it; a
            // missing class or method is printed and skipped.
            Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method m = c.getMethod("setContext", Context.class);
            m.invoke(null, this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Umeng starts before loadManifestConfig, so it does not depend on gameEntry or the auth
        // flags.
        initUmeng();
        loadManifestConfig();
    }

    /**
     * 加载配置信息
     */
    protected void loadManifestConfig(){

        // getString returns null for a missing GAME_ENTRY, which the emptiness check below turns
        // into the launcher-activity fallback. Any exception, including one from AuthManager,
        // resets gameEntry to empty even if it was already read, and leaves the remaining flags
        // unread.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if ((appInfo != null) && (appInfo.metaData != null)){
                gameEntry = appInfo.metaData.getString("GAME_ENTRY");
                boolean useApiAuth = appInfo.metaData.getBoolean("USE_API_AUTH", false);
                AuthManager.getInstance().setUseApiAuth(useApiAuth);
                boolean testAuth = appInfo.metaData.getBoolean("TEST_AUTH", false);
                AuthManager.getInstance().setTestAuth(testAuth);
                boolean ra = appInfo.metaData.getBoolean("REAL_NAME_AUTH", true);
                setRealNameAuth(ra);
            }
        }catch (Exception e){
            e.printStackTrace();
            gameEntry = "";
        }
        if (TextUtils.isEmpty(gameEntry)) {
            gameEntry = findLauncherActivity(getPackageName(), this);
        }
        // Callbacks are registered only here, so a subclass override that does not call super
        // turns off every lifecycle reaction.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    private void initUnionSdk(Activity activity){

        // If UnionConfig.json is missing or unreadable, settings stays empty and the finally block
        // still initialises CommonSdk with that empty string.
        String settings = "";
        try (InputStream is = getAssets().open("UnionConfig.json")) {
            settings = readStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // ContextHolder and the union Utils both first try to locate a current activity; only
            // when ContextHolder still has none is the entry activity handed to both, so an
            // activity already found is kept.
            ContextHolder.findActivity();
            try {
                Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
                Method m = c.getMethod("findAct");
                m.invoke(null);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (ContextHolder.getActivity() == null) {
                ContextHolder.setActivity(activity);

                try {
                    Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
                    Method m = c.getMethod("setActivity", Activity.class);
                    m.invoke(null, activity);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            CommonSdk.getInstance().init(settings);
            // Runs after CommonSdk.init, so whatever init logs happens before this switch.
            LogUtil.setEnabled(false);
        }
    }


    /**
     * Iterates the HashSet directly, so a callback that adds or removes a listener inside onAction
     * makes the iterator throw ConcurrentModificationException.
     */
    private void notifyListeners() {
        for (ActionCallback cb : listeners) {
            cb.onAction();
        }
    }

    public void addListener(ActionCallback toAdd) {
        listeners.add(toAdd);
    }
    public void removeListener(ActionCallback toRm){
        // Removing a callback that was never added changes nothing.
        if (listeners.contains(toRm)) {
            listeners.remove(toRm);
        }
    }

    private void initUmeng() {
        String packageName = getPackageName();
        // Returns early outside the main process, including when getProcessName yields null.
        if (!packageName.equals(getProcessName(this))) {
            return;
        }
        LogUtil.log(logTag, "Base Init");
        UMConfigure.setLogEnabled(true);
        String umKey = "";
        String umChannel = "";
        String settings = "";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if ((appInfo != null) && (appInfo.metaData != null)){
                umKey = appInfo.metaData.getString("UM_KEY");
                umChannel = appInfo.metaData.getString("UM_CHANNEL");
            }
        }catch (Exception e){
            e.printStackTrace();
            umKey = "";
            umChannel = "";
        }
        // Only an empty or missing UM_KEY triggers the UnionConfig.json fallback; a manifest key
        // wins even when the file also has one.
        if (TextUtils.isEmpty(umKey)) {
            try (InputStream is = getAssets().open("UnionConfig.json")) {
                settings = readStream(is);
                if (!TextUtils.isEmpty(settings)) {
                    JSONObject settingJson = new JSONObject(settings);
                    // getString throws when a field is missing and the catch keeps what was
                    // already assigned: with UMKey present but UMChannel absent, umKey is set
                    // while umChannel keeps its manifest value, possibly null.
                    umKey = settingJson.getString("UMKey");
                    umChannel = settingJson.getString("UMChannel");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Trace: no UM_KEY in the manifest, and the file has UMKey "k1" and UMChannel "c1", so
        // umKey is "k1" here, Umeng is initialised and the flag set; with both sources empty only
        // the failure message is logged.
        if (!TextUtils.isEmpty(umKey)) {
            UMConfigure.init(this, umKey, umChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
            // 页面采集模式,统计SDK基础指标和自动采集Activity页面访问路径与时长。
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            umInitialized = true;
        } else {
            LogUtil.log(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
        }
    }

    public void syncUmState() {
        // Notifies only once Umeng is initialised; listeners added later get nothing until this is
        // called again.
        if (umInitialized) {
            notifyListeners();
        }
    }
    /**
     * 获取启动activity的名称
     */
    private String findLauncherActivity(String packageName, Context context) {
        // Returns the name of the first activity the package manager lists for ACTION_MAIN with
        // CATEGORY_LAUNCHER in this package, or null when the package is unknown or has no such
        // activity.
        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo == null) {
            return null;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);
        List<ResolveInfo> resolveinfoList = context
                .getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        Iterator<ResolveInfo> it = resolveinfoList.iterator();
        ResolveInfo resolveinfo = it.hasNext() ? it.next() : null;

        if (resolveinfo != null) {
            return resolveinfo.activityInfo.name;
        }
        return null;
    }

    private String readStream(InputStream is) throws IOException {
        InputStreamReader isr;
        String line = "";
        isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer("");

        // readLine drops each line terminator and none is added back, so a file holding "{",
        // newline, "}" comes out as "{}"; the reader decodes with the platform default charset,
        // and the caller's try-with-resources closes the stream.
        while ((line = br.readLine()) != null) {

            sb.append(line);
        }
        return sb.toString();
    }
    //判断进程
    private String getProcessName(Context context) {
        String processName = null;
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> it = processes.iterator();
            int myPid = android.os.Process.myPid();
            // Scans every running process and keeps the last one whose pid equals this process's;
            // with no match, or on any exception, null is returned, which the callers' equals
            // checks treat as not the main process.
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = it.next();
                if (info.pid == myPid) {
                    processName = info.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }
    private static String[] collectDeviceIds(Context context) {
        String[] idArray = new String[2];
        if (context == null) {
            return idArray;
        }
        try {
            idArray[0] = DeviceConfig.getDeviceIdForGeneral(context);
            idArray[1] = DeviceConfig.getMac(context);
        } catch (Exception e) {
        }
        return idArray;
    }
}
