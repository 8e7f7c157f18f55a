/*
 * Wraps the base Api client with request helpers. Each method fills a Params object naming a
 * remote method, sends it through sendRequest, and either returns nothing or reads a value from
 * the JSON reply. Network, JSON and API errors reach the caller as the declared exceptions.
 */
package ag.shape.groupvox.base.core.vk;

import ag.shape.groupvox.base.utils.Logger;

import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.Params;
import com.perm.kate.api.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiHelper extends Api
{


	public VKApiHelper(String access_token, String api_id)
	{
		super(access_token, api_id);
	}

	public ArrayList<User> getMyNickname(long userId) throws IOException, JSONException,  KException
	{
		// Calls users.get for one user id with only the nickname field, then turns the reply's
		// "response" array into User objects.
		Params params = new Params("users.get");
		params.put("uids", String.valueOf(userId));
		params.put("fields", "nickname");

		JSONObject message = sendRequest(params);
		// optJSONArray gives null instead of throwing when the reply has no "response" array.
		JSONArray array = message.optJSONArray("response");

		return User.parseUsers(array);
	}

	public void sendInvitePersonalMessage(final Long userID, final String message) throws IOException, JSONException, KException
	{
		Params params = new Params("messages.send");
		params.put("uid", userID);
		params.put("message",message);
		sendRequest(params, true);
	}



	/**
	 * Posting on wall
	 */
	public long createInviteWallPost(final String text, final String shareURL) throws MalformedURLException, IOException,
																					  JSONException, KException
	{
		Params params = new Params("wall.post");
		Collection<String> attachments = new ArrayList<String>(2);
		// The first attachment is a fixed photo string and the caller's share URL is added second,
		// so the list always holds these two entries in this order.
		attachments.add("photo-49397548_298176485");

		attachments.add(shareURL);

		params.put("attachments", arrayToString(attachments));
		params.put("message", text);

		Logger.d("posting to VK wall, attachments: " + arrayToString(attachments));


		JSONObject response = sendRequest(params , true);

		// getJSONObject throws JSONException if "response" is absent, while optLong yields 0 when
		// "post_id" is missing or not a number.
		long post_id = response.getJSONObject("response").optLong("post_id");



		return post_id;
	}

	public void joinGroup(final String groupId) throws IOException, JSONException, KException
	{
		Params params = new Params("groups.join");
		params.put("gid", groupId);
		sendRequest(params, true);
	}

}
