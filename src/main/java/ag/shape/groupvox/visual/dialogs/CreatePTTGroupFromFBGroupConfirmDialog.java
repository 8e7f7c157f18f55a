/*
 * Confirmation dialog for creating a group from an FB group or event, reusing the
 * text-and-checkbox dialog of its parent. The constructor adds the FB group id, name and event
 * flag to the argument bundle the parent created. onCreate reads them back so they survive
 * fragment recreation, and the host reads the id with getFBGroupId.
 */
package ag.shape.groupvox.visual.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class CreatePTTGroupFromFBGroupConfirmDialog extends TextAndDoNotShowAgainCheckboxDialog {
	private static final String FB_GROUP_ID_FRAGMENT_ARG_KEY = "fb-group-id";
	private static final String FB_GROUP_NAME_FRAGMENT_ARG_KEY = "fb-group-name";
	private static final String IS_EVENT_FRAGMENT_ARG_KEY = "is-event";

	private String mFBGroupId;
	private String mFBGroupName;
	private boolean mIsEvent;

	/**
	 * Needed when the system recreates the fragment; the group then comes from the arguments.
	 */
	public CreatePTTGroupFromFBGroupConfirmDialog() {
		super();
	}

	public CreatePTTGroupFromFBGroupConfirmDialog(String fbGroupId, String fbGroupName, boolean isEvent,
			String alertText) {
		super(alertText);
		if (fbGroupId == null) {
			throw new NullPointerException("Can't create FB2PTT group confirm dialog for NULL fbGroupId");
		}
		// getArguments is non-null here only because super(alertText) has already set the bundle;
		// adding to it keeps the alert text the parent stored.
		getArguments().putString(FB_GROUP_ID_FRAGMENT_ARG_KEY, fbGroupId);
		getArguments().putString(FB_GROUP_NAME_FRAGMENT_ARG_KEY, fbGroupName);
		getArguments().putBoolean(IS_EVENT_FRAGMENT_ARG_KEY, isEvent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// Without arguments the fields keep their defaults: null strings and false.
		if (args != null) {
			mFBGroupId = args.getString(FB_GROUP_ID_FRAGMENT_ARG_KEY);
			mFBGroupName = args.getString(FB_GROUP_NAME_FRAGMENT_ARG_KEY);
			mIsEvent = args.getBoolean(IS_EVENT_FRAGMENT_ARG_KEY);
		}
	}

	@Override
	public void showNow(FragmentManager manager) {
		show(manager, "fb2ptt-confirmation");
	}

	public String getFBGroupId() {
		return mFBGroupId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{fbGroupId=" + mFBGroupId + "fbGroupName=" + mFBGroupName + "showEvent="
				+ mIsEvent + "}";
	}
}
