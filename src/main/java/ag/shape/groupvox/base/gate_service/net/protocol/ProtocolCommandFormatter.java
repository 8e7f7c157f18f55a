/*
 * Builds the single-line text commands the client sends to the gate service, plus one HTTP avatar
 * URL. Each public method starts from a fresh builder and returns a string made of a command word
 * followed by space-separated key(value) fields, so calls share no per-call state. User-supplied
 * strings mostly go through ProtocolCommand.escape, while ids, hashes and tokens are appended as
 * given. The static BRANCH and TR values are fixed from PTTApp.isVKVersion() and feed the br(...)
 * and tr(...) fields and the tr1 URL parameter.
 */
package ag.shape.groupvox.base.gate_service.net.protocol;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.utils.TelephonyManagerAssistant;
import ag.shape.groupvox.base.utils.URLHelper;
import ag.shape.groupvox.base.utils.Utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

public class ProtocolCommandFormatter {
    /**
     * Only the starting capacity of each StrBuilder; longer commands still fit because the builder
     * grows as needed.
     */
    private static final int DEFAULT_BUFFER_SIZE = 200;
    /**
     * Sent only as the prtcl(...) field of the Id command.
     */
    private static final String PROTOCOL_VERSION = "460";
    /**
     * Static initializers run once when the class loads, so BRANCH and TR keep the VK/non-VK
     * choice made at that moment for the rest of the process.
     */
    public static final String BRANCH = (PTTApp.isVKVersion() ? "ANDROID-VK-PTT" : "ANDROID-PTT");
    /**
     * Emitted as tr(...) in most session commands and as tr1 in the avatar URL: "2" in the VK
     * build, "0" otherwise.
     */
    public static final String TR = (PTTApp.isVKVersion() ? "2" : "0");

