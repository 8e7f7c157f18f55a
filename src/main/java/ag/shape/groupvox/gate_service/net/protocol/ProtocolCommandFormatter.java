/*
 * Builds outgoing protocol command lines as strings, each made of a command name followed by
 * space-separated name(value) pairs, the same shape ProtocolCommand.toStringPrivateInfo prints.
 * Each method creates its own StrBuilder, so the formatter keeps no state between calls and its
 * methods can be called in any order. Free-text values such as logins, topics and message text go
 * through ProtocolCommand.escape, while most ids, hashes and tokens are appended as given. Lists
 * of ids are joined with '&', and extra options are packed into extOpts as key=value pairs joined
 * with '&'.
 */
package ag.shape.groupvox.gate_service.net.protocol;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.utils.TelephonyManagerAssistant;
import ag.shape.groupvox.utils.URLHelper;
import ag.shape.groupvox.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

public class ProtocolCommandFormatter {
  
  private static final String PROTOCOL_VERSION  = "447";
  /**
   * This is only the initial capacity; StrBuilder grows past 200 chars as needed.
   */
  private static final int    DEFAULT_BUFFER_SIZE      = 200;

  public static final String BRANCH = "ANDROID-PTT";

  private StrBuilder newStringBuilder() {
    return new StrBuilder(DEFAULT_BUFFER_SIZE);
  }

  /**
   * All fields are fixed except imei, the device string, redirected and locale. The boolean prints
   * as "true" or "false" and the locale in its toString form, such as "en_US". The last pair has
   * no trailing space.
   */
  public String getRegisterRequest(Locale locale, String imei, boolean redirected) {
    StrBuilder cmd = newStringBuilder();
    cmd.append("AskGateOpt ");
    cmd.append("br(").append(BRANCH).append(") ");
    cmd.append("imei(").append(ProtocolCommand.escape(imei)).append(") ");
    cmd.append("ver(1.1) ");
    cmd.append("clrs(").append(256000).append(") "); // FIXME: what info is expected here
    cmd.append("conf(").append(ProtocolCommand.escape(Utils.buildDeviceStr())).append(") ");
    String uiStr = "phone";

    cmd.append("prf(").append(uiStr).append(") ");

    cmd.append("enc(-) ");
    cmd.append("plt(ANDROID) ");
    cmd.append("pltime(").append(152).append(") ");
    cmd.append("rdr(").append(redirected).append(") ");
    cmd.append("loc(").append(locale.toString()).append(")");

    return cmd.toString();
  }
  
