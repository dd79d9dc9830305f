/*
 * Enforces real-name authentication and a daily play limit for minors on the game's entry
 * activity. onResume shows a forced auth dialog once privacy is accepted and auth is missing,
 * unless API auth is set. For authenticated users under 18 it also schedules limitTask for
 * whatever is left of the day's 90 minutes. onPause cancels that task and adds the session to the
 * day's total kept in preferences. A successful dialog stores the encrypted birth-date digits and
 * the auth flag, retries the ad init, then calls onPause and onResume so the timer starts under
 * the new state.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellador.common.utils.ContextHolder;
import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.PrefUtils;
import com.mellador.common.utils.TimeUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/**
 * 实名认证与未成年人游戏时长限制
 */
public class AuthManager {
    /**
     * 未成年人每日可玩时长：90分钟
     */
    public static final long DAILY_PLAY_LIMIT = 90 * 60 * 1000L;
    /**
     * One weight per each of the first 17 ID digits. The weighted sum mod 11 indexes
     * ID_CHECK_CODES to give the expected last character. For example, a sum of 189 gives 189 % 11
     * = 2, and charAt(2) is 'X'.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * When true, onResume never shows the dialog, but the minor timer still runs.
     */
    private boolean useApiAuth = false;
    /**
     * When true, isValidId skips the check-digit step; length, digits and birth date are still
     * checked.
     */
    private boolean testAuth = false;
    /**
     * Kept so a second onResume does not stack another dialog while one is showing, and so
     * onDestroy can dismiss it.
     */
    private AlertDialog authDialog;
    private AlertDialog playLimitDialog;
    /**
     * Uptime at the last counted resume. Zero means no session is open, so onPause adds nothing.
     */
    private long resumeTime = 0;
    /**
     * Bound to the main looper, so limitTask runs on the UI thread that showPlayTimeLimitDialog
     * needs for building views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable limitTask = new Runnable() {
        @Override
        public void run() {
            // Saves the session first, so the day's total holds the full limit before the game is
            // stopped.
            onPause();
            showPlayTimeLimitDialog();
        }
    };

    public static AuthManager getInstance() {
        // The instance is built once, when SingletonHolder is first loaded on the first call.
        return SingletonHolder.instance;
    }

    private static final class SingletonHolder {
        private static final AuthManager instance = new AuthManager();
    }

    private AuthManager() {
    }

    public void setUseApiAuth(boolean useApiAuth) {
        this.useApiAuth = useApiAuth;
    }

    public void setTestAuth(boolean testAuth) {
        this.testAuth = testAuth;
    }

    public boolean isAuthRequired() {
        return !CommonSdk.isUserAuth();
    }

    /**
     * 入口Activity恢复：需要时弹出强制认证，未成年人开始计时
     */
    public void onResume() {
        // The dialog is shown only after privacy is accepted, so it never appears over the privacy
        // screen.
        if (!useApiAuth && CommonSdk.isPrivacyAccept() && isAuthRequired()) {
            showAuthDialog(true, false);
        }
        if (CommonSdk.isUserAuth() && CommonSdk.getUserAge() < 18) {
            resumeTime = SystemClock.uptimeMillis();
            // Clears any pending task, so repeated resumes leave exactly one deadline queued.
            handler.removeCallbacks(limitTask);
            // With 60 minutes played today, the delay is 5,400,000 − 3,600,000 = 1,800,000 ms.
            // Once the limit is reached the delay is 0 and the task runs at once.
            handler.postDelayed(limitTask, Math.max(0, DAILY_PLAY_LIMIT - getTodayPlayTime()));
        }
    }

    /**
     * 入口Activity暂停：把本次时长加到当天累计
     */
    public void onPause() {
        // Cancelled first, so a pause just before the deadline cannot be followed by the dialog.
        handler.removeCallbacks(limitTask);
        if (resumeTime > 0) {
            // The saved total is the day's stored time plus this session. A session that runs past
            // midnight finds no record for the new date and is counted wholly to the new day.
            long played = getTodayPlayTime() + SystemClock.uptimeMillis() - resumeTime;
            // Stored as "<date>_<milliseconds>", for example "<today>_1800000" for 30 minutes,
            // which getTodayPlayTime reads back.
            PrefUtils.putString("PLAY_TIME_DAILY", TimeUtils.getCurrentDate() + "_" + played);
            resumeTime = 0;
        }
    }

