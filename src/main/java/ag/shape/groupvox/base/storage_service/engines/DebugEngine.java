/*
 * Fills storage with generated test data through IStorageService: 100 new groups, each given 1000
 * voice messages sent by the current user, then announces the counts.
 */
package ag.shape.groupvox.base.storage_service.engines;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageFactory;
import ag.shape.groupvox.base.storage_service.IStorageService;

import java.util.ArrayList;
import java.util.List;

public class DebugEngine extends StorageEngineBase {
	
	private final int GROUPS_COUNT = 100;
	private final int MESSAGES_COUNT = 1000;
	
	public DebugEngine() {}
	
	public void generate(IStorageService storage) {
		for (int i = 0; i < GROUPS_COUNT; i++) {
			Group gr = Group.newGroup();
			
			storage.addGroup(gr);
			
	        // Read again for every group; each message in that group is attributed to it.
	        Contact me = storage.getMyself();
	        
	        List<Message> messages = new ArrayList<Message>();
	        for (int j = 0; j < MESSAGES_COUNT; j++) {
	            Message msg = MessageFactory.newVoiceMessage(me, gr.getId());
	            messages.add(msg);
	        }
	        storage.addMessages(messages);
		}
		
		// Reports counts per run and per group, so the total is 100 × 1000 = 100000 messages.
		fireOnStubDataGenerated(GROUPS_COUNT, MESSAGES_COUNT);
	}
}
