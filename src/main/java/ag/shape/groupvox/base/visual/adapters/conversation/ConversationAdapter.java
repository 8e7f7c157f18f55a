/*
 * Binds a list of Message items to rows of a conversation list, choosing one of several row
 * layouts by each message's display type. getView dispatches on that type to a row builder. Each
 * builder calls prepareViewAndHolder and then fills the inherited mViewHolder, cast to
 * ConversationViewHolder, with the shared fields (backgrounds, padding, time and status) plus the
 * fields of its own kind. Voice rows wire the play/pause button, and in full rows the avatar, to
 * the IMediaActivity play and stop calls, logging an analytics event for each start or stop. View
 * type numbers are enum ordinals, so getItemViewType and getViewTypeCount must stay in step with
 * MessageDisplayType.
 */
package ag.shape.groupvox.base.visual.adapters.conversation;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDirection;
import ag.shape.groupvox.base.model.MessageDisplayType;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.IMediaActivity;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConversationAdapter extends PTTBaseAdapter<Message, ConversationViewHolder> {

    /**
     * Receives the play and stop requests made by row click handlers; the constructor guarantees
     * it is non-null.
     */
    private final IMediaActivity mActivity;
    /**
     * Left padding for the time text when a message has no status image, equal to the compound
     * drawable padding plus the success icon's width; with a 4 px padding and a 16 px icon it
     * becomes 20.
     */
    private int mEmptyMsgStatusLeftPaddingInPixels = 0;

    /**
     * The base adapter gets the data and current activity first, then a null media activity is
     * rejected with NullPointerException before the field is stored.
     */
    public ConversationAdapter(IMediaActivity act, ConversationAdapterData aData, Activity aCurrentActivity) {
        super(aData, aCurrentActivity);

        if (act == null) {
            throw new NullPointerException("Can't create " + getClass().getSimpleName() + " with NULL activity");
        }

        mActivity = act;
    }

    @Override
    public ConversationViewHolder createViewHolder(View view) {
        ConversationViewHolder viewHolder = new ConversationViewHolder();

        // Every known id is looked up in whatever row layout was inflated; ids absent from that
        // layout come back null, so a holder only has the views of its own row kind.
        viewHolder.message_general_container = (ViewGroup) view.findViewById(R.id.message_general_container);
        viewHolder.message_content_panel = (ViewGroup) view.findViewById(R.id.message_content_panel);

        viewHolder.message_time_with_status = (TextView) view.findViewById(R.id.message_time_with_status);

        // The padding is measured only while the field is still 0 and only from a layout that has
        // the time view, so later holders reuse the first measurement.
        if (viewHolder.message_time_with_status != null && mEmptyMsgStatusLeftPaddingInPixels == 0 ) {
            mEmptyMsgStatusLeftPaddingInPixels =
                    viewHolder.message_time_with_status.getCompoundDrawablePadding() +
                            PTTApp.getInstance().getImagesStore().getMessageSuccessStatus().getIntrinsicWidth();
        }

        viewHolder.full.message_avatar = (ImageView) view.findViewById(R.id.message_avatar);
        viewHolder.full.message_nick = (TextView) view.findViewById(R.id.message_nick);

        viewHolder.text.message_text = (TextView) view.findViewById(R.id.message_text);

        viewHolder.voice.btnPlayPause = (ImageButton) view.findViewById(R.id.btnPlayPause);
        viewHolder.voice.message_progress = (SeekBar) view.findViewById(R.id.message_progress);
        viewHolder.voice.message_duration = (TextView) view.findViewById(R.id.message_duration);
        viewHolder.voice.message_live = (TextView) view.findViewById(R.id.message_live);

        viewHolder.system.message_system_text = (TextView) view.findViewById(R.id.message_system_text);
        viewHolder.date.message_date_separator = (TextView) view.findViewById(R.id.message_date_separator);

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = getItem(position);

        // A null item falls back to the full text type, so the number returned always lies between
        // 0 and getViewTypeCount() minus 1.
        return (msg != null ? msg.getDisplayType().ordinal() : MessageDisplayType.DISPLAY_TEXT_FULL.ordinal());
    }

    @Override
    public int getViewTypeCount() {
        // One view type per MessageDisplayType constant, matching the ordinals from
        // getItemViewType; adding a constant grows both together.
        return MessageDisplayType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Starts as the recycled row, so for a null message or an unhandled display type the given
        // convertView is returned unchanged.
        View result = convertView;
        Message message = getItem(position);

        if (message != null) {
            switch (message.getDisplayType()) {
                case DISPLAY_TEXT_FULL:
                    result = getTextFullMsgView(convertView, message);
                    break;
                case DISPLAY_TEXT_COMPACT:
                    result = getTextCompactMsgView(convertView, message);
                    break;
                case DISPLAY_VOICE_FULL:
                    result = getVoiceFullMsgView(convertView, message);
                    break;
                case DISPLAY_VOICE_COMPACT:
                    result = getVoiceCompactMsgView(convertView, message);
                    break;
                case DISPLAY_DATE_SEPARATOR:
                    result = getDateSeparatorView(convertView, message);
                    break;
                case DISPLAY_SYSTEM:
                    result = getSystemMsgView(convertView, message);
                    break;
                default:
                    Logger.w("requested getView() for unknown viewType: " + message.getDisplayType() + ", getView.position: " + position);
                    break;
            }
        }

        return result;
    }

    /**
     * Fills the fields shared by text and voice rows. Full rows get a top border padding from
     * resources, compact rows get none. Every value is set on each call because a recycled row may
     * still carry another message's settings.
     */
    private void processCommonMsgViewFields(final Message message, final boolean isCompact) {
        boolean isOutgoing = message.getDirection() == MessageDirection.OUTGOING;

        int generalContainerPaddingTop = 0;
        if (!isCompact) {
            generalContainerPaddingTop = PTTApp.getInstance().getResources().getDimensionPixelSize(R.dimen.conversation_general_container_top_border_width);
        }
        int contentPanelPaddingLeft = PTTApp.getInstance().getResources().getDimensionPixelSize(R.dimen.conversation_content_panel_padding_left);
        int contentPanelPaddingRight = PTTApp.getInstance().getResources().getDimensionPixelSize(R.dimen.conversation_content_panel_padding_right);
        int contentPanelPaddingTop = PTTApp.getInstance().getResources().getDimensionPixelSize(R.dimen.conversation_content_panel_padding_top);
        int contentPanelPaddingBottom = PTTApp.getInstance().getResources().getDimensionPixelSize(R.dimen.conversation_content_panel_padding_bottom);

        int generalContainerBGResId;
        int conversationContentPanelBGResId;

        // Outgoing and incoming messages differ in both backgrounds, while compactness only picks
        // between a plain color and a drawable for the outer container.
        if (isOutgoing) {
            if (isCompact) {
                generalContainerBGResId = R.color.conversation_listview_item_bg_outgoing_msg;
            }
            else {
                generalContainerBGResId = R.drawable.conversation_general_container_bg_outgoing_full;
            }

            conversationContentPanelBGResId = R.drawable.conversation_content_panel_bg_outgoing;
        }
        else {
            if (isCompact) {
                generalContainerBGResId = R.color.conversation_listview_item_bg;
            }
            else {
                generalContainerBGResId = R.drawable.conversation_general_container_bg_full;
            }

            conversationContentPanelBGResId = R.drawable.conversation_content_panel_bg;
        }

        ((ConversationViewHolder) mViewHolder).message_general_container.setBackgroundResource(generalContainerBGResId);
        ((ConversationViewHolder) mViewHolder).message_general_container.setPadding(0, generalContainerPaddingTop, 0, 0);

        ((ConversationViewHolder) mViewHolder).message_content_panel.setBackgroundResource(conversationContentPanelBGResId);
        ((ConversationViewHolder) mViewHolder).message_content_panel.setPadding(contentPanelPaddingLeft, contentPanelPaddingTop, contentPanelPaddingRight, contentPanelPaddingBottom);

        ((ConversationViewHolder) mViewHolder).message_time_with_status.setText(message.getTimeFormatted());

        // The status image goes to the left of the time text; a null image clears any image left
        // by an earlier binding of this row.
        Drawable newStatusDrawable = message.getStatusImage();

        ((ConversationViewHolder) mViewHolder).message_time_with_status.setCompoundDrawablesWithIntrinsicBounds(newStatusDrawable, null, null, null);

        // A pending message whose status image is an AnimationDrawable has its animation started,
        // so the indicator moves while the message waits.
        if (newStatusDrawable != null) {
            if (message.isPending() && (newStatusDrawable instanceof AnimationDrawable)) {
                ((AnimationDrawable) newStatusDrawable).start();
            }
        }

        // Without a status image the text is shifted by the image's width to stay aligned
        int leftPadding = (newStatusDrawable != null ? 0 : mEmptyMsgStatusLeftPaddingInPixels);
        ((ConversationViewHolder) mViewHolder).message_time_with_status.setPadding(leftPadding, ((ConversationViewHolder) mViewHolder).message_time_with_status.getPaddingTop(), ((ConversationViewHolder) mViewHolder).message_time_with_status.getPaddingRight(), ((ConversationViewHolder) mViewHolder).message_time_with_status.getPaddingBottom());
    }

    /**
     * Shared fields first, then the message text; both text row kinds use this.
     */
    private void processBasicTextMsgViewFields(Message message, final boolean isCompact) {
        processCommonMsgViewFields(message, isCompact);

        ((ConversationViewHolder) mViewHolder).text.message_text.setText(message.getText());
    }

    /**
     * Adds the voice controls: the duration shows only when positive (0 hides it), the button
     * shows pause while playing and play otherwise, and the live label shows only for live
     * messages.
     */
    private void processBasicVoiceMsgViewFields(final Message message, final boolean isCompact) {
        processCommonMsgViewFields(message, isCompact);

        if (message.getDuration() > 0) {
            ((ConversationViewHolder) mViewHolder).voice.message_duration.setText(message.getDurationFormatted());
            ((ConversationViewHolder) mViewHolder).voice.message_duration.setVisibility(View.VISIBLE);
        }
        else {
            ((ConversationViewHolder) mViewHolder).voice.message_duration.setVisibility(View.GONE);
        }

        Drawable playPauseImage;

        if (message.isPlaying()) {
            playPauseImage = PTTApp.getInstance().getImagesStore().getPauseImage();
        }
        else {
            playPauseImage = PTTApp.getInstance().getImagesStore().getPlayImage();
        }

        ((ConversationViewHolder) mViewHolder).voice.btnPlayPause.setImageDrawable(playPauseImage);
        ((ConversationViewHolder) mViewHolder).voice.btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v("ConversationAdapter > btnPlayPause > onClick");

                // The listener captures the message bound when the row was last filled, so a click
                // toggles that message.
                togglePlayPauseButton(v, message);
            }
        });

        ((ConversationViewHolder) mViewHolder).voice.message_progress.setProgress(message.getPlayingProgress());
        ((ConversationViewHolder) mViewHolder).voice.message_progress.setEnabled(false);   // <--- disable touches

        ((ConversationViewHolder) mViewHolder).voice.message_live.setVisibility(message.isLive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Full text row: author avatar and display name, then the shared text fields with non-compact
     * styling.
     */
    private View getTextFullMsgView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_text_full);

        ((ConversationViewHolder) mViewHolder).full.message_avatar.setImageBitmap(message.getAuthor().getAvatar());

        ((ConversationViewHolder) mViewHolder).full.message_nick.setText(message.getAuthor().getDisplayName());

        processBasicTextMsgViewFields(message, false);

        return view;
    }

    private View getTextCompactMsgView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_text_compact);

        processBasicTextMsgViewFields(message, true);

        return view;
    }

    private View getVoiceFullMsgView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_voice_full);

        processBasicVoiceMsgViewFields(message, false);

        ((ConversationViewHolder) mViewHolder).full.message_avatar.setImageBitmap(message.getAuthor().getAvatar());
        // Kept so the avatar click can switch this row's own button to the pause icon.
        final ImageButton rowPlayPauseButton = ((ConversationViewHolder) mViewHolder).voice.btnPlayPause;
        ((ConversationViewHolder) mViewHolder).full.message_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("ConversationAdapter > message_avatar > onClick,  msg.isPlaying: " + message.isPlaying());

                // The avatar only starts playback from position 0; tapping it while playing does
                // nothing, unlike the play/pause button.
                if (!message.isPlaying()) {
                    mActivity.play(message, 0);

                    ImageButton btnPlayPause = rowPlayPauseButton;
                    if (btnPlayPause != null) {
                        btnPlayPause.setImageDrawable(PTTApp.getInstance().getImagesStore().getPauseImage());
                    }

                    FlurryManager.logEvent("voice-play-started", "source", "msg-avatar");
                }
            }
        });

        ((ConversationViewHolder) mViewHolder).full.message_nick.setText(message.getAuthor().getDisplayName());

        return view;
    }

    private View getVoiceCompactMsgView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_voice_compact);

        processBasicVoiceMsgViewFields(message, true);

        return view;
    }

    /**
     * Shows only the day, formatted from the message's UTC creation date.
     */
    private View getDateSeparatorView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_date_separator);

        ((ConversationViewHolder) mViewHolder).date.message_date_separator.setText(Utils.formatDateOnly(message.getCreationDateUTC()));

        return view;
    }

    /**
     * System rows set text and time but not the status image, backgrounds or padding that
     * processCommonMsgViewFields applies.
     */
    private View getSystemMsgView(View convertView, final Message message) {
        View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_system);

        ((ConversationViewHolder) mViewHolder).system.message_system_text.setText(message.getText());

        ((ConversationViewHolder) mViewHolder).message_time_with_status.setText(message.getTimeFormatted());

        return view;
    }

    /**
     * Gets the clicked view, which is the play/pause button itself, because findViewById also
     * matches the view it is called on. The message's current playing state decides between stop
     * and play from 0; the icon change and analytics event follow that call.
     */
    private void togglePlayPauseButton(View view, final Message msg) {
        if (view != null) {
            ImageButton btnPlayPause = (ImageButton) view.findViewById(R.id.btnPlayPause);
            if (btnPlayPause != null) {
                if (msg.isPlaying()) {
                    mActivity.stop(msg);
                    btnPlayPause.setImageDrawable(PTTApp.getInstance().getImagesStore().getPlayImage());

                    FlurryManager.logEvent("voice-play-stoped", "source", "msg-play-stop-btn");
                }
                else {
                    mActivity.play(msg, 0);
                    btnPlayPause.setImageDrawable(PTTApp.getInstance().getImagesStore().getPauseImage());

                    FlurryManager.logEvent("voice-play-started", "source", "msg-play-stop-btn");
                }
            }
        }
    }
}
