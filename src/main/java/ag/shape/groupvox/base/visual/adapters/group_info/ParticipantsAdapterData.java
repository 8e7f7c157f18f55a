/*
 * Keeps a group's participant list as PTT users first, then native users that arrive in portions,
 * with each section led by a separator contact whose tag is that section's user count. The PTT and
 * native lists are tracked apart so that refilling the PTT part keeps the native users already
 * loaded. The generic fillItems is blocked, so callers go through fillPTTUsers and then
 * addNativeUsersPortion as often as needed.
 */
package ag.shape.groupvox.base.visual.adapters.group_info;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.ContactsFactory;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.adapters.ContactsBasicAdapterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticipantsAdapterData extends ContactsBasicAdapterData
{
    private final List<Contact> mPTTUsers = new ArrayList<>();
    private final List<Contact> mNativeUsers = new ArrayList<>();
    private Contact mNativeUsersSeparator = null;

    @Override
    public void fillItems(List<Contact> items)
    {
        // Blocked so that items can't be loaded without the separators and the PTT/native split
        // kept here.
        throw new RuntimeException("This method is not available in this AdapterData, please use other fillXXX() methods");
    }

    public synchronized void fillPTTUsers(Group group)
    {
        List<Contact> pttUsers = group.getParticipants();
        Collections.sort(pttUsers);

        // A PTT header appears only for native-based groups with at least one PTT user; its tag is
        // the count taken before the header itself is inserted.
        if (group.isNativeBased() && !pttUsers.isEmpty())
        {
            Contact pttUsersSeparator = ContactsFactory.createUserTypeSeparatorContact(ContactType.PTT);
            pttUsersSeparator.setTag(pttUsers.size());
            pttUsers.add(0, pttUsersSeparator);
        }

        mPTTUsers.clear();
        mPTTUsers.addAll(pttUsers);

        super.fillItems(pttUsers);

        // re-append the already known native users (separator included) after the refilled PTT users
        if (!mNativeUsers.isEmpty())
        {
            super.addItemsList(new ArrayList<>(mNativeUsers));
        }
    }

    public synchronized void addNativeUsersPortion(List<Contact> nativeUsers)
    {
        if (!nativeUsers.isEmpty())
        {
            if (mPTTUsers.isEmpty())
            {
                Logger.w("Adding native participants without adding PTT participants first");
            }

            if (mNativeUsersSeparator == null)
            {
                // The header's type is taken once, from the first contact of the first non-empty
                // portion, and is reused for every later portion.
                ContactType type = nativeUsers.get(0).getType();
                mNativeUsersSeparator = ContactsFactory.createUserTypeSeparatorContact(type);
            }

            int newNativeUserCount = nativeUsers.size();

            if (mNativeUsers.isEmpty())
            {
                // Only the first portion is sorted and gets the header; later portions are
                // appended in the order given, and the caller's list is changed in place.
                Collections.sort(nativeUsers);
                nativeUsers.add(0, mNativeUsersSeparator);
            }

            // mNativeUsers already holds the header, hence the minus one. Example: a first portion
            // of 3 gives max(-1, 0) + 3 = 3, then a second of 2 gives max(3, 0) + 2 = 5.
            mNativeUsersSeparator.setTag(Math.max(mNativeUsers.size() - 1, 0) + newNativeUserCount);
            mNativeUsers.addAll(nativeUsers);

            super.addItemsList(nativeUsers);
        }
    }
}
