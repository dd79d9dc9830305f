/*
 * Sets up the app process: it keeps a static handle to itself, starts the Umeng analytics SDK once
 * the user has agreed to privacy terms, and starts the union SDK when the game's entry activity is
 * created. The startup order is Utils.init, then Umeng if the stored privacy flag is true, then
 * initGameEntry. initGameEntry finds the entry class name and registers the lifecycle callbacks.
 * Those callbacks forward resume and pause to MobclickAgent for every activity. When the entry
 * activity is created in the main process, they feed the UnionConfig.json asset to
 * UnionSdkUtils.init. The same asset can also supply the Umeng key and channel.
 */
package com.mellador.unionsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.Prefs;
import com.mellador.unionsdk.utils.Utils;
import com.mellador.unionsdk.model.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class BaseApplication extends Application {

    /**
     * Becomes true only after UMConfigure.init has been called, so initUmengIfNeeded never
     * initializes Umeng twice.
     */
    private boolean umInitialized = false;
    private String tag = BaseApplication.class.getName();

    /**
     * Assigned at the start of onCreate; getInstance() returns null before the Application has
     * been created.
     */
    private static BaseApplication instance;
    public static BaseApplication getInstance() {
        return instance;
    }
    public boolean isUmInitialized() {
        return umInitialized;
    }

    //读取GAME_ENTRY并注册Activity生命周期回调
    @Override
    public void onCreate() {
        // The instance is set before super.onCreate() and Utils.init(), so getInstance()
        // is already non-null while the rest of startup runs.
        BaseApplication.instance = this;
        super.onCreate();
        Utils.init(this);
        // Umeng starts here only if consent was already stored as true; otherwise
        // initUmengIfNeeded must be called after the user agrees.
        if(Prefs.getBoolean("PRIVACY_KEY",false)){
            initUmeng();
        }
        // Runs whether or not consent was given, so union SDK initialization does not wait for the
        // privacy flag.
        initGameEntry();
    }

    /**
     * Index 0 holds the general device id and index 1 the MAC. Both are assigned only after both
     * reads succeed, so a null context or any exception leaves both entries null.
     */
    public static String[] getDeviceIds(Context context) {
        String[] deviceIds = new String[2];
        if (null != context) {
            try {
                String imei = DeviceConfig.getDeviceIdForGeneral(context);
                String mac = DeviceConfig.getMac(context);
                deviceIds[0] = imei;
                deviceIds[1] = mac;
            } catch (Exception e) {
                //ignore
            }
        }
        return deviceIds;
    }

    /**
     * Fully-qualified class name of the activity that triggers initUnionSdk; it can end up null
     * when no launcher activity resolves, and TextUtils.isEmpty treats that like empty.
     */
    private String gameEntry = "";

    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                if (!TextUtils.isEmpty(gameEntry)) {
                    // A match on the class name runs initUnionSdk each time such an activity is
                    // created, including re-creations.
                    if (activity.getClass().getName().equals(gameEntry)) {
                        // 仅在主进程中初始化
                        if ( getPackageName().equals(getCurrentProcessName(BaseApplication.this)) ) {
                            initUnionSdk(activity);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume and pause are reported by hand for every activity, which pairs with the
            // MANUAL page-collection mode set in initUmeng.
            MobclickAgent.onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            MobclickAgent.onPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * metaData is null when the manifest has no meta-data, and the resulting exception resets
     * gameEntry to empty. The launcher activity is then used as the fallback. The callbacks are
     * registered only after gameEntry is resolved.
     */
    protected void initGameEntry() {
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            gameEntry = appInfo.metaData.getString("GAME_ENTRY");
        } catch (Exception e) {
            e.printStackTrace();
            gameEntry = "";
        }
        if (TextUtils.isEmpty(gameEntry)) {
            gameEntry = getLauncherActivity(getPackageName(), this);
        }
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void initUnionSdk(Activity activity){
        // A missing asset throws inside the try and is only printed, so the union SDK then stays
        // uninitialized. The raw JSON text is passed on unparsed.
        try (InputStream is = getAssets().open("UnionConfig.json")) {
            String jsonCfg = readStream(is);
            if(!TextUtils.isEmpty(jsonCfg)){
                Utils.getInstance();
                // Utils falls back to the activity as its context only when it has none.
                if(Utils.getContext() == null){
                    Utils.init(activity);
                }
                UnionSdkUtils.init(jsonCfg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUmeng() {
        // Outside the main process nothing happens and umInitialized stays false.
        if (getPackageName().equals(getCurrentProcessName(this))) {
            LogUtil.log(tag, "Base Init");
            UMConfigure.setLogEnabled(true);
            String umKey = "";
            String umChannel = "";
            try {
                ApplicationInfo appInfo = this.getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                umKey = appInfo.metaData.getString("UM_KEY");
                umChannel = appInfo.metaData.getString("UM_CHANNEL");
            } catch (Exception e) {
                e.printStackTrace();
                umKey = "";
                umChannel = "";
            }
            // The manifest UM_KEY takes priority; the config file is read only when it is empty.
            // When the file supplies a key, its UMChannel replaces any manifest channel, even a
            // null one.
            if(TextUtils.isEmpty(umKey)){
                try (InputStream is = getAssets().open("UnionConfig.json")) {
                    String jsonCfg = readStream(is);
                    if(!TextUtils.isEmpty(jsonCfg)){
                        Gson gson = new Gson();
                        Config cfg = gson.fromJson(jsonCfg,Config.class);
                        if(cfg != null && !TextUtils.isEmpty(cfg.UMKey)){
                            umKey = cfg.UMKey;
                            umChannel = cfg.UMChannel;
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            // With no key from either source, the flag stays false, so a later initUmengIfNeeded
            // call tries again.
            if(TextUtils.isEmpty(umKey)){
                LogUtil.log(tag,"友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            }else{
                UMConfigure.init(this, umKey,umChannel,UMConfigure.DEVICE_TYPE_PHONE,null);
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                umInitialized = true;
            }
        }
    }

    /**
     * 如果同意协议，需要手动调用
     */
    public void initUmengIfNeeded(){
        // A call made before consent, or made outside the main process, leaves the flag false and
        // is harmless to repeat.
        if(!umInitialized){
            initUmeng();
        }
    }

    //通过包名获取启动Activity
    private String getLauncherActivity(String pkg, Context context) {
        PackageInfo pi = null;
        try {
            // An unknown package leaves pi null, and the method returns null.
            pi = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            return null;
        }

        // Resolves the package's MAIN/LAUNCHER activity and returns its class name. Returns null
        // when the package info cannot be read or the package has no launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pi.packageName);

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(intent, 0);

        // When several launcher activities exist, the first one returned by queryIntentActivities
        // is used.
        ResolveInfo resolveInfo = apps.isEmpty() ? null : apps.iterator().next();

        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Line terminators are dropped and the lines are joined directly, so "{\n\"a\":1\n}" becomes
     * "{\"a\":1}". Bytes are decoded with the platform default charset.
     */
    private String readStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String str = null;
        StringBuffer buffer = new StringBuffer("");
        while( (str=bufferedReader.readLine()) !=null ){
            buffer.append(str);
        }
        return buffer.toString();
    }

    private String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            String processName = null;
            // The pid matches at most one entry. When no entry matches or an exception occurs,
            // null is returned, and callers comparing it with getPackageName() treat that as not
            // the main process.
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {

                if (process.pid == pid) {
                    processName = process.processName;

                }
            }
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
