package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MultilinePagerTabStrip extends PagerTabStrip {
  public MultilinePagerTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Runs after super() returns, because the inherited title views are only usable then.
    styleTitleView(mPrevText);
    styleTitleView(mCurrText);
    styleTitleView(mNextText);
  }

  // Lets a title wrap onto up to two horizontally centered lines.
  private static void styleTitleView(TextView textView) {
    // Keep this before setMaxLines, since changing single-line mode resets the line limit.
    textView.setSingleLine(false);
    textView.setMaxLines(2);
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
  }
}
