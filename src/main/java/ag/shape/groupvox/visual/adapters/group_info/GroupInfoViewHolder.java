/*
 * Holds widget references for group member rows: content panel, avatar and nick for contacts, plus
 * an always-present nested holder for the separator title.
 */
package ag.shape.groupvox.visual.adapters.group_info;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Обертка для атача Info
 *
 */
public class GroupInfoViewHolder {

    ViewGroup group_info_content_panel;
    ImageView group_info_user_avatar;
    TextView group_info_user_nick;

    public static class TypeSeparator {

        TextView group_info_user_type_separator;
    }
    final TypeSeparator type = new TypeSeparator();
}