    private StrBuilder newStringBuilder() {
        return new StrBuilder(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Fields go out in a fixed order, each followed by a space except the last loc(...). The imei
     * and the device string are escaped, but appLang is appended unescaped.
     */
    public String getRegisterRequest(String appLang, String imei, boolean redirected) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("AskGateOpt ");
        cmd.append("br(").append(BRANCH).append(") ");
        cmd.append("imei(").append(ProtocolCommand.escape(imei)).append(") ");
        cmd.append("ver(1.1) ");
        cmd.append("clrs(256000) ");
        cmd.append("conf(").append(ProtocolCommand.escape(Utils.buildDeviceStr())).append(") ");

        String uiStr = "phone";
        cmd.append("prf(").append(uiStr).append(") ");

        cmd.append("enc(-) ");
        cmd.append("plt(ANDROID) ");
        cmd.append("pltime(").append(152).append(") ");
        // A boolean appends as the text "true" or "false".
        cmd.append("rdr(").append(redirected).append(") ");
        cmd.append("loc(").append(appLang).append(")");
        return cmd.toString();
    }

    /**
     * Unlike the register request, this sends the install id, the app version and the protocol
     * version rather than device capabilities.
     */
    public String getIdRequest(String instId, String imei, boolean redirected) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Id inst(").append(instId).append(")");
        cmd.append(" imei(").append(ProtocolCommand.escape(imei)).append(")");
        cmd.append(" br(").append(BRANCH).append(") ");
        cmd.append(" rdr(").append(redirected).append(")");
        cmd.append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")");
        cmd.append(" prtcl(").append(PROTOCOL_VERSION).append(")");
        // The country field is optional: an empty or null ISO code omits it entirely. It is
        // encoded with the gate-specific URL encoding instead of ProtocolCommand.escape.
        String country = TelephonyManagerAssistant.getDeviceNetworkCountryIso();
        if (StringUtils.isNotEmpty(country)) {
            cmd.append(" country(").append(URLHelper.gateSpecificURLEncoding(country)).append(")");
        }
        return cmd.toString();
    }

    /**
     * The password field is always sent empty; the credentials travel in clehash(...) and in the
     * accessToken option, both appended without escaping.
     */
    public String getLoginRequest(String lgn, String cleHash, String accessToken) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Login");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" pwd()");
        cmd.append(" clehash(").append(cleHash).append(')');
        cmd.append(" extOpts(accessToken=").append(accessToken).append(")");
        return cmd.toString();
    }

    public String getGroupsRequest(String lgn, GroupType type, String hash) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(discover)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        // extOpts holds &-joined key=value pairs, and the hash pair appears only when hash is
        // non-empty. Example: PTT_GROUP with hash "ab" gives extOpts(type=ptt&hash=ab), and with
        // no hash gives extOpts(type=ptt).
        cmd.append(" extOpts(type=").append(groupTypeToProtocolString(type));
        if (StringUtils.isNotEmpty(hash))
            cmd.append("&hash=").append(hash);
        cmd.append(")");
        return cmd.toString();
    }

    /**
     * Compares with ==, so a null type or any unlisted constant falls through to "unknown" instead
     * of throwing.
     */
    private String groupTypeToProtocolString(GroupType type) {
        return type == GroupType.PTT_GROUP ? "ptt" :
               type == GroupType.FACEBOOK_GROUP ? "fb" :
               type == GroupType.FACEBOOK_EVENT ? "fbEvent" :
               type == GroupType.VK_GROUP ? "vk" :
               type == GroupType.VK_EVENT ? "vkEvent" :
               type == GroupType.VK_RECOMMENDED ? "vkRecommended" :
               "unknown";
    }

    public String getContactsRequest(String lgn, boolean ptt, String hash) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(rosterRequest)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" extOpts(type=");
        // ptt=true asks for the PTT roster. Otherwise the social-network type follows the build:
        // "vk" for the VK version, "fb" for all others.
        if (ptt) {
            cmd.append("ptt");
        } else {
            cmd.append(PTTApp.isVKVersion() ? "vk" : "fb");
        }
        if (StringUtils.isNotEmpty(hash))
            cmd.append("&hash=").append(hash);
        cmd.append(")");
        return cmd.toString();
    }

    public String getRecentContactsRequest(String lgn, int limit) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("RcDlgs");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        // Always requests from the start of the list; only the page size varies.
        cmd.append(" extOpts(offset=0&limit=").append(limit).append(")");
        return cmd.toString();
    }

    public String getGroupRosterRequest(String lgn, String groupId, GroupType groupType, String hash, int offset, int limit) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(rosterRequest)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(groupId).append(')');

        cmd.append(" extOpts(type=");

        cmd.append(groupTypeToProtocolString(groupType));

        if (StringUtils.isNotEmpty(hash))
            cmd.append("&hash=").append(hash);

        // -1 acts as "not set" for both offset and limit, dropping that pair. Example: offset 0,
        // limit -1 ends the options with &offset=0).
        if (offset != -1)
            cmd.append("&offset=").append(offset);

        if (limit != -1)
            cmd.append("&limit=").append(limit);

        cmd.append(")");

        return cmd.toString();
    }

    /**
     * The message text is escaped, but the group id and message id are appended as returned by the
     * Message.
     */
    public String getSendMessageRequest(String lgn, Message msg) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Msg");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" text(").append(ProtocolCommand.escape(msg.getText())).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(msg.getGroupId()).append(")");
        cmd.append(" msgId(").append(msg.getId()).append(")");
        return cmd.toString();
    }

    public String getCreateGroupRequest(String lgn, Group group, List<Contact> friendsToInvite) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(create)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(group.getId()).append(')');

        // Invitee ids are joined with "&" inside one ids(...) field, with no separator after the
        // last. Example: ids a and b give ids(a&b). An empty list omits the field, and a null list
        // throws NullPointerException at size().
        if (friendsToInvite.size() > 0) {
            cmd.append(" ids(");
            for (int i = 0; i < friendsToInvite.size(); ++i) {
                cmd.append(friendsToInvite.get(i).getId());
                if (i < friendsToInvite.size() - 1) {
                    cmd.append("&");
                }
            }
            cmd.append(')');
        }

        // The group name is sent only when the topic is non-empty, escaped inside extOpts.
        if (StringUtils.isNotEmpty(group.getTopic())) {
            cmd.append(" extOpts(name=").append(ProtocolCommand.escape(group.getTopic())).append(")");
        }

        return cmd.toString();
    }

    /**
     * Same create command as above, but without invitees or a name, for a group known only by its
     * id.
     */
    public String getCreateGroupFromNativeRequest(String lgn, String groupId) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(create)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(groupId).append(')');
        return cmd.toString();
    }

    public String getCloseGroupRequest(String lgn, Group group) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(bye)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(group.getId()).append(")");
        return cmd.toString();
    }

    /**
     * Sent without tr or lgn. Width and height go out as given, and the format is fixed to jpeg.
     */
    public String getAvatarOptsRequest(int width, int height, boolean enable) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("AvatarOpt");
        cmd.append(" width(").append(width).append(')');
        cmd.append(" height(").append(height).append(')');
        cmd.append(" format(jpeg)");
        cmd.append(" enable(").append(enable).append(')');
        return cmd.toString();
    }

    /**
     * Message acknowledgement is always switched on here. A non-empty devToken selects
     * onDisconnect(alwaysOn) and passes the token; an empty or null one selects
     * onDisconnect(close) and sends no token.
     */
    public String getModeOptsRequest(String lgn, String devToken, String appLang, boolean pushFirstOnly) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Mode msgAck(true)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" pushShowOnlyFirstMsg(").append(pushFirstOnly).append(')');
        cmd.append(" pltime(").append(152).append(')');
        if (StringUtils.isNotEmpty(devToken)) {
            cmd.append(" onDisconnect(alwaysOn) devToken(").append(devToken).append(")");
        } else {
            cmd.append(" onDisconnect(close)");
        }
        cmd.append(" loc(").append(appLang).append(")");
        return cmd.toString();
    }

    /**
     * Same onDisconnect/devToken choice as getModeOptsRequest, without the other session options.
     */
    public String getUpdatePushTokenCommand(String lgn, String devToken) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Mode");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        if (StringUtils.isNotEmpty(devToken)) {
            cmd.append(" onDisconnect(alwaysOn) devToken(").append(devToken).append(")");
        } else {
            cmd.append(" onDisconnect(close)");
        }
        return cmd.toString();
    }

    /**
     * Unlike create and invite, the field is always written, so an empty list sends muteChats().
     * Group ids are joined with "&" and not escaped.
     */
    public String getUpdateMuteListCommand(String lgn, List<String> muteGroups){
        StrBuilder cmd = newStringBuilder();
        cmd.append("Mode");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');

        cmd.append(" muteChats(");
        for (int i = 0; i < muteGroups.size(); ++i) {
            cmd.append(muteGroups.get(i));
            if (i < muteGroups.size() - 1) {
                cmd.append("&");
            }
        }
        cmd.append(")");
        return cmd.toString();
    }

    /**
     * Carries only the push option, with neither tr nor lgn.
     */
    public String getUpdateFirstOnlyPushNotificationCommand(boolean pushFirstOnly){
        StrBuilder cmd = newStringBuilder();
        cmd.append("Mode");
        cmd.append(" pushShowOnlyFirstMsg(").append(pushFirstOnly).append(')');
        return cmd.toString();
    }

    /**
     * Both this and getUnregRequest send st(OFL); they differ only in the command word, ChS here
     * and Unreg below.
     */
    public String getLogoutRequest(String lgn) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("ChS");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" st(OFL) lgn(").append(ProtocolCommand.escape(lgn)).append(")");
        return cmd.toString();
    }

    public String getUnregRequest(String lgn) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Unreg");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" st(OFL) lgn(").append(ProtocolCommand.escape(lgn)).append(")");
        return cmd.toString();
    }

    /**
     * The contact id goes in id(...); getGroupAvatarRequest uses the same command word with
     * dlgid(...) instead.
     */
    public String getContactAvatarRequest(String id, String lgn) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("AvatarReq");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" id(").append(ProtocolCommand.escape(id)).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
        return cmd.toString();
    }

    /**
     * Unlike the dlgid fields in other commands, the group id here is escaped.
     */
    public String getGroupAvatarRequest(String id, String lgn) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("AvatarReq");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" dlgid(").append(ProtocolCommand.escape(id)).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
        return cmd.toString();
    }

    public String getMsgAckRequest(String lgn, String messageId) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("MsgAck");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" msgId(").append(ProtocolCommand.escape(messageId)).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
        return cmd.toString();
    }

    /**
     * A constant command with no login or tr field.
     */
    public String getHistoryFeatureRequest() {
        return "Feature name(history) on(true)";
    }

    /**
     * Sends the group's current topic, escaped, so the Group must already hold the new topic
     * before this is called.
     */
    public String getSetTopicRequest(String lgn, Group group) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(setTopic)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(group.getId()).append(")");
        cmd.append(" topic(").append(ProtocolCommand.escape(group.getTopic())).append(")");
        return cmd.toString();
    }

    /**
     * Same id-joining as getCreateGroupRequest: an empty participants list sends the invite
     * without any ids(...) field.
     */
    public String getAddParticipantsRequest(String lgn, Group group, List<Contact> participants) {
        StrBuilder cmd = newStringBuilder();
        cmd.append("Chat action(invite)");
        cmd.append(" tr(").append(TR).append(")");
        cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        cmd.append(" dlgid(").append(group.getId()).append(")");

        if (participants.size() > 0) {
            cmd.append(" ids(");
            for (int i = 0; i < participants.size(); ++i) {
                cmd.append(participants.get(i).getId());
                if (i < participants.size() - 1) {
                    cmd.append("&");
                }
            }
            cmd.append(')');
        }

        return cmd.toString();
    }

    public String getAvatarURL(String host, String port, String sessionId, String lgn, String id, String dlgId) {
        StringBuilder url = new StringBuilder();
        url.append("http://").append(host).append(":").append(port).append("/gate/get_avatar?");
        url.append("sid=").append(URLHelper.encode(sessionId));
        url.append("&tr1=").append(TR);
        url.append("&lgn1=").append(URLHelper.encode(lgn));

        if (StringUtils.isNotEmpty(id)) {
            url.append("&id1=").append(URLHelper.encode(id));
        }
        if (StringUtils.isNotEmpty(dlgId)) {
            url.append("&dlgid1=").append(URLHelper.encode(dlgId));
        }

        return url.toString();
    }
}
