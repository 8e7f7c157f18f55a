/*
 * Asks the user to confirm closing a chat. The Group goes into the fragment arguments as a
 * Parcelable, is read back in onCreate, and then supplies the dialog title and the toString text.
 * Buttons come from the BaseDialog default listeners.
 */
package ag.shape.groupvox.base.visual.dialogs;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class CloseChatConfirmDialog extends BaseDialog {
    private static final String GROUP_FRAGMENT_ARG_KEY = "group";

    private Group mChat;

    /**
     * The empty constructor leaves no arguments, so mChat stays null unless arguments are set some
     * other way.
     */
    public CloseChatConfirmDialog() {
        super();
    }

    public CloseChatConfirmDialog(Group chat) {
        super();
        // Rejects a null chat when the dialog is built, not later when it is shown.
        if (chat == null) {
            throw new NullPointerException("Can't create close confirmation dialog for NULL chat");
        }
        addParcelableConstructorArg(GROUP_FRAGMENT_ARG_KEY, chat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // When arguments exist they must hold the group; a missing group fails here in onCreate,
        // before onCreateDialog uses it.
        if (args != null) {
            mChat = args.getParcelable(GROUP_FRAGMENT_ARG_KEY);
            if (mChat == null) {
                throw new NullPointerException("Can't onCreate close confirmation dialog for NULL chat");
            }
        }
    }

    public Group getChat() {
        return mChat;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mChat.getDisplayTopic());
        builder.setMessage(R.string.close_chat_confirmation_text);
        setupDefaultPositiveClickListener(builder);
        setupDefaultNegativeClickListener(builder);

        return builder.create();
    }

    /**
     * Reads mChat, so it must only be called after onCreate has restored the group.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "topic=" + mChat.getDisplayTopic()
                + "groupId=" + mChat.getId()
                + "}";
    }

}
