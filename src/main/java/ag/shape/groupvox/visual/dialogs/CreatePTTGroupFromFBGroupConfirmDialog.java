package ag.shape.groupvox.visual.dialogs;

import android.support.v4.app.FragmentManager;

/**
 * Confirms creating a group from a FB group. The text and checkbox come from the superclass.
 */
public class CreatePTTGroupFromFBGroupConfirmDialog extends TextAndDoNotShowAgainCheckboxDialog {
	private String mFBGroupId;
	private String mFBGroupName;
	private boolean mIsEvent;

	/**
	 * fbGroupId must not be null. fbGroupName and isEvent are used only in toString.
	 */
	public CreatePTTGroupFromFBGroupConfirmDialog(String fbGroupId, String fbGroupName, boolean isEvent,
			String alertText) {
		super(alertText);
		if (fbGroupId == null) {
			throw new NullPointerException("Can't create FB2PTT group confirm dialog for NULL fbGroupId");
		}
		this.mFBGroupId = fbGroupId;
		this.mFBGroupName = fbGroupName;
		this.mIsEvent = isEvent;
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
