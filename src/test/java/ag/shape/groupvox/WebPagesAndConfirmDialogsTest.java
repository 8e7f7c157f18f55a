/*
 * Robolectric tests for the full-screen web page, the captcha page and three confirm dialogs shown
 * over the chats screen. Each test drives activities through one AndroidHost, which the @After
 * method closes. The captcha and dialog tests first start the gate; the captcha test also signs a
 * user in. Each dialog is shown through one helper, then closed by pressing a button and idling
 * the main looper.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.visual.ChatsActivity;
import ag.shape.groupvox.visual.FullScreenWebViewActivity;
import ag.shape.groupvox.visual.VKCAPTCHAActivity;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.dialogs.ChatWebLinkConfirmDialog;
import ag.shape.groupvox.visual.dialogs.InviteWallPostConfirmDialog;
import ag.shape.groupvox.visual.dialogs.JoinRecommendedConfirmDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesAndConfirmDialogsTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own host, closed in
     * close().
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void webPageShowsTheIntentsUrlUnderItsTitleAndNoUrlClosesIt() {
        // The same intent is reused below with its URL overwritten, so the second start differs
        // from the first only in the URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenWebViewActivity.class)
                .putExtra(FullScreenWebViewActivity.URL_TO_LOAD_INTENT_KEY, "http://page.example/profile")
                .putExtra(FullScreenWebViewActivity.ACTIVITY_TITLE_INTENT_KEY, "Profile");
        FullScreenWebViewActivity page = host.start(FullScreenWebViewActivity.class, intent);
        WebView web = (WebView) page.findViewById(R.id.full_screen_web_view);
        assertEquals("http://page.example/profile", shadowOf(web).getLastLoadedUrl());
        assertEquals("Profile", page.getTitle().toString());
        assertFalse(page.isFinishing());

        // An empty URL makes the second page finish at once, while the first page, given a URL,
        // stays open.
        intent.putExtra(FullScreenWebViewActivity.URL_TO_LOAD_INTENT_KEY, "");
        assertTrue(host.start(FullScreenWebViewActivity.class, intent).isFinishing());
    }

    @Test
    public void captchaPageStaysOnBackAndTheResolverPageClosesIt() {
        // The gate is started and a user signed in before the captcha page is started.
        host.startGate();
        host.signIn("100001", "Alice Smith");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VKCAPTCHAActivity.class)
                .setData(Uri.parse("http://captcha.example/check?sid=1"));
        VKCAPTCHAActivity captcha = host.start(VKCAPTCHAActivity.class, intent);
        assertEquals(captcha.getString(R.string.captcha_needed_activity_title), captcha.getSupportActionBar().getTitle());
        WebView web = (WebView) captcha.findViewById(R.id.captcha_web_view);
        assertEquals("http://captcha.example/check?sid=1", shadowOf(web).getLastLoadedUrl());

        captcha.onBackPressed();
        // The toast is polled for, with 2000 as the limit passed to waitFor, rather than read at
        // once.
        host.waitFor("toast", 2000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(captcha.getString(R.string.captcha_needed_toast_text), ShadowToast.getTextOfLatestToast());
        assertFalse(captcha.isFinishing());

        // Calling onPageStarted on the page's own WebViewClient stands in for navigation: the
        // captcha URL itself keeps the page open, and only the URL with vkCaptchaResolver finishes
        // it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://captcha.example/check?sid=1", null);
        assertFalse(captcha.isFinishing());
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://captcha.example/vkCaptchaResolver?ok", null);
        assertTrue(captcha.isFinishing());
    }

    @Test
    public void confirmDialogsShowTheirArgumentsAndCloseOnEitherButton() {
        host.startGate();
        ChatsActivity chats = ChatScreens.openChats(host);
        // The group's topic, "Team", is what the chat dialogs below show as their title.
        Group chat = new Group("g1", GroupType.PTT, new ArrayList<Contact>(), "Team", 1L, "", "h", 1, 0);

        AlertDialog link = show(chats, new ChatWebLinkConfirmDialog(chat), "chat-web-link-confirmation");
        assertEquals("Team", shadowOf(link).getTitle().toString());
        assertEquals(chats.getString(R.string.chat_web_link_confirmation_text), shadowOf(link).getMessage().toString());
        assertEquals(chats.getString(R.string.yes_btn_title), link.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(chats.getString(android.R.string.cancel), link.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        pressAndCheckClosed(link, AlertDialog.BUTTON_POSITIVE);

        // This dialog's message and positive label come from string resources, not from its
        // arguments; only the title comes from the group.
        AlertDialog join = show(chats, new JoinRecommendedConfirmDialog(chat, 3, "list"), "join-recommended-confirmation");
        assertEquals("Team", shadowOf(join).getTitle().toString());
        assertEquals(chats.getString(R.string.join_recommended_group_confirmation), shadowOf(join).getMessage().toString());
        assertEquals(chats.getString(R.string.recommended_groups_context_menu_join), join.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        pressAndCheckClosed(join, AlertDialog.BUTTON_NEGATIVE);

        // The four strings show up as title, message, positive and negative labels, and the final
        // true makes the dialog cancelable.
        AlertDialog wall = show(chats, new InviteWallPostConfirmDialog("Invite", "Post it?", "Post", "Not now", "menu", true), "invite-wall-post-confirmation");
        assertEquals("Invite", shadowOf(wall).getTitle().toString());
        assertEquals("Post it?", shadowOf(wall).getMessage().toString());
        assertEquals("Post", wall.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", wall.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(wall).isCancelable());
        pressAndCheckClosed(wall, AlertDialog.BUTTON_NEGATIVE);

        // With a null title, an empty positive label and a null negative label, the dialog shows
        // no title and falls back to the platform OK and Cancel labels; the final false makes it
        // not cancelable.
        AlertDialog plain = show(chats, new InviteWallPostConfirmDialog(null, "Post it?", "", null, "menu", false), "invite-wall-post-confirmation");
        assertTrue(TextUtils.isEmpty(shadowOf(plain).getTitle()));
        assertEquals(chats.getString(android.R.string.ok), plain.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(chats.getString(android.R.string.cancel), plain.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(plain).isCancelable());
        pressAndCheckClosed(plain, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * showNow adds the fragment at once, so the dialog can be looked up by its tag straight after.
     */
    private AlertDialog show(ChatsActivity chats, BaseDialog dialog, String tag) {
        dialog.showNow(chats.getSupportFragmentManager());
        return ChatScreens.dialog(host, chats, tag);
    }

    private static void pressAndCheckClosed(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dismissal is handled on the main looper, so it is idled before isShowing is checked;
        // without this the dialog may still report showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
