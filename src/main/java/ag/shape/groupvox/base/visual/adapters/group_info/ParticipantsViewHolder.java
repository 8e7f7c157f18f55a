package ag.shape.groupvox.base.visual.adapters.group_info;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is designed with ViewHolder pattern and supports multiple view types
 */
public class ParticipantsViewHolder
{
    ViewGroup group_info_content_panel;
    ImageView group_info_user_avatar;
    TextView group_info_user_nick;
    /**
     * Created with every holder, so the nested holder itself is never null.
     */
    final TypeSeparator type = new TypeSeparator();

    public static class TypeSeparator
    {
        TextView group_info_user_type_separator;
    }
}
