/*
 * Coordinates first-run privacy consent, runtime permission checks and recharge limits for minors.
 * init passes settings by reflection to an optional class, then showPrivacy either opens
 * PrivacyActivity or, if consent is already stored, runs the accepted path directly; agreeing in
 * that activity reaches the same path through privacyListener. The accepted path syncs state and
 * posts a permission check to the main handler, which either calls stateCallback at once or opens
 * RequestActivity. Recharge checks combine an age derived from a stored encrypted value with a
 * per-month total kept in preferences, and rechargeSuccess must be called after each payment to
 * keep that total current.
 */
package com.mellador.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.callback.PrivacyCallback;
import com.mellador.common.listener.PrivacyListener;
import com.mellador.common.listener.SdkStateCallback;
import com.mellador.common.utils.AnalyticsEvent;
import com.mellador.common.utils.ContextHolder;
import com.mellador.common.utils.PrefUtils;
import com.mellador.common.utils.TimeUtils;
import com.mellador.common.utils.CryptoUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommonSdk {

    /**
     * Built with the activity that needs it and reused while that activity is the top one; later
     * calls there only replace the text.
     */
    private static AlertDialog timeLimitDialog;

    public static SdkStateCallback stateCallback = new SdkStateCallback() {
        @Override
        public void onPermissionGranted() {
            ContextHolder.onEvent(AnalyticsEvent.PERMISSION_GRANTED);
            BaseApplication baseApplication = BaseApplication.getInstance();
            // Ad init is held back while real-name auth is enabled and still required; the
            // reflective call runs only when either check is false.
            if (baseApplication.isRealNameAuth() && AuthManager.getInstance().isAuthRequired()) {
                return;
            }
            try {
                Class clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                Method method = clazz.getMethod("initAdv");
                // initAdv is static, so the target is null; any failure, including the class or
                // method being absent, is caught and nothing further happens.
                method.invoke(null);
            } catch (Exception e) {}
        }

        @Override
        public void onPermissionRequest() {
            ContextHolder.onEvent(AnalyticsEvent.PERMISSION_REQUEST);
        }

        @Override
        public void onPermissionResult() {
            ContextHolder.onEvent(AnalyticsEvent.PERMISSION_RESULT);
            BaseApplication baseApplication = BaseApplication.getInstance();
            // Same gate and reflective call as onPermissionGranted, after logging the result event
            // instead.
            if (baseApplication.isRealNameAuth() && AuthManager.getInstance().isAuthRequired()) {
                return;
            }
            try {
                Class clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                Method method = clazz.getMethod("initAdv");
                method.invoke(null);
            } catch (Exception e) {}
        }

    };

    /**
     * Called from PrivacyActivity's agree button; storing PRIVACY_KEY first means later
     * showPrivacy calls take the already-accepted branch instead of reopening the activity.
     */
    public static PrivacyListener privacyListener = new PrivacyListener() {
        @Override
        public void onPrivacyAgree() {
            PrefUtils.putBoolean("PRIVACY_KEY", true);
            ContextHolder.onEvent(AnalyticsEvent.PRIVACY_ACCEPT);
            if (privacyCallback != null) {
                privacyCallback.onPrivacyAccept();
            }
            // Same three steps as showPrivacy's accepted branch, so a fresh agreement and a stored
            // one lead to identical follow-up.
            CommonSdk.getInstance().onPrivacyAccepted();
        }
    };

    public static CommonSdk getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class-initialization
     * locking ensures a single construction even under concurrent first calls.
     */
    private static final class SingletonHolder {
        private static final CommonSdk instance = new CommonSdk();
    }

    private CommonSdk() {

    }

    /**
     * The finally block runs showPrivacy whether or not the reflective init succeeded, so the
     * consent flow does not depend on the optional class being present.
     */
    public void init(String settings) {
        try {
            Class clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
            Method method = clazz.getMethod("init", String.class);
            method.invoke(null, settings);
        } catch (Exception e) {
        } finally {
            showPrivacy();
        }

    }

    /**
     * Created lazily from the ContextHolder context's main looper; if that context is still null
     * at the first call, a NullPointerException is thrown.
     */
    private Handler mainHandler;

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(ContextHolder.getContext().getMainLooper());
        }

        return mainHandler;
    }

    public static void showPrivacy() {
        try {
            Context mainContext = ContextHolder.getContext();
            // With no context yet, nothing is posted and the consent flow does not start.
            if (mainContext != null) {
                getInstance().getMainHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!PrefUtils.getBoolean("PRIVACY_KEY", false)) {
                                        // 弹窗提示
                                        Intent intent = new Intent(ContextHolder.getContext(), PrivacyActivity.class);
                                        // NEW_TASK is needed because the holder's context may not
                                        // be an activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ContextHolder.getContext().startActivity(intent);
                                    } else {
                                        // 已经接受，直接执行后续操作
                                        ContextHolder.onEvent(AnalyticsEvent.PRIVACY_ACCEPT);
                                        if (privacyCallback != null) {
                                            privacyCallback.onPrivacyAccept();
                                        }
                                        CommonSdk.getInstance().onPrivacyAccepted();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the flag is unset and when reading it throws.
     */
    public static boolean isPrivacyAccept() {
        try {
            if (PrefUtils.getBoolean("PRIVACY_KEY", false)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Single slot: registerCallback replaces any earlier callback, and passing null turns the
     * acceptance notification off.
     */
    private static PrivacyCallback privacyCallback;

    public static void registerCallback(PrivacyCallback callback) {
        privacyCallback = callback;
    }

    /**
     * Reached from both the agree path and the already-accepted path; requestPermission posts the
     * check, so it runs after the current main-thread task finishes.
     */
    private void onPrivacyAccepted() {
        BaseApplication.getInstance().syncUmState();
        requestPermission();
    }

    /**
     * Request missing permissions
     *
     * @param context context
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions(Context context) {
        // Collects each of the four checked permissions that is not yet granted; the list only
        // decides which branch runs below and is not passed on.
        List<String> permissions = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Nothing missing means the request screen is skipped and the granted callback fires at
        // once.
        if (permissions.size() == 0) {
            // 直接初始化广告sdk
            if (stateCallback != null) {
                stateCallback.onPermissionGranted();
            }
        } else {
            // 进入申请详情界面
            try {
                // The intent is built from the holder context but started on the passed one;
                // checkPermissions passes that same holder context.
                Intent intent = new Intent(ContextHolder.getContext(), RequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPermissions() {
        // Below API 23 permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions(ContextHolder.getContext());
        } else {
            // 直接初始化广告sdk
            if (stateCallback != null) {
                stateCallback.onPermissionGranted();
            }
        }
    }

    public static void requestPermission() {
        try {
            // Posting moves the check onto the main thread whatever thread the caller is on.
            getInstance().getMainHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            getInstance().checkPermissions();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回用户是否认证
     *
     * @return 返回true表示用户已认证
     */
    public static boolean isUserAuth() {
        return PrefUtils.getBoolean("REAL_NAME_AUTH", false);
    }

    /**
     * 返回用户年龄
     */
    public static int getUserAge() {
        // Stays 0 when nothing is stored, when decryption or parsing fails, or when the current
        // date is empty, so a user with no stored identity counts as under 8 in rechargeConfirm.
        int age = 0;
        String userIdentified = PrefUtils.getString("USER_IDENTIFIED", "");
        if (!TextUtils.isEmpty(userIdentified)) {
            try {
                String privacyStr = CryptoUtils.decrypt(userIdentified);
                // Only the first four characters of the decrypted value are read as a year, and
                // age is a plain difference of years, so a stored year four below the current one
                // gives 4 whatever the month.
                int year = Integer.parseInt(privacyStr.substring(0, 4));
                String currentDate = TimeUtils.getCurrentDate();
                if (!TextUtils.isEmpty(currentDate)) {
                    // Takes the text before the first hyphen of the current date as the year.
                    int currentYear = Integer.parseInt(currentDate.split("-")[0]);
                    age = currentYear - year;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
            }
        }

        return age;
    }

    /**
     * 显示认证UI
     */
    public static void showAuth() {
        AuthManager.getInstance().showAuthDialog(false, false);
    }

    /**
     * 充值检测，包括身份检测，年龄限制等
     *
     * @param amount 充值金额
     * @return 返回true标识可以开始充值
     */
    public static boolean rechargeConfirm(int amount) {
        boolean ok = false;
        int age = getUserAge();
        int singleLimit = 0, accLimit = 0;
        // Age bands: under 8 is always refused with a message; 8 to 15 and 16 to 17 each get a
        // single-payment cap and a monthly cap; 18 and over pass with no further check.
        if (age < 8) {
            // 不允许充值
            ok = false;
            showTimeLimitDialog("您未满8周岁，无法充值！");
        } else if (age >= 8 && age < 16) {
            // 每月充值上限200元（含本数），单次充值金额最高50元；
            singleLimit = 5000;
            // 5000 and 20000 pair with the 50 and 200 limits in the comment above, so amount is
            // counted in hundredths of that unit.
            accLimit = 20000;
            ok = false;
        } else if (age >= 16 && age < 18) {
            // 每月充值上限400元（含本数），单次充值金额最高100元；
            singleLimit = 10000;
            accLimit = 40000;
            ok = false;
        } else {
            // 允许充值
            ok = true;
        }

        // Only the two middle bands set accLimit, so adults and under-8s skip this block and keep
        // the ok set above. Example: age 12, monthly 18000, amount 3000 passes the 5000 single
        // cap, but 21000 exceeds 20000, so the result is false with the monthly message.
        if (accLimit > 0) {
            int monthly = getMonthlyRecharge();
            if (amount <= singleLimit && monthly + amount <= accLimit) {
                ok = true;
            } else {
                ok = false;
                // When both caps are broken the single-payment message is the one shown; the caps'
                // exact values pick which age text appears.
                if (amount > singleLimit) {
                    if (singleLimit == 5000) {
                        showTimeLimitDialog("您未满16周岁，单次充值金额不得超过50元");
                    } else if (singleLimit == 10000) {
                        showTimeLimitDialog("您未满18周岁，单次充值金额不得超过100元");
                    }
                } else if (monthly + amount > accLimit) {
                    if (accLimit == 20000) {
                        showTimeLimitDialog("您未满16周岁，每月充值金额累计不得超过200元，未成年账号充值金额已达上限，无法充值");
                    } else if (accLimit == 40000) {
                        showTimeLimitDialog("您未满18周岁，每月充值金额累计不得超过400元，未成年账号充值金额已达上限，无法充值");
                    }

                }
            }
        }

        return ok;
    }

    private static void showTimeLimitDialog(final String tips) {
        // Without a top activity no dialog is shown; otherwise the dialog is built or reused on
        // that activity's UI thread.
        final Activity activity = ContextHolder.getTopActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            return;
                        }

                        // The activity may start finishing before this runnable runs; the dialog
                        // is then skipped.
                        if (activity.isFinishing()) {
                            return;
                        }

                        TextView tvTips = null;
                        // A dialog built on an earlier activity cannot show on this one, so a new
                        // one is built.
                        if (timeLimitDialog == null || timeLimitDialog.getOwnerActivity() != activity) {
                            View view = LayoutInflater.from(activity).inflate(R.layout.dlg_play_time_limit, null);
                            // 关闭退出提示
                            view.findViewById(R.id.tv_exit_tips).setVisibility(View.GONE);
                            TextView tvSure = (TextView) view.findViewById(R.id.btn_sure);
                            tvTips = (TextView) view.findViewById(R.id.tv_tips);
                            timeLimitDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                    .setView(view)
                                    .setCancelable(false)
                                    .create();
                            timeLimitDialog.setOwnerActivity(activity);
                            tvSure.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (timeLimitDialog != null) {
                                                timeLimitDialog.dismiss();
                                            }
                                        }
                                    }
                            );
                            // A transparent window background lets the layout's own background
                            // show.
                            timeLimitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            timeLimitDialog.show();
                        } else {
                            // On reuse the tips view is looked up again, because tvTips is a local
                            // that is only set in the build branch.
                            tvTips = (TextView) timeLimitDialog.findViewById(R.id.tv_tips);
                            if (!timeLimitDialog.isShowing()) {
                                timeLimitDialog.show();
                            }
                        }

                        // Tips are parsed as HTML; an empty string leaves whatever text the view
                        // already had.
                        if (!TextUtils.isEmpty(tips)) {
                            tvTips.setText(Html.fromHtml(tips));
                        }
                    }
                }
        );
    }

    /**
     * Writes the current yyyyMM plus the running total; a first payment in a new month stores just
     * that amount, because getMonthlyRecharge returns 0 for an entry from an earlier month.
     */
    public static void rechargeSuccess(int amount) {
        int monthly = getMonthlyRecharge();
        PrefUtils.putString("WONDER_SDK_RECHARGE_MONTHLY", new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis()) + "_" + (monthly + amount));
    }

    /**
     * Reads the stored yyyyMM_total value; a different month, an empty value or a malformed entry
     * yields 0, which is what resets the cap each month. Example: an entry from last month holding
     * 15000 reads as 0 now.
     */
    private static int getMonthlyRecharge() {
        int ret = 0;
        String cache = PrefUtils.getString("WONDER_SDK_RECHARGE_MONTHLY", "");
        if (!TextUtils.isEmpty(cache)) {
            try {
                String oldMonth = cache.split("_")[0];
                String oldAcc = cache.split("_")[1];
                String curMonth = new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis());
                if (oldMonth.equals(curMonth)) {
                    ret = Integer.parseInt(oldAcc);
                }
            } catch (Exception e) {

            }
        }

        return ret;
    }
}
