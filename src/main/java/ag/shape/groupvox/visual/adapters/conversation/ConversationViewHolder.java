/*
 * Holds widget references for one conversation list row: a shared container, a content panel and a
 * time-with-status label, plus one nested group for each row variant (full header, text, voice,
 * system, date separator, history loading).
 */
package ag.shape.groupvox.visual.adapters.conversation;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConversationViewHolder {

	ViewGroup message_general_container;
	
	ViewGroup message_content_panel;
	TextView message_time_with_status;
	
	public static class Full {
		TextView message_nick;
		ImageView message_avatar;
	}
	/**
	 * Each nested group is created once with the holder and is final, so it is never null; only
	 * its widget fields may be unset.
	 */
	final Full full = new Full();
	
	public static class Text {
		TextView message_text;
	}
	final Text text = new Text();
	
	public static class Voice {
		ImageButton btnPlayPause;
		TextView message_duration;
		TextView message_live;
		SeekBar message_progress;
	}
	final Voice voice = new Voice();
	
	/**
	 * Inside this class the name System means this nested type, so java.lang.System must be
	 * written in full here.
	 */
	public static class System {
		TextView message_system_text;
	}
	final System system = new System();
	
	public static class DateSeparator {
		TextView message_date_separator;
	}
	final DateSeparator date = new DateSeparator();
	
	public static class HistoryLoading {
		TextView message_history_loading_text;
	}
	final HistoryLoading history = new HistoryLoading();
}
