/*
 * Creates the placeholder recommended VK group and recognizes it by its fixed id rather than by
 * its type. The null check lets isRecommendedGroup accept null.
 */
package ag.shape.groupvox.base.model;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class GroupFactory {

    private static final String RECOMMENDED_ITEM_ID = "##RECOMMENDED_GROUP_ID##";


    public static Group newVKRecommendedGroup() {
        // Privilege 0 makes this group read-only, and its last-modified time is 0.
        return new Group(RECOMMENDED_ITEM_ID, GroupType.VK_RECOMMENDED,
                new ArrayList<Contact>(), "", 0, "", "", 0, 0, false, 0, "");
    }

    public static boolean isRecommendedGroup(Group group) {
        return group != null && StringUtils.equals(group.getId(), RECOMMENDED_ITEM_ID);
    }

}