  public String getIdRequest(String instId, String imei, boolean redirected) {
    StrBuilder cmd = newStringBuilder(); 
    // instId is appended unescaped, unlike imei and the version string.
    cmd.append("Id inst(").append(instId).append(")");
    cmd.append(" imei(").append(ProtocolCommand.escape(imei)).append(")");
    cmd.append(" br(").append(BRANCH).append(") ");
    cmd.append(" rdr(").append(redirected).append(")");
    cmd.append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")");
    cmd.append(" prtcl(").append(PROTOCOL_VERSION).append(")"); // FIXME: do we really ever need to change it?
    // country is added only when the device reports a non-empty ISO code, and it is encoded with
    // the gate-specific URL encoding rather than escape.
    String country = TelephonyManagerAssistant.getDeviceNetworkCountryIso();
    if (StringUtils.isNotEmpty(country)) {
      cmd.append(" country(").append(URLHelper.gateSpecificURLEncoding(country)).append(")");
    }
    return cmd.toString();
  }

  public String getLoginRequest(String lgn, String cleHash, String accessToken) {
    StrBuilder cmd = newStringBuilder();
    
    cmd.append("Login tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    // pwd is always sent empty; the access token travels unescaped inside extOpts as
    // accessToken=<token>.
    cmd.append(" pwd()");
    cmd.append(" clehash(").append(cleHash).append(')');
    cmd.append(" extOpts(accessToken=").append(accessToken).append(")");
    
    return cmd.toString();
  }

  public String getGroupsRequest(String lgn, GroupType type, String hash) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(discover) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    // A GroupType other than the three handled leaves type empty. PTT with hash "h1" gives
    // "extOpts(type=ptt&hash=h1)", and an empty hash leaves out the &hash part.
    cmd.append(" extOpts(type=");
    if (type == GroupType.PTT) {
      cmd.append("ptt");
    } else if (type == GroupType.FACEBOOK) {
      cmd.append("fb");
    } else if (type == GroupType.FACEBOOK_EVENT) {
      cmd.append("fb_event");
    }
    if (StringUtils.isNotEmpty(hash)) {
      cmd.append("&hash=").append(hash);
    }
    cmd.append(")");
    
    return cmd.toString();
  }

  public String getContactsRequest(String lgn, boolean ptt, String hash) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(rosterRequest) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" extOpts(type=");
    // A false ptt flag always selects "fb".
    if (ptt) {
      cmd.append("ptt");
    } else {
      cmd.append("fb");
    }
    if (StringUtils.isNotEmpty(hash)) {
      cmd.append("&hash=").append(hash);
    }
    cmd.append(")");

    return cmd.toString();
  }
  
  public String getGroupContactsRequest(String lgn, String groupId, boolean ptt, String hash, int offset, int limit) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(rosterRequest) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(groupId).append(')');
    cmd.append(" extOpts(type=");
    if (ptt) {
      cmd.append("ptt");
    } else {
      cmd.append("fb");
    }
    if (StringUtils.isNotEmpty(hash)) {
      cmd.append("&hash=").append(hash);
    }
    // Paging is sent only when both offset and limit differ from -1; offset 0 with limit 50
    // appends "&offset=0&limit=50".
    if (offset != -1 && limit != -1) {
      cmd.append("&offset=").append(offset);
      cmd.append("&limit=").append(limit);
    }
    cmd.append(")");

    return cmd.toString();
  }

  public String getSendMessageRequest(String lgn, Message msg) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Msg tr(0)");
    // The message text is escaped, while the group and message ids are appended raw.
    cmd.append(" text(").append(ProtocolCommand.escape(msg.getText())).append(")");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(msg.getGroupId()).append(")");
    cmd.append(" msgId(").append(msg.getId()).append(")");
    
    return cmd.toString();
  }

  public String getCreateGroupRequest(String lgn, Group group, List<Contact> friendsToInvite) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(create) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(group.getId()).append(')');
    // Invitees are joined with '&' and no trailing separator, so ids a, b, c give "ids(a&b&c)"; an
    // empty list leaves out ids entirely.
    if (friendsToInvite.size() > 0) {
      cmd.append(" ids(");
      for (int i = 0; i < friendsToInvite.size(); i++) {
        cmd.append(friendsToInvite.get(i).getId());
        if (i < friendsToInvite.size() - 1) {
          cmd.append("&");
        }
      }
      cmd.append(')');
    }
    // The topic goes into extOpts as name=<topic> only when it is non-empty.
    if (StringUtils.isNotEmpty(group.getTopic())) {
      cmd.append(" extOpts(name=").append(ProtocolCommand.escape(group.getTopic())).append(")");
    }

    return cmd.toString();
  }

  public String getCreateGroupFromFBRequest(String lgn, String groupId) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(create) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(groupId).append(')');

    return cmd.toString();
  }

  public String getCloseGroupRequest(String lgn, Group group) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(bye) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(group.getId()).append(")");

    return cmd.toString();
  }
  
  /**
   * Always asks for png. Width and height print as decimal numbers and enable as "true" or
   * "false".
   */
  public String getAvatarOptsRequest(int width, int height, boolean enable) {
    StrBuilder cmd = newStringBuilder();
    cmd.append("AvatarOpt");
    cmd.append(" width(").append(width).append(')');
    cmd.append(" height(").append(height).append(')');
    cmd.append(" format(png)");
    cmd.append(" enable(").append(enable).append(')');
    return cmd.toString();
  }
  
  public String getModeOptsRequest(String devToken, Locale locale) {
    StrBuilder cmd = newStringBuilder();
    cmd.append("Mode msgAck(true)");
    cmd.append(" pltime(").append(152).append(')');
    // A non-empty device token selects onDisconnect(alwaysOn) and sends the token; otherwise
    // onDisconnect(close) is sent.
    if (StringUtils.isNotEmpty(devToken)) {
      cmd.append(" onDisconnect(alwaysOn) devToken(").append(devToken).append(")");
    } else {
      cmd.append(" onDisconnect(close)");
    }
    cmd.append(" loc(").append(locale.toString()).append(")");
    return cmd.toString();
  }
  
  public String getLogoutRequest(String lgn) { 
    // Logout is sent as a status change to OFL.
    return newStringBuilder().append("ChS tr(0) st(OFL) lgn(").append(ProtocolCommand.escape(lgn)).append(")").toString();
  }
  
  public String getUnregRequest(String lgn) {
    // The login is escaped, as in every other command that carries lgn.
    return newStringBuilder().append("Unreg tr(0) lgn(").append(ProtocolCommand.escape(lgn)).append(")").toString();
  }

  public String getContactAvatarRequest(String id, String lgn) {
    // A contact avatar is requested by id, while getGroupAvatarRequest sends the same AvatarReq
    // command with dlgid.
    return newStringBuilder().append("AvatarReq tr(0) id(").append(ProtocolCommand.escape(id)).append(") lgn(").append(ProtocolCommand.escape(lgn)).append(")").toString();
  }
  
  public String getGroupAvatarRequest(String id, String lgn) {
    return newStringBuilder().append("AvatarReq tr(0) dlgid(").append(ProtocolCommand.escape(id)).append(") lgn(").append(ProtocolCommand.escape(lgn)).append(")").toString();
  }

  public String getMsgAckRequest(String lgn, String messageId) {
    // The message id is escaped here, unlike msgId in getSendMessageRequest.
    return newStringBuilder().append("MsgAck tr(0) msgId(").append(ProtocolCommand.escape(messageId)).append(") lgn(").append(ProtocolCommand.escape(lgn)).append(")").toString();
  }
  
  public String getHistoryFeatureRequest() {
    // This is a fixed command with no login or tr field.
    return "Feature name(history) on(true)";
  }

  public String getSetTopicRequest(String lgn, Group group) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(setTopic) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(group.getId()).append(")");
    // The topic is escaped here, whereas getCreateGroupRequest also escapes it but places it in
    // extOpts.
    cmd.append(" topic(").append(ProtocolCommand.escape(group.getTopic())).append(")");

    return cmd.toString();
  }
  
  public String getAddParticipantsRequest(String lgn, Group group, List<Contact> participants) {
    StrBuilder cmd = newStringBuilder();

    cmd.append("Chat action(invite) tr(0)");
    cmd.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
    cmd.append(" dlgid(").append(group.getId()).append(")");
    // Participants are joined with '&' as in getCreateGroupRequest; an empty list sends the
    // command without ids.
    if (participants.size() > 0) {
      cmd.append(" ids(");
      for (int i = 0; i < participants.size(); i++) {
        cmd.append(participants.get(i).getId());
        if (i < participants.size() - 1) {
          cmd.append("&");
        }
      }
      cmd.append(')');
    }

    return cmd.toString();
  }
  
    
}
