/*
 * Pull-to-refresh list that scrolls to its last row whenever its laid-out size changes after the
 * first layout. The size is tracked in onLayout by comparing it with the stored width and height.
 * The scroll is posted so it runs after the layout pass. The position helpers add one to the given
 * position before passing it to the inner ListView.
 */
package ag.shape.groupvox.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class AutoScrollListView extends PullToRefreshListView {

	public AutoScrollListView(Context context) {
		super(context);
	}

	public AutoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollListView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	// PullToRefreshBase.onSizeChanged is final, so the size change is detected in onLayout.
	private int mLastWidth;
	private int mLastHeight;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Both stay 0 until the first layout, which is what the check below relies on.
		int xOld = mLastWidth, yOld = mLastHeight;
		mLastWidth = r - l;
		mLastHeight = b - t;
		// Example: going from 0x0 to 480x800 is skipped as the first pass; going from 480x800 to
		// 480x400 afterwards posts a scroll.
		if ((mLastWidth != xOld || mLastHeight != yOld) && (xOld != 0 || yOld != 0)) { // skip the initial layout pass
			// Posting defers the scroll until the current layout finishes, when the new size
			// applies.
			post(new Runnable() {
				@Override
				public void run() {
					scrollToEnd();
				}
			});
		}
	}

	public void scrollToEnd() {
		ListView lv = getRefreshableView();
		// The count is one past the last index. setSelection jumps there at once and
		// smoothScrollToPosition then animates to the same end.
		lv.setSelection(lv.getCount());
		lv.smoothScrollToPosition(lv.getCount());
	}
	
	/**
	 * Position 4 scrolls the inner ListView to its row 5.
	 */
	public void smoothScrollToPosition(int position) {
		getRefreshableView().smoothScrollToPosition(position + 1);
	}
	
	@TargetApi(11)
	public void scrollToPosition(int position) {
		getRefreshableView().setSelection(position + 1);
		// smoothScrollToPositionFromTop exists only from API 11. It aligns the row to the top with
		// a 1 ms duration; older versions use a plain smooth scroll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getRefreshableView().smoothScrollToPositionFromTop(position + 1, 0, 1);
		} else {
			getRefreshableView().smoothScrollToPosition(position + 1);
		}
	}

}
