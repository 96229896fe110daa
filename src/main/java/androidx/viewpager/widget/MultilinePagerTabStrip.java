/*
 * Lets the pager tab strip's previous, current and next titles wrap onto as many as two
 * horizontally centred lines, by reconfiguring the three title views it inherits.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MultilinePagerTabStrip extends PagerTabStrip {

    public MultilinePagerTabStrip(Context context) {
        this(context, null);
    }

    public MultilinePagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureText(mPrevText);
        configureText(mCurrText);
        configureText(mNextText);
    }

    /**
     * Turns off single-line mode before setting the line limit, so text may wrap.
     */
    private static void configureText(TextView text) {
        text.setSingleLine(false);
        text.setMaxLines(2);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
    }

}
