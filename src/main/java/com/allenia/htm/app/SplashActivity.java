/*
 * Launch gate that asks for privacy-policy consent before the main screen opens. A first-start
 * flag in private preferences chooses the path. If the flag is still true, a non-cancelable dialog
 * shows the consent text with a tappable policy link and two buttons. Agreeing stores false and
 * opens MainActivity. Declining only closes this activity. If the flag is false, MainActivity
 * starts at once. The back key is swallowed, so the dialog buttons are the only way out.
 */
package com.allenia.htm.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {
    /**
     * Built dialog, kept in a field so the button lambdas can dismiss it; it is assigned before
     * show(), so it is set by the time a button can be tapped.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set, so this activity shows nothing of its own besides the dialog.
        checkFirstStart();
    }

    /**
     * Shows the consent dialog on the first start and otherwise goes on to MainActivity. The flag
     * defaults to true when it was never written, so a fresh install or cleared app data shows the
     * dialog again.
     */
    public void checkFirstStart() {
        // The same preferences object is captured by the agree handler, which writes the flag
        // there.
        final SharedPreferences sp = getSharedPreferences("NB_FIRST_START",
                MODE_PRIVATE);// 私有数据
        boolean isFirstStart = sp.getBoolean("FIRST_START", true);// 取得相应的值，如果没有该值，说明还未写入
        if (isFirstStart) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView textView = new TextView(SplashActivity.this);
            textView.setText(Html.fromHtml("<font color='#000000'>隐私政策</font>"));
            textView.setPadding(0, 30, 0, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18f);
            textView.setTextColor(Color.BLACK);
            //LinearLayout
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Non-cancelable, so outside taps and back do not dismiss the dialog and the user must
            // pick a button.
            builder.setCustomTitle(textView).setCancelable(false);
            //创建一个SpannableString对象
            SpannableStringBuilder textBuilder = new SpannableStringBuilder();
            String FIRST_CONTENT = "欢迎您使用一和健康APP，根据个人信息安全规范的要求，尊重并保护用户的个人隐私安全，请您在使用前仔细阅读";
            String FINAL_CONTENT = "条款，同意后开启我们的服务。";
            String LINK_NAME = "《隐私政策》";
            // Spans cover the whole link text, index 0 to its length; exclusive bounds keep the
            // text appended after it from joining the span.
            SpannableString spannableString = new SpannableString(LINK_NAME);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens the policy page through ACTION_VIEW in whatever app handles web links.
                    Uri uri = Uri.parse("https://private.example/privates/privacy-android.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0064FF")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Subclassed only to clear the underline flag on the paint when this range is drawn.
            spannableString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, spannableString.length(), 0); //去掉下划线
            // Append order puts the link between the two sentences.
            textBuilder.append(FIRST_CONTENT);
            textBuilder.append(spannableString);
            textBuilder.append(FINAL_CONTENT);

            //创建一个TextView对象
            TextView contentView = new TextView(this);
            // Without LinkMovementMethod the ClickableSpan would never get taps.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            //在contentView中设置的各种属性来自于textBuilder上次被修改后的值，当对textBuilder进行添加、修改和删除操作时，
            // 记得删除上次的text设置即contentView.setText(textBuilder)放在修改textBuilder的语句之后
            contentView.setText(textBuilder);
            // Pressed-link highlight is white, matching the white dialog background so the press
            // shows no colored block.
            contentView.setHighlightColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            contentView.setPadding(50, 0, 50, 0);
            contentView.setTextSize(16);
            contentView.setLineSpacing(8, 1);
            contentView.setTextColor(Color.parseColor("#000000"));
            linearLayout.addView(contentView);

            Button declineButton = new Button(this);
            declineButton.setText("不同意");
            declineButton.setTextColor(Color.parseColor("#979797"));
            declineButton.setBackgroundColor(Color.TRANSPARENT);
            // Declining leaves the flag untouched, so the dialog shows again on the next launch
            // and the main screen never opens.
            declineButton.setOnClickListener(view -> {
                dialog.dismiss();
                finish();
            });
            linearLayout.addView(declineButton);

            Button agreeButton = new Button(this);
            agreeButton.setText("同意");
            agreeButton.setTextColor(Color.parseColor("#ffffff"));
            agreeButton.setBackgroundColor(Color.parseColor("#00B998"));
            agreeButton.setOnClickListener(view -> {
                // apply() writes in the background; once stored, later launches take the else
                // branch.
                sp.edit().putBoolean("FIRST_START", false).apply();// 规则下次启动时不会运行
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
            });
            linearLayout.addView(agreeButton);
            //设置主线性布局内容
            builder.setView(linearLayout);
            dialog = builder.create();
            // The dialog is shown before its window attributes are copied and changed below.
            dialog.show();
            //设置弹框样式
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Dialog width is 80% of the screen width, e.g. a 1080 px wide display gives 864 px.
            params.width = (int) (dm.widthPixels * 0.8f);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(30.0f);
            background.setColor(Color.WHITE);
            // Replaces the default window background with a white rectangle with 30 px rounded
            // corners.
            dialog.getWindow().setBackgroundDrawable(background);
            dialog.getWindow().setAttributes(params);
        } else {
            sp.edit().putBoolean("FIRST_START", false).apply();
            // The Handler is bound to this thread's looper, and a zero delay runs the start after
            // onCreate has returned.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Returning true consumes back; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
