/*
 * Sizes itself to the ad size chosen by Utils.getAdSize and ignores the sizes its parent offers.
 * The ad's dp dimensions are converted to pixels and passed down with the parent's measure modes.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdSize;

public class CustomAdaptiveRelativeLayout extends TouchAdLayout
{
    public CustomAdaptiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // 属性取得は不要
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AdSizeを決定してサイズ設定
        AdSize size = Utils.getAdSize(context);

        int width = (int) Utils.dpToPx(size.getWidth(), context);
        int height = (int) Utils.dpToPx(size.getHeight(), context);
        // 選択されたサイズを指定して自身の子要素を設定
        setMeasuredDimension(width, height);
        // Only the modes of the parent's specs are kept. Their sizes are replaced by the ad's
        // pixel width and height before the superclass measures.
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, widthSpec),
                MeasureSpec.makeMeasureSpec(height, heightSpec));
    }
}
