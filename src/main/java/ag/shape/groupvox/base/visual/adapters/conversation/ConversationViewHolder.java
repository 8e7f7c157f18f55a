/*
 * Holds the views of one conversation row so ConversationAdapter, in the same package, can fill
 * them without repeated lookups. Views shared by all rows sit at top level, and views of each row
 * kind sit in small nested groups. The constructor creates every group, so the adapter can assign
 * into them at once; views a row's layout lacks stay null.
 */
package ag.shape.groupvox.base.visual.adapters.conversation;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConversationViewHolder {
    /**
     * Outer row container and inner content panel, whose backgrounds and padding depend on
     * direction and compactness.
     */
    ViewGroup message_general_container;
    ViewGroup message_content_panel;
    TextView message_time_with_status;
    final Full full;
    final Text text;
    final Voice voice;
    final System system;
    final DateSeparator date;
    final HistoryLoading history;

    public ConversationViewHolder() {
        full = new Full();
        text = new Text();
        voice = new Voice();
        system = new System();
        date = new DateSeparator();
        history = new HistoryLoading();
    }

    public static class HistoryLoading {
        TextView message_history_loading_text;
    }

    public static class Full {
        ImageView message_avatar;
        TextView message_nick;
    }

    public static class Text {
        TextView message_text;
    }

    public static class Voice {
        ImageButton btnPlayPause;
        SeekBar message_progress;
        TextView message_duration;
        TextView message_live;
    }

    public static class System {
        TextView message_system_text;
    }

    public static class DateSeparator {
        TextView message_date_separator;
    }
}
