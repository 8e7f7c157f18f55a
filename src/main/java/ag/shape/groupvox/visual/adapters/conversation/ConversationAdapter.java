/*
 * Renders a conversation's messages as list rows, picking a layout from each message's display
 * type: text or voice in full or compact form, a date separator, or a system line. getItemViewType
 * and getViewTypeCount map display types to recycling buckets, so a recycled view always has the
 * layout its row needs. getView dispatches to a per-type builder that calls prepareViewAndHolder
 * and then fills mViewHolder. Text and voice builders share processCommonMsgViewFields for
 * backgrounds, padding, time and the send-status icon. Play/pause clicks go to the IMediaActivity
 * given at construction.
 */
package ag.shape.groupvox.visual.adapters.conversation;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageDisplayType;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;
import ag.shape.groupvox.visual.IMediaActivity;
import ag.shape.groupvox.visual.base.PTTBaseAdapter;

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
	 * Left indent for the time text when a message has no status icon. It is computed once, on the
	 * first holder that has a time view, and stays 0 until then.
	 */
	private int mEmptyMsgStatusLeftPaddingInPixels = 0;

	/**
	 * Receives play and stop requests from the play/pause buttons of voice rows. The constructor
	 * rejects null.
	 */
	private final IMediaActivity mActivity;
	
	public ConversationAdapter(IMediaActivity act, ConversationAdapterData aData, Activity aCurrentActivity) {
		super(aData, aCurrentActivity);
		if (act == null)
			throw new NullPointerException("Can't create " + getClass().getSimpleName() + " with NULL activity");
		mActivity = act;
	}

	@Override
	public ConversationViewHolder createViewHolder(View view) {
		ConversationViewHolder viewHolder = new ConversationViewHolder();
		// Looks up every view of every message layout. findViewById returns null for ids the
		// inflated layout lacks, so a compact text row's holder, for example, has null avatar,
		// nick and voice fields. Only the builder for that layout touches its fields.
		viewHolder.message_general_container = (ViewGroup)view.findViewById(R.id.message_general_container);
		viewHolder.message_content_panel = (ViewGroup)view.findViewById(R.id.message_content_panel);
		
		viewHolder.message_time_with_status = (TextView) view.findViewById(R.id.message_time_with_status);
		// The indent matches the space a status icon takes: its drawable padding plus the success
		// icon's intrinsic width, for example 4 + 16 = 20 pixels. The 0 check stops it being
		// recomputed for each holder.
		if (viewHolder.message_time_with_status != null && mEmptyMsgStatusLeftPaddingInPixels == 0) {	
			// all the messages must have same padding in pixels between advance_message_status and message_time textview
			mEmptyMsgStatusLeftPaddingInPixels = viewHolder.message_time_with_status.getCompoundDrawablePadding() + 
					+ PTTApp.getInstance().getImagesStore().getMessageSuccessStatus().getIntrinsicWidth();
		}
		
		viewHolder.full.message_avatar = (ImageView)view.findViewById(R.id.message_avatar);
		viewHolder.full.message_nick = (TextView)view.findViewById(R.id.message_nick);
		
		viewHolder.text.message_text = (TextView)view.findViewById(R.id.message_text);
		
		viewHolder.voice.btnPlayPause = (ImageButton)view.findViewById(R.id.btnPlayPause);
		viewHolder.voice.message_progress = (SeekBar)view.findViewById(R.id.message_progress);
		viewHolder.voice.message_duration = (TextView)view.findViewById(R.id.message_duration);
		viewHolder.voice.message_live = (TextView)view.findViewById(R.id.message_live);
		
		viewHolder.system.message_system_text = (TextView)view.findViewById(R.id.message_system_text);
				
		viewHolder.date.message_date_separator = (TextView)view.findViewById(R.id.message_date_separator);		
		return viewHolder;
	}
	
	@Override
	public int getItemViewType(int position) {
		Message msg = getItem(position);
		// The enum ordinal doubles as the view type, so it lies in 0 to getViewTypeCount() - 1, as
		// the adapter requires. A null item is treated as a full text row.
		return msg != null ? msg.getDisplayType().ordinal() : MessageDisplayType.DISPLAY_TEXT_FULL.ordinal();
	}
	
	@Override
	public int getViewTypeCount() {
		// There is one recycling bucket per display type, so the convertView handed to getView
		// comes from a row of the same type.
		return MessageDisplayType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = getItem(position);
		if (message != null) {
			// Each builder passes convertView to prepareViewAndHolder with its own layout. An
			// unhandled type is logged, and convertView is returned unchanged.
			switch (message.getDisplayType()) {
				case DISPLAY_TEXT_FULL:
					convertView = getTextFullMsgView(convertView, message);
				    break;
				case DISPLAY_TEXT_COMPACT:
					convertView = getTextCompactMsgView(convertView, message);
				    break;
				case DISPLAY_VOICE_FULL:	
					convertView = getVoiceFullMsgView(convertView, message);
				    break;
				case DISPLAY_VOICE_COMPACT:
					convertView = getVoiceCompactMsgView(convertView, message);
				    break;
				case DISPLAY_DATE_SEPARATOR:
					convertView = getDateSeparatorView(convertView, message);
				    break;
				case DISPLAY_SYSTEM:
					convertView = getSystemMsgView(convertView, message);
				    break;
				default:
					Logger.w("requested getView() for unknown viewType: " + message.getDisplayType() + ", getView.position: " + position);
				    break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Sets the parts shared by text and voice rows. An outgoing full row gets the outgoing full
	 * drawable and a top border padding. An outgoing compact row gets only the outgoing color and
	 * no top padding. The content panel background depends on direction alone.
	 */
	private void processCommonMsgViewFields(final Message message, boolean isCompact) {
		boolean isOutgoing = false;
		if (message.getDirection() == MessageDirection.OUTGOING)
			isOutgoing = true;
		
		int generalContainerBGResId = 0;
		int generalContainerPaddingTop = 0;
		if (!isCompact) {
			generalContainerPaddingTop = PTTApp				
					.getInstance()
					.getResources()
					.getDimensionPixelSize(R.dimen.conversation_general_container_top_border_width);
		}
		int contentPanelBGResId;
		
		int contentPanelPaddingLeft = PTTApp				
				.getInstance()
				.getResources()
				.getDimensionPixelSize(R.dimen.conversation_content_panel_padding_left);
		int contentPanelPaddingRight = PTTApp				
				.getInstance()
				.getResources()
				.getDimensionPixelSize(R.dimen.conversation_content_panel_padding_right);
		int contentPanelPaddingTop = PTTApp				
				.getInstance()
				.getResources()
				.getDimensionPixelSize(R.dimen.conversation_content_panel_padding_top);
		int contentPanelPaddingBottom = PTTApp				
				.getInstance()
				.getResources()
				.getDimensionPixelSize(R.dimen.conversation_content_panel_padding_bottom);
		
		if (isOutgoing) {
			if (isCompact)
				generalContainerBGResId = R.color.conversation_listview_item_bg_outgoing_msg;
			else
				generalContainerBGResId = R.drawable.conversation_general_container_bg_outgoing_full; 
			contentPanelBGResId = R.drawable.conversation_content_panel_bg_outgoing;
		} else {
			if (isCompact)
				generalContainerBGResId = R.color.conversation_listview_item_bg;
			else
				generalContainerBGResId = R.drawable.conversation_general_container_bg_full; 
			contentPanelBGResId = R.drawable.conversation_content_panel_bg;
		}
		
		mViewHolder.message_general_container.setBackgroundResource(generalContainerBGResId);
		mViewHolder.message_general_container.setPadding(0, generalContainerPaddingTop, 0, 0);
		
		// Padding is set after the background, because setting a background drawable that has its
		// own padding replaces the view's padding.
		mViewHolder.message_content_panel.setBackgroundResource(contentPanelBGResId);	
		mViewHolder.message_content_panel.setPadding(contentPanelPaddingLeft, contentPanelPaddingTop, contentPanelPaddingRight, contentPanelPaddingBottom);
		
		mViewHolder.message_time_with_status.setText(message.getTimeFormatted());
		Drawable newStatusDrawable = message.getStatusImage();
		mViewHolder.message_time_with_status.setCompoundDrawablesWithIntrinsicBounds(newStatusDrawable, null, null, null);
		
		// Starts at 0, so a recycled row that had the indent loses it when this message has a
		// status icon.
		int leftPadding = 0;
		if (newStatusDrawable != null) {
			// A pending message's status may be a frame animation, which does not run until it is
			// started.
			if (message.isPending() && newStatusDrawable instanceof AnimationDrawable) {
				AnimationDrawable pendingMessageFrameAnimation = (AnimationDrawable) newStatusDrawable;
				pendingMessageFrameAnimation.start();
			}
		} else {
			leftPadding = mEmptyMsgStatusLeftPaddingInPixels;
		}
		
		
		// without a status image, indent the time by the width the status image would take
		mViewHolder.message_time_with_status.setPadding(
														leftPadding,
														mViewHolder.message_time_with_status.getPaddingTop(),
														mViewHolder.message_time_with_status.getPaddingRight(),
														mViewHolder.message_time_with_status.getPaddingBottom()
														);
	}
	
	private void processBasicTextMsgViewFields(Message message, boolean isCompact) {
		processCommonMsgViewFields(message, isCompact);
		mViewHolder.text.message_text.setText(message.getText());
	}
		
	private void processBasicVoiceMsgViewFields(final Message message, boolean isCompact) {
		processCommonMsgViewFields(message, isCompact);
		// A duration of 0 or less hides the label instead of showing an empty time.
		if (message.getDuration() > 0) {
			mViewHolder.voice.message_duration.setText(message.getDurationFormatted());
			mViewHolder.voice.message_duration.setVisibility(View.VISIBLE);
		} else
			mViewHolder.voice.message_duration.setVisibility(View.GONE);
		
		Drawable playPauseImage;
		if (message.isPlaying()) {
			playPauseImage = PTTApp.getInstance().getImagesStore().getPauseImage();
		} else {
			playPauseImage = PTTApp.getInstance().getImagesStore().getPlayImage();
		}
		mViewHolder.voice.btnPlayPause.setImageDrawable(playPauseImage);
		
		// The listener is replaced on every bind, so a recycled button acts on the message now in
		// the row, not the one it was first bound to.
		mViewHolder.voice.btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v("ConversationAdapter > btnPlayPause > onClick");
				togglePlayPauseButton(v, message);
			}
		});
		
		mViewHolder.voice.message_progress.setProgress(message.getPlayingProgress());
		mViewHolder.voice.message_progress.setEnabled(false); // progress is display-only
		
		// Visibility is set both ways, because the row may be recycled from a live message.
		mViewHolder.voice.message_live.setVisibility(message.isLive() ? View.VISIBLE : View.GONE);
	}	
	
	private View getTextFullMsgView(View convertView, final Message message) {
		View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_text_full);
		
		// Full rows add the author's avatar and nick, which compact rows leave out.
		mViewHolder.full.message_avatar.setImageBitmap(message.getAuthor().getAvatar());
		mViewHolder.full.message_nick.setText(message.getAuthor().getNick());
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
		mViewHolder.full.message_avatar.setImageBitmap(message.getAuthor().getAvatar());
		mViewHolder.full.message_nick.setText(message.getAuthor().getNick());
		
		return view;		
	}
	
	private View getVoiceCompactMsgView(View convertView, final Message message) {
		View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_voice_compact);
		
		processBasicVoiceMsgViewFields(message, true);

		return view;
	}	
 
	private View getDateSeparatorView(View convertView, final Message message) {
		View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_date_separator);

		mViewHolder.date.message_date_separator.setText(Utils.formatDateOnly(message.getCreationDateUTC()));
		
		return view;
	}
	
	private View getSystemMsgView(View convertView, final Message message) {
		View view = prepareViewAndHolder(convertView, R.layout.list_item_conversation_message_system);
		
		mViewHolder.system.message_system_text.setText(message.getText());
		// System rows show only the time; no status icon or indent is applied.
		mViewHolder.message_time_with_status.setText(message.getTimeFormatted());

		return view;
	}
	
	private void togglePlayPauseButton(View view, final Message msg) {
		// The clicked view is the button itself, and findViewById on a view matches the view's own
		// id, so this returns that button.
		if (view != null) { // v == btn
			ImageButton btnPlayPause = (ImageButton)view.findViewById(R.id.btnPlayPause);
			if (btnPlayPause != null){
				// Decides from the message's own playing flag, then swaps the icon at once instead
				// of waiting for the list to rebind. Each branch logs an analytics event naming
				// the button as the source.
				if (msg.isPlaying()) {
					mActivity.stop(msg);
					btnPlayPause.setImageDrawable(PTTApp.getInstance().getImagesStore().getPlayImage());
					FlurryManager.logEvent("voice-play-stoped", "source", "msg-play-stop-btn");
				} else {
					mActivity.play(msg, 0);
					btnPlayPause.setImageDrawable(PTTApp.getInstance().getImagesStore().getPauseImage());
					FlurryManager.logEvent("voice-play-started", "source", "msg-play-stop-btn");
				}
			}
		}
	}
}
