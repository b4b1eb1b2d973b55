// Stand-in for androidx.viewpager2 (served only from Google's repository): a plain ViewGroup.
package androidx.viewpager2.widget;

import android.content.Context;
import android.view.ViewGroup;

public class ViewPager2 extends ViewGroup {

    public ViewPager2(Context context) {
        super(context);
    }

    /**
     * Lays out nothing in this stub, unlike ViewPager2, which lays out its inner RecyclerView.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
