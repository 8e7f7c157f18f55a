/*
 * Asks the user to confirm an action on a chat's web link. The Group is put directly into an
 * argument Bundle, restored in onCreate, and used for the dialog title and toString. The positive
 * button shows the "yes" string, and showNow adds the dialog under a fixed tag.
 */
package ag.shape.groupvox.visual.dialogs;

import ag.shape.groupvox.R;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.BaseDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class ChatWebLinkConfirmDialog extends BaseDialog {
    private static final String GROUP_FRAGMENT_ARG_KEY = "group";

    private Group mChat;

    public ChatWebLinkConfirmDialog() {
        super();
    }

    /**
     * A null chat is rejected at construction.
     */
    public ChatWebLinkConfirmDialog(Group chat) {
        super();
        if (chat == null) {
            throw new NullPointerException("Can't create web-link confirmation dialog for NULL chat");
        }
        // Stored as an argument rather than only a field, so onCreate can restore it from the
        // arguments.
        final Bundle args = new Bundle();
        args.putParcelable(GROUP_FRAGMENT_ARG_KEY, chat);
        setArguments(args);
    }

    @Override
    public void showNow(FragmentManager manager) {
        // The fixed tag is the name under which the fragment manager holds this dialog.
        show(manager, "chat-web-link-confirmation");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // When arguments are present the group must be there; otherwise onCreate fails before the
        // dialog is built.
        if (args != null) {
            mChat = args.getParcelable(GROUP_FRAGMENT_ARG_KEY);
            if (mChat == null) {
                throw new NullPointerException("Can't create web-link confirmation dialog for NULL chat");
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
        builder.setMessage(R.string.chat_web_link_confirmation_text);
        // The positive button gets a custom label; the negative button keeps the BaseDialog
        // default.
        setupDefaultPositiveClickListener(builder, getString(R.string.yes_btn_title));
        setupDefaultNegativeClickListener(builder);

        return builder.create();
    }

    /**
     * Reads mChat, so it needs onCreate to have run first.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "groupId=" + mChat.getId() + "topic=" + mChat.getDisplayTopic()
                + "}";
    }

}
