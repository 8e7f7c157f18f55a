/*
 * Fills storage with generated test data through the given storage service. It creates
 * GROUPS_COUNT new groups and gives each MESSAGES_COUNT voice messages from the current user, 100
 * × 1000 = 100,000 in all. Each group's messages go in as one batch, and when all are added the
 * counts are reported through fireOnStubDataGenerated.
 */
package ag.shape.groupvox.storage_service.engines;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.storage_service.IStorageService;

import java.util.ArrayList;
import java.util.List;

public class DebugEngine extends StorageEngineBase {

    private final int GROUPS_COUNT = 100;
    private final int MESSAGES_COUNT = 1000;

    public DebugEngine() {}

    public void generate(IStorageService storageService) {
        for (int i = 0; i < GROUPS_COUNT; i++) {

            Group group = Group.newGroup();
            storageService.addGroup(group);

            Contact creator = storageService.getMyself();
            List<Message> messages = new ArrayList<>();

            for (int j = 0; j < MESSAGES_COUNT; j++) {
                Message message = MessageFactory.newVoiceMessage(creator, group.getId());
                messages.add(message);
            }

            storageService.addMessages(messages);
        }

        fireOnStubDataGenerated(GROUPS_COUNT, MESSAGES_COUNT);
    }

}
