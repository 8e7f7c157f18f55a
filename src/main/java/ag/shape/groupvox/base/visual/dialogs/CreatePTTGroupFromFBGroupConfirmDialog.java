/*
 * Confirmation dialog built on the text-and-checkbox dialog. It also carries a native group id, an
 * optional name and an event flag. The constructor stores all three as fragment arguments;
 * onCreate reads them back into fields. getFBGroupId then returns the id.
 */
package ag.shape.groupvox.base.visual.dialogs;

import android.os.Bundle;

public class CreatePTTGroupFromFBGroupConfirmDialog extends TextAndDoNotShowAgainCheckboxDialog{
	private static final String NATIVE_GROUP_ID_FRAGMENT_ARG_KEY = "native-group-id";
	private static final String NATIVE_GROUP_NAME_FRAGMENT_ARG_KEY = "native-group-name";
    private static final String IS_EVENT_FRAGMENT_ARG_KEY = "is-event";

	private String mNativeGroupId;
	private String mNativeGroupName;
    private boolean mIsEvent;

	public CreatePTTGroupFromFBGroupConfirmDialog() {
		super();
	}

    public CreatePTTGroupFromFBGroupConfirmDialog(String nativeGroupId, String nativeGroupName, boolean isEvent, String alertText) {
		super(alertText);
		// Only the id is required; the name may be null.
		if (nativeGroupId == null) {
			throw new NullPointerException("Can't create FB2PTT group confirm dialog for NULL nativeGroupId");
		}
		addStringConstructorArg(NATIVE_GROUP_ID_FRAGMENT_ARG_KEY, nativeGroupId);
		addStringConstructorArg(NATIVE_GROUP_NAME_FRAGMENT_ARG_KEY, nativeGroupName);
        addBooleanConstructorArg(IS_EVENT_FRAGMENT_ARG_KEY, isEvent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// Without arguments the fields keep their defaults: null id and name, and false for the
		// event flag.
		if (args != null) {
			mNativeGroupId = args.getString(NATIVE_GROUP_ID_FRAGMENT_ARG_KEY);
			mNativeGroupName = args.getString(NATIVE_GROUP_NAME_FRAGMENT_ARG_KEY);
            mIsEvent = args.getBoolean(IS_EVENT_FRAGMENT_ARG_KEY);
		}
	}

	public String getFBGroupId() {
		return mNativeGroupId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
				+ "nativeGroupId=" + mNativeGroupId
				+ "nativeGroupName=" + mNativeGroupName
                + "isEvent=" + mIsEvent
				+ "}";
	}

}
