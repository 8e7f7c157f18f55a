// Gate stand-in: the gate's state - users and friends from the data file, chats, messages and voice.
package gate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guarded by its own monitor: callers hold it while they read or change anything here, except a
 * voice message's bytes, which are guarded by the message.
 */
final class GateData {

    static final class User {
        String id;
        String nick;
        List<String> friends = new ArrayList<>();
        File avatar;
    }

    /** A PTT chat, or a Facebook group or event (type fb or fbEvent, privilege 0). */
    static final class Chat {
        String id;
        String type = "ptt";
        String topic = "";
        int privilege = 1;
        long time = System.currentTimeMillis();
        Set<String> members = new LinkedHashSet<>();
        File avatar;
    }

    static final class Message {
        String msgId;
        String dlgid;
        String from;
        long ts = System.currentTimeMillis();
        /** Null for voice. */
        String text;
        /** Voice only: the uploaded bytes, guarded by this message. */
        ByteArrayOutputStream voice;
        /** Voice only: start, complete or incomplete. */
        String status;
    }

    final String appId;
    final String permissions;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Chat> fbGroups = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    /** Per user, the ids of messages sent to them that they have not acknowledged yet. */
    final Map<String, Set<String>> unacked = new HashMap<>();
    /** Instance ids handed out by AskGateOpt. */
    final Set<String> instances = new HashSet<>();

    GateData(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject app = json.getJSONObject("fbApp");
            appId = app.getString("id");
            permissions = app.getString("permissions");
            JSONArray list = json.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                User user = new User();
                user.id = item.getString("id");
                user.nick = item.getString("nick");
                user.friends = strings(item.optJSONArray("friends"));
                user.avatar = file(dir, item.optString("avatar"));
                users.put(user.id, user);
            }
            readChats(json.optJSONArray("fbGroups"), dir, fbGroups, "name", null);
            readChats(json.optJSONArray("chats"), dir, chats, "topic", "ptt");
        } catch (JSONException e) {
            throw new IOException("Bad gate data file " + file + ": " + e.getMessage(), e);
        }
    }

    private static void readChats(JSONArray list, File dir, Map<String, Chat> into, String topicKey, String type)
            throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Chat chat = new Chat();
            chat.id = item.getString("id");
            chat.type = type != null ? type : item.optString("type", "fb");
            chat.privilege = type != null ? 1 : 0;
            chat.topic = item.optString(topicKey, "");
            chat.members.addAll(strings(item.optJSONArray("members")));
            chat.avatar = file(dir, item.optString("avatar"));
            into.put(chat.id, chat);
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static File file(File dir, String path) {
        return path.isEmpty() ? null : new File(dir, path);
    }

    String nick(String userId) {
        User user = users.get(userId);
        return user == null ? userId : user.nick;
    }

    /** The PTT chats the user is a member of. */
    List<Chat> chatsOf(String userId) {
        List<Chat> list = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.members.contains(userId)) {
                list.add(chat);
            }
        }
        return list;
    }

    /** The user's Facebook groups of a type that are not PTT chats yet. */
    List<Chat> fbGroupsOf(String userId, String type) {
        List<Chat> list = new ArrayList<>();
        for (Chat group : fbGroups.values()) {
            if (group.type.equals(type) && group.members.contains(userId) && !chats.containsKey(group.id)) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * "ids=id1|nick1&id2|nick2" for the known users among ids: the app splits it on '&' and '|'
     * after URL-decoding it, so those characters and '%', '+', '=' can't stay in a nick.
     */
    String idsValue(Collection<String> ids) {
        StringBuilder value = new StringBuilder("ids=");
        for (String id : ids) {
            if (users.containsKey(id)) {
                value.append(value.length() > 4 ? "&" : "").append(id).append('|')
                        .append(nick(id).replaceAll("[&|=%+]", " "));
            }
        }
        return value.toString();
    }

    String chatHash(Chat chat) {
        return hash(chat.type + "|" + chat.topic + "|" + chat.members);
    }

    String listHash(List<Chat> list) {
        StringBuilder all = new StringBuilder();
        for (Chat chat : list) {
            all.append(chat.id).append('=').append(chatHash(chat)).append(';');
        }
        return hash(all.toString());
    }

    String contactsHash(User user) {
        StringBuilder all = new StringBuilder();
        for (String id : user.friends) {
            all.append(id).append('=').append(nick(id)).append(';');
        }
        return hash(all.toString());
    }

    static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Duration in ms from the voice trailer (0xFFDD then an int, both little-endian) that follows
     * the length-prefixed packets, or 0 if there is none.
     */
    static long voiceDuration(byte[] voice) {
        int pos = 0;
        while (pos + 2 <= voice.length) {
            int size = (voice[pos] & 0xFF) | (voice[pos + 1] & 0xFF) << 8;
            if (size == 0xFFDD && pos + 6 <= voice.length) {
                return (voice[pos + 2] & 0xFF) | (voice[pos + 3] & 0xFF) << 8 | (voice[pos + 4] & 0xFF) << 16
                        | (long) (voice[pos + 5] & 0xFF) << 24;
            }
            pos += 2 + size;
        }
        return 0;
    }
}
