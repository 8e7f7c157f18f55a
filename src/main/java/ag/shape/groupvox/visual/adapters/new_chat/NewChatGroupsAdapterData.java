package ag.shape.groupvox.visual.adapters.new_chat;

import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.visual.base.PTTBaseAdapterData;

import org.apache.commons.lang.StringUtils;

/**
 * Вариант данных для адаптера для Атача выбора групп (произвольная чата)
 *
 */
public class NewChatGroupsAdapterData extends PTTBaseAdapterData<Group> {

    public NewChatGroupsAdapterData() {
        super(null);
    }

    /**
     * Обновить hash аватара Группы
     * 
     * @param groupId
     * @param newFid
     */
    public void updateAvatar(String groupId, String newFid) {
        // Only the first group with a matching id is updated. A null groupId matches a null id.
        final int size = getItemsCount();
        for (int i = 0; i < size; i++) {
            Group g = getItem(i);
            if (StringUtils.equals(g.getId(), groupId)) {
                g.setAvatarHash(newFid);
                break;
            }
        }
    }
}
