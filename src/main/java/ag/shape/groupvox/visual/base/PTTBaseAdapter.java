package ag.shape.groupvox.visual.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base list adapter over a PTTBaseAdapterData. Subclasses build their view holder in
 * createViewHolder and get the row with prepareViewAndHolder, which also sets mViewHolder.
 * <p/>
 * Adapters are created in activity field initializers, before the activity has a window, so the
 * constructor only stores its arguments and the inflater is taken on first use.
 */
public abstract class PTTBaseAdapter<T, VH> extends BaseAdapter {
	private final PTTBaseAdapterData<T> mData;
	private final Activity mCurrentActivity;
	private LayoutInflater mInflater;

	/**
	 * The holder of the row last prepared by prepareViewAndHolder.
	 */
	protected VH mViewHolder;

	public PTTBaseAdapter(PTTBaseAdapterData<T> aData, Activity aCurrentActivity) {
		mData = aData;
		mCurrentActivity = aCurrentActivity;
	}

	/**
	 * Looks up the views of a freshly inflated row.
	 */
	public abstract VH createViewHolder(View view);

	/**
	 * Inflates layoutRes when convertView is null and keeps a new holder as the view's tag;
	 * otherwise reuses convertView and its tag. Either way mViewHolder is set to that holder.
	 */
	@SuppressWarnings("unchecked")
	protected View prepareViewAndHolder(View convertView, int layoutRes) {
		View view = convertView;
		if (view == null) {
			view = getInflater().inflate(layoutRes, null);
			mViewHolder = createViewHolder(view);
			view.setTag(mViewHolder);
		} else {
			mViewHolder = (VH) view.getTag();
		}
		return view;
	}

	private LayoutInflater getInflater() {
		if (mInflater == null) {
			mInflater = LayoutInflater.from(mCurrentActivity);
		}
		return mInflater;
	}

	@Override
	public int getCount() {
		return mData.getItemsCount();
	}

	/**
	 * A position out of range returns null.
	 */
	@Override
	public T getItem(int position) {
		return mData.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
