/*
 * Shows a fixed privacy notice as scrollable, selectable text, followed by a button that opens a
 * web page in whatever app can view it. The whole layout is built in code: a vertical LinearLayout
 * holds the text and the button, and sits inside a ScrollView. The ScrollView pads itself by the
 * window insets so the content stays clear of the system bars.
 */
package jp.soldeza.vital;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class PrivacyActivity extends Activity {

  /**
   * Package-visible static text, so other classes in this package can reuse the same notice.
   */
  static final String POLICY =
      "Vitalの健康データと権限\n\n"
      + "歩数、活動エネルギー、距離、心拍数、安静時心拍数、呼吸数、血中酸素、"
      + "睡眠、体重、運動のうち、許可された項目だけを読み取り、日次集計と個人基準"
      + "の比較に使用します。書き込み・バックグラウンド取得は行いません。\n\n"
      + "生の記録や選択したXML/ZIPはアップロードしません。集計値はこの端末のアプリ"
      + "専用領域へ保存し、バックアップから除外します。広告・解析SDK・インター"
      + "ネット接続権限はありません。\n\n"
      + "Health Connect、ファイルから取り込んだ記録、架空のサンプルは別々に扱い、"
      + "混ぜません。許可しない場合もファイル取り込みとサンプル表示を利用できます。"
      + "許可はHealth Connectの設定からいつでも変更できます。\n\n"
      + "CSVの書き出しは操作したときだけ、選択した保存先へ行います。書き出した"
      + "ファイルは利用者が管理してください。端末内の集計はデータ画面から削除できます。"
      + "Health Connectや元ファイルの記録は変更しません。\n\n"
      + "個人の過去との統計的な比較であり、診断・治療・健康状態の判定には使用しません。"
      + "記録不足・測定機器の違い・未許可の項目により表示内容は変わります。"
      + "医療上の助言・診断・治療については、医師などの医療専門家に相談してください。";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final ScrollView scroll = new ScrollView(this);
    final TextView body = new TextView(this);
    body.setText(POLICY);
    body.setTextSize(18);
    // Converts 24 dp to pixels; for example, a density of 2.75 gives round(66.0) = 66 px on each
    // side.
    final int inset = Math.round(24 * getResources().getDisplayMetrics().density);
    body.setPadding(inset, inset, inset, inset);
    body.setTextIsSelectable(true);

    final LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(body);

    final Button openPolicy = new Button(this);
    openPolicy.setText("プライバシーポリシーを開く");
    // A 48 dp minimum height keeps the button at the common touch-target size.
    openPolicy.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
    openPolicy.setOnClickListener(view -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://api.vendor.example/privacy/vital.html")));
      } catch (final ActivityNotFoundException error) {
        Toast.makeText(this, "ブラウザーを開けませんでした。",
            Toast.LENGTH_LONG).show();
      }
    });
    content.addView(openPolicy);

    // A ScrollView takes only one direct child, so the text and button are wrapped in the
    // LinearLayout first.
    scroll.addView(content);
    setContentView(scroll);

    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      // On API 30 and later, insets are read by type, including display cutouts, and applied on
      // all four sides. Older versions use the system-window getters and pad only the top and
      // bottom.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
            insets.getSystemWindowInsetBottom());
      }
      // Returning the insets unchanged leaves them unconsumed, so child views still receive them.
      return insets;
    });
  }
}
