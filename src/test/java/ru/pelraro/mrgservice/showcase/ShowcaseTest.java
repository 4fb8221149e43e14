/*
 * Robolectric tests drive the showcase through its public object and its activity against the stub
 * server from Sdk.server(), checking loading, image caching, reported events, dialogs and closing.
 * Each test calls startGame, which may replace one server reply, and reads the calls the showcase
 * sent with last. After showContent, a test calls open to build the started ShowcaseActivity and
 * inspect its list. The fields newContent and finished are filled by listeners the tests set, and
 * controller and activity are set only once open has run.
 */
package ru.pelraro.mrgservice.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mrgservice.Sdk;
import ru.pelraro.mrgservice.showcase.internal.data.CampaignAdapter;
import ru.pelraro.mrgservice.showcase.internal.data.ShowcaseStorage;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;
import ru.pelraro.mrgservice.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cache folder the file checks look in; the tests expect each image under a subfolder named by
     * its campaign id, such as 1001/red.png.
     */
    private final File cache = AdsImageUtils.getCacheDir(app);
    /**
     * Last count given to the new-content listener; -1 marks that no count has arrived yet, so a
     * real count of 0 can be told apart.
     */
    private int newContent = -1;
    /**
     * Counts calls of the show listener set in open; the closing tests expect exactly 1 even when
     * more than one close path is taken.
     */
    private int finished;
    private ActivityController<ShowcaseActivity> controller;
    private ShowcaseActivity activity;

    /**
     * Starts the SDK with no settings and, for a non-null action, makes the stub server answer
     * that key with the given status and body. The stub looks the key up by the request's action
     * parameter first and then by its path, so both "iuas_check_campaign" and "/files/red.png"
     * work.
     */
    private MRGSShowcaseImpl startGame(String action, int status, String body) {
        Sdk.start(null);
        if (action != null) {
            // With a null etag and a non-null body, the stub sends the replaced body without an
            // ETag header.
            Sdk.server().override(action, status, body, null);
        }
        // An activity is set up before the showcase is fetched; the first test expects loading to
        // begin with no explicit load call.
        Robolectric.buildActivity(Activity.class).setup();
        return (MRGSShowcaseImpl) MRGSShowcase.getInstance();
    }

    /**
     * Scans a snapshot of all recorded calls and overwrites found on each match, so it returns the
     * newest call with that action, or null if none. A call with no action parameter never
     * matches, because equals against null is false.
     */
    private StubServer.Call last(String action) {
        StubServer.Call found = null;
        for (StubServer.Call call : Sdk.server().calls()) {
            if (action.equals(call.action)) {
                found = call;
            }
        }
        return found;
    }

    /**
     * Must follow showContent: if no activity was started, getNextStartedActivity gives null and
     * reading its component throws. Building the activity from the real intent lets its extras
     * reach onCreate.
     */
    private RecyclerView open(MRGSShowcase showcase) {
        showcase.setShowListener(() -> finished++);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowcaseActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ShowcaseActivity.class, intent).setup();
        activity = controller.get();
        return activity.findViewById(R.id.recycler_view);
    }

    private void waitForCards(RecyclerView list, int count) {
        // The condition stays false while a dialog or another adapter is shown, and it needs
        // exactly count child views, not at least count.
        Sdk.waitFor(() -> list.getAdapter() instanceof CampaignAdapter && list.getChildCount() == count);
    }

    private AlertDialog dialog() {
        // The cast below fails if the latest dialog is not an appcompat AlertDialog.
        Sdk.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsOnAppStartAndCountsNewRecipients() {
        // The assertions expect a count of 2 and one cached image for each of campaigns 1001 and
        // 1002.
        MRGSShowcaseImpl showcase = startGame(null, 0, null);
        showcase.setNewContentListener(count -> newContent = count);
        Sdk.waitFor(showcase::canShowContent);
        assertEquals(2, newContent);
        assertTrue(new File(cache, "1001/red.png").exists());
        assertTrue(new File(cache, "1002/green.png").exists());

        // A restart with the stored slider still fresh sends no request; a listener set after the count gets it at once.
        newContent = -1;
        showcase = startGame(null, 0, null);
        // Runs the main-looper work queued by the restart, so the stored count is in place before
        // the listener below is set.
        shadowOf(Looper.getMainLooper()).idle();
        showcase.setNewContentListener(count -> newContent = count);
        assertEquals(2, newContent);
        assertNull(last("iuas_check_campaign"));
        assertTrue(showcase.canShowContent());

        // Cleared images of a fresh slider come back on the next load, with no load delegate set.
        showcase.clearCache();
        // Clearing only the image cache is enough to make the showcase unable to show.
        assertFalse(showcase.canShowContent());
        showcase.loadContent(false);
        Sdk.waitFor(showcase::canShowContent);
    }

    @Test
    public void brokenImageHashReportsAndBlocksShow() {
        // The red image is served as plain text, so its hash cannot match; the test expects a hash
        // error report naming campaign 1001 and no showable content.
        MRGSShowcaseImpl showcase = startGame("/files/red.png", 200, "not a png");
        Sdk.waitFor(() -> last("showcase_hash_error") != null);
        assertEquals("1001", last("showcase_hash_error").params.get("campaign_id"));
        assertFalse(showcase.canShowContent());
    }

    @Test
    public void showsCardsClicksAndClosesOnce() throws InterruptedException {
        MRGSShowcaseImpl showcase = startGame(null, 0, null);
        Sdk.waitFor(showcase::canShowContent);
        showcase.showContent();
        RecyclerView list = open(showcase);
        waitForCards(list, 2);
        // The first child is kept so the same view can be clicked again after scrolling.
        View card = list.getChildAt(0);
        assertNotNull(((ImageView) card.findViewById(R.id.mrgs_card_image)).getDrawable());
        // Showing the list must report both a campaign show and a roller show, and the first
        // campaign show names 1001.
        Sdk.waitFor(() -> last("showcase_campaign_show") != null && last("advertising_show_roller") != null);
        assertEquals("1001", last("showcase_campaign_show").params.get("campaign_id"));

        // Scrolling to the second card and running 500 ms of main-looper time must make the newest
        // campaign show report name 1002.
        list.smoothScrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Sdk.waitFor(() -> "1002".equals(last("showcase_campaign_show").params.get("campaign_id")));

        // The first click must start no activity. Only a click after a real 2-second sleep, not
        // looper time, is expected to open the store page and report a click.
        card.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Thread.sleep(2000);
        card.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=ru.pelraro.red",
                shadowOf(app).getNextStartedActivity().getDataString());
        Sdk.waitFor(() -> last("showcase_campaign_click") != null);

        View close = activity.findViewById(R.id.close_button);
        // The close button is expected to stay invisible until 3 seconds of main-looper time have
        // passed.
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());
        // Both the close button and a back press are used, yet finished must stay at 1, so the
        // show listener fires once per closing.
        close.performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Sdk.waitFor(() -> last("showcase_closed") != null);
        assertEquals(1, finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationShowsCardsAgain() {
        MRGSShowcaseImpl showcase = startGame(null, 0, null);
        Sdk.waitFor(showcase::canShowContent);
        showcase.showContent();
        waitForCards(open(showcase), 2);
        // recreate destroys the activity and builds it again, as a configuration change does; the
        // new activity must list both cards again.
        controller.recreate();
        waitForCards(controller.get().findViewById(R.id.recycler_view), 2);
    }

    @Test
    public void emptySliderDialogOkCloses() {
        // The check reply holds only an id and no campaigns; the test expects a dialog whose
        // positive button closes the screen and fires the show listener.
        MRGSShowcaseImpl showcase = startGame("iuas_check_campaign", 200, "{\"response\": {\"id\": \"5\"}}");
        showcase.showContent();
        RecyclerView list = open(showcase);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorDialogRetryLoadsAgain() {
        // A 500 with an empty body makes the campaign check fail and brings up a dialog.
        MRGSShowcaseImpl showcase = startGame("iuas_check_campaign", 500, "");
        showcase.showContent();
        RecyclerView list = open(showcase);
        AlertDialog dialog = dialog();
        // reset drops the override before the retry and also clears the recorded calls, so the
        // final check proves the retry sent a new request.
        Sdk.server().reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCards(list, 2);
        assertNotNull(last("iuas_check_campaign"));
    }

    @Test
    public void testCampaignThenClearing() {
        MRGSShowcaseImpl showcase = startGame(null, 0, null);
        Sdk.waitFor(showcase::canShowContent);
        // With debug mode on, asking for campaign 777 must send a test-campaign request with that
        // id and show one card labelled 777.
        showcase.setDebugModeEnabled(true);
        showcase.showContent(777);
        RecyclerView list = open(showcase);
        waitForCards(list, 1);
        assertEquals("777", last("iuas_test_campaign").params.get("campaign_id"));
        TextView id = list.getChildAt(0).findViewById(R.id.mrgs_card_campaign_id);
        assertEquals("777", id.getText().toString());
        assertTrue(new File(cache, "777/blue.png").exists());
        // Campaign 1001's folder is gone, so showing the test campaign replaced the cached images
        // of the regular ones.
        assertFalse(new File(cache, "1001").exists());

        // A separate storage object reads what the showcase stored on disk.
        ShowcaseStorage storage = new ShowcaseStorage(app);
        showcase.clearCache();
        // clearCache removes the whole cache folder but keeps the stored slider, which still names
        // 777.
        assertFalse(cache.exists());
        assertEquals("777", storage.readRollerAds().getId());

        // clearLoadedData also drops the stored slider, so the next load must send a campaign
        // check again.
        showcase.clearLoadedData();
        assertNull(storage.readRollerAds());
        showcase.loadContent(false);
        Sdk.waitFor(() -> last("iuas_check_campaign") != null && showcase.canShowContent());
    }
}
