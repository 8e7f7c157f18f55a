/*
 * Holds the groups for the new-chat picker, with a lookup by id for avatar updates and a topic
 * list that feeds the adapter's section index.
 */
package ag.shape.groupvox.base.visual.adapters.new_chat;

import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapterData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NewChatGroupsAdapterData extends PTTBaseAdapterData<Group>
{
    public NewChatGroupsAdapterData()
    {
        super(null);
    }

    public synchronized void updateAvatar(String groupId, String hash)
    {
        Group group;
        int size = getItemsCount();
        for (int i = 0; i < size; i++)
        {
            group = getItem(i);
            // StringUtils.equals treats two nulls as equal; only the first matching group is
            // updated.
            if (StringUtils.equals(group.getId(), groupId))
            {
                group.setAvatarHash(hash);
                break;
            }
        }
    }

    public synchronized List<String> getTopicsList()
    {
        int size = getItemsCount();
        List<String> topics = new ArrayList<String>(size);
        for (int i = 0; i < size; i++)
        {
            Group group = getItem(i);
            // Same order as the items, so entry i of the result is list position i.
            topics.add(group.getTopic());
        }

        return topics;
    }
}