    public void onDestroy() {
        // Saves the open session before the dialog goes, so the time is not lost when the activity
        // dies.
        onPause();
        if (authDialog != null) {
            authDialog.dismiss();
        }
    }

    /**
     * 当天已玩时长（毫秒），记录不是今天的按0算
     */
    long getTodayPlayTime() {
        String cache = PrefUtils.getString("PLAY_TIME_DAILY", "");
        String today = TimeUtils.getCurrentDate();
        // A record from any other day fails this prefix test and counts as zero, which is how the
        // total resets each day.
        if (cache.startsWith(today + "_")) {
            try {
                // Parses the part after "<today>_". An unreadable number falls through to 0.
                return Long.parseLong(cache.substring(today.length() + 1));
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * @param force  true时对话框不能关闭
     * @param second 未使用
     */
    public void showAuthDialog(final boolean force, boolean second) {
        // Uses the activity now in front, so the dialog sits over whatever screen is showing. With
        // none, or one finishing, no dialog is shown.
        final Activity activity = ContextHolder.getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so this check and the assignment below cannot interleave
                // with another call.
                if (authDialog != null && authDialog.isShowing()) {
                    return;
                }
                View view = LayoutInflater.from(activity).inflate(R.layout.dlg_auth, null);
                final EditText etName = (EditText) view.findViewById(R.id.et_name);
                final EditText etId = (EditText) view.findViewById(R.id.et_id_number);
                authDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setView(view)
                        .setCancelable(!force)
                        .create();
                view.findViewById(R.id.btn_auth).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = etName.getText().toString().trim();
                        // Upper-casing lets a lowercase x match the 'X' check code.
                        String id = etId.getText().toString().trim().toUpperCase();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(id)) {
                            Toast.makeText(activity, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!isValidId(id)) {
                            Toast.makeText(activity, "身份证号码不正确", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // Keeps only characters 7 to 14, the birth date that isValidId
                            // checked. If encryption throws, nothing is stored and the dialog
                            // stays open.
                            PrefUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt(id.substring(6, 14)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // The flag is written only after the identity is saved, so a failed save
                        // never marks the user as authenticated.
                        PrefUtils.putBoolean("REAL_NAME_AUTH", true);
                        authDialog.dismiss();
                        Toast.makeText(activity, "实名认证成功", Toast.LENGTH_SHORT).show();
                        // Retries the ad init that was held back before auth.
                        initAdv();
                        onPause();
                        // onPause closes any open session and onResume reopens it, so the minor
                        // timer starts from now.
                        onResume();
                    }
                });
                authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                authDialog.show();
            }
        });
    }

    /**
     * 18位，第7-14位为有效出生日期，非测试模式下校验末位校验码
     */
    private boolean isValidId(String id) {
        // Needs 18 characters, with the first 17 all digits. The last may be a digit or 'X'; only
        // the checksum decides which is valid.
        if (id.length() != 18 || !id.substring(0, 17).matches("\\d{17}")) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // Strict parsing rejects impossible dates such as month 13 or February 30 instead of
            // rolling them over.
            format.setLenient(false);
            // A birth date after the current moment is rejected.
            if (format.parse(id.substring(6, 14)).getTime() > System.currentTimeMillis()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        if (testAuth) {
            return true;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The last character must equal the code chosen by the weighted sum; see ID_WEIGHTS.
        return id.charAt(17) == ID_CHECK_CODES.charAt(sum % 11);
    }

    /**
     * 认证前被拦下的广告初始化
     */
    private void initAdv() {
        try {
            // Called by reflection, so the common module has no compile-time link to the union
            // SDK. If the class is absent or the call throws, nothing happens.
            Class clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
            Method method = clazz.getMethod("initAdv");
            method.invoke(null);
        } catch (Exception e) {
        }
    }

    /**
     * Called only from limitTask on the main looper, so it builds views without runOnUiThread.
     */
    private void showPlayTimeLimitDialog() {
        final Activity activity = ContextHolder.getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dlg_play_time_limit, null);
        ((TextView) view.findViewById(R.id.tv_tips)).setText("您今日游戏时间已满90分钟，根据国家规定，未成年人今日无法继续游戏");
        view.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLimitDialog.dismiss();
                // 结束游戏
                Activity game = ContextHolder.getActivity() != null ? ContextHolder.getActivity() : activity;
                game.finish();
            }
        });
        // Not cancellable: the button is the only way out, and it ends the game.
        playLimitDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(view)
                .setCancelable(false)
                .create();
        playLimitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playLimitDialog.show();
    }
}
