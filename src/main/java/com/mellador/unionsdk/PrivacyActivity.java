/*
 * Shows a full-screen, transparent privacy and terms notice built from the dlg_privacy layout. The
 * message embeds two clickable links, each opening its address in whatever app handles VIEW
 * intents. Cancel only shows an alert saying consent is required. Agreeing finishes the activity
 * and then calls onAccepted on the SdkCallback passed in the "cb" extra. The back key is
 * swallowed, so agreeing is the only way out.
 */
package com.mellador.unionsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellador.common.utils.LinkSpan;

/*
    弹出隐私政策提醒，点击同意后关闭页面并回调，点击否则提示必须同意
    */
public class PrivacyActivity extends TestBaseActivity {

    /**
     * Takes a color resource id, not a color value. On API 21 and above, setFlags with that mask
     * sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clears FLAG_TRANSLUCENT_STATUS before the status
     * bar color is applied. Below API 21 it does nothing.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    private SdkCallback callback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStatusBarColor(android.R.color.transparent);

        // The extra must be an SdkCallback; any other Serializable type makes the cast throw.
        if(getIntent() != null && getIntent().getSerializableExtra("cb")!=null){
            callback = (SdkCallback) getIntent().getSerializableExtra("cb");
        }

        //隐私政策内容
        StringBuilder sb = new StringBuilder();
        //隐私保护免责条款
        sb.append("：\n\n");
        sb.append("点击下面的同意，即表示您确认您已阅读且理解服务协议和隐私政策，并同意接受此限制。\n\n");

        // The contact sentence is appended only when the config flag equals exactly 1.
        if(UnionSdkUtils.getInstance().getConfig().privacyShowContract == 1){
            sb.append("如果您有任何问题，意见或投诉，请通过电子邮件contact@mail.example与我们联系。");
        }

        String privacy = sb.toString();

        SpannableString ss1 = new SpannableString("服务协议");
        //定义该span的点击事件
        UrlSpan clickableSpan = new UrlSpan("http://legal.example/#/terms",
                Color.parseColor("#db563f"), Color.parseColor("#db563f"));
        //整个词可点击
        ss1.setSpan(clickableSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss2 = new SpannableString("隐私政策");
        //定义该span的点击事件
        clickableSpan = new UrlSpan("http://legal.example/#/privacy",
                Color.parseColor("#db563f"), Color.parseColor("#db563f"));
        //整个词可点击
        ss2.setSpan(clickableSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Final order is the intro, the terms link, the connector, the privacy link and then the
        // body text built above.
        SpannableStringBuilder spanble = new SpannableStringBuilder();
        spanble.append("我们最近更新了");
        spanble.append(ss1);
        spanble.append("和");
        spanble.append(ss2);
        spanble.append(privacy);

        //点击“否” 提示必须同意才能继续
        findViewById(R.id.union_btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The alert is not cancelable, and its button only dismisses it, so the notice
                // stays on screen.
                AlertDialog alertDialog = new AlertDialog.Builder(PrivacyActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setMessage("您需要同意使用条款和隐私政策才能继续游戏")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            }
        });
        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is called before the callback. A missing callback still closes the
                // screen without reporting consent.
                PrivacyActivity.this.finish();
                if (callback != null) {
                    callback.onAccepted();
                }
            }
        });

        TextView tv = (TextView) findViewById(R.id.msg);
        tv.setText(spanble);

        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * As an inner class, it uses the enclosing activity's package manager and startActivity. When
     * no app resolves the VIEW intent, a tap does nothing.
     */
    public class UrlSpan extends LinkSpan {
        private String url;

        public UrlSpan(String url, int normalColor, int pressColor) {
            super(normalColor, pressColor, true);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri data = Uri.parse(this.url);
            intent.setData(data);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    //代码禁止返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key-down; together with the empty onBackPressed, back never closes the
        // notice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //禁止返回键
    @Override
    public void onBackPressed() {
    }
}
