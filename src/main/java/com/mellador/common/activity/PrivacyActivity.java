/*
 * Shows the consent screen that CommonSdk.showPrivacy opens when no acceptance is stored: a
 * transparent-backed activity with linked terms and privacy text and two buttons. Agreeing
 * finishes the activity and hands off to CommonSdk.privacyListener, which records acceptance and
 * continues setup. Declining only shows a notice, and the back key is consumed, so agreeing is the
 * only user action that closes the screen.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.utils.LinkSpan;

/**
 * 首先弹出展示的隐私授权
 */
public class PrivacyActivity extends Activity {

    /**
     * setFlags with this mask sets the draws-bar-backgrounds flag and clears translucent status,
     * which setStatusBarColor needs in order to take effect; below API 21 nothing changes.
     */
    public void setStatusBarColor(int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //取消状态栏透明，并把状态栏设为可绘制模式
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(colorResId));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy);
        // 透明背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStatusBarColor(android.R.color.transparent);
        // In landscape the wrapper is narrowed to 300 dp, converted to pixels by display density;
        // at density 2 that is 600 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View view = findViewById(R.id.fl_wrapper);
            view.getLayoutParams().width = (int) (300 * getResources().getDisplayMetrics().density);
        }

        // 构建带链接的协议文本
        SpannableString contract = new SpannableString("服务协议");
        // The span range 0 to 4 covers the whole four-character link word; both colors passed to
        // LinkSpan are the same.
        contract.setSpan(new UrlClickListener("http://www.company.example/#/terms", Color.parseColor("#db563f"), Color.parseColor("#db563f")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString policy = new SpannableString("隐私政策");
        policy.setSpan(new UrlClickListener("http://www.company.example/#/privacy", Color.parseColor("#db563f"), Color.parseColor("#db563f")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("我们最近更新了");
        builder.append(contract);
        builder.append("和");
        builder.append(policy);
        builder.append("：\n" +
                "\n" +
                "点击下面的同意，即表示您确认您已阅读且理解服务协议和隐私政策，并同意接受此限制。\n" +
                "\n" +
                "如果您有任何问题，意见或投诉，请通过电子邮件support@company.example与我们联系。");

        findViewById(R.id.union_btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Declining only explains that consent is required; the activity stays
                            // open and the choice is offered again.
                            new AlertDialog.Builder(PrivacyActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setMessage("您需要同意使用条款和隐私政策才能继续游戏")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        findViewById(R.id.union_btn_sure).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finish only schedules closing, so the listener still runs within this
                        // click; it persists acceptance and starts the permission step.
                        finish();
                        if (CommonSdk.privacyListener != null) {
                            CommonSdk.privacyListener.onPrivacyAgree();
                        }
                    }
                }
        );
        TextView tv = (TextView) findViewById(R.id.msg);
        tv.setText(builder);
        // LinkMovementMethod is needed for the clickable spans in the text to receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed here and onBackPressed is empty, so the back key cannot
        // dismiss the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // 拦截返回键
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

    }


    /**
     * Span that opens its URL in whichever app handles ACTION_VIEW.
     */
    public class UrlClickListener extends LinkSpan {

        private String url;

        public UrlClickListener(String url, int bgColor, int textColor) {
            super(bgColor, textColor, true);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Checking resolveActivity first avoids ActivityNotFoundException when no app can open
            // the link; the tap then does nothing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

}
