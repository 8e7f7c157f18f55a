/*
 * Adds nothing to ContactsBasicAdapterData; it exists as the friends list's own data type.
 */
package ag.shape.groupvox.base.visual.adapters.friends_list;

import ag.shape.groupvox.base.visual.adapters.ContactsBasicAdapterData;

public class FriendsListAdapterData extends ContactsBasicAdapterData
{
}
