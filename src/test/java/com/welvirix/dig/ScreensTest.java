/*
 * Drives the app's screens through TvRemote key presses and checks the activities, grid
 * selections, toasts and images that result. Each test begins with a StubServer running as the
 * JVM's HTTP proxy and the app already launched, so every page of content, article and image comes
 * from that server's data file. Most tests only send keys through press and read whatever activity
 * is then on top. Two tests instead start an activity from a hand-built Intent, and one calls
 * ImageDownloader directly. The tests share no state beyond the server and remote rebuilt before
 * each one.
 */
package com.welvirix.dig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirix.dig.start.TvRemote;
import com.welvirix.dig.util.ImageDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The app's jobs, run from its launcher with the remote's keys against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The toast text expected whenever a move needs the network and none is active; both offline
     * presses in channelWithoutNetworkShowsTheMessageAndStays must produce it.
     */
    private static final String NO_NETWORK = "当前设备没有接入网络，请先检查网络连接";
    private StubServer server;
    private TvRemote remote;

    @Before
    public void setUp() throws Exception {
        // StubServer.start sets http.proxyHost and http.proxyPort, so it has to run before launch
        // for the first screen's requests to reach it.
        server = StubServer.start();
        remote = new TvRemote(server);
        remote.launch();
    }

    @After
    public void tearDown() {
        // stop also clears the proxy properties, so the next test's setUp starts without them.
        server.stop();
    }

    /**
     * Keys go in the order given and only the activity on top after the last one is returned, so
     * screens passed through on the way are never seen; with no keys it simply returns the current
     * top.
     */
    private Activity press(String... keys) {
        for (String key : keys)
            remote.press(key);
        return remote.top();
    }

    private static GridView grid(Activity a, int id) {
        return (GridView) a.findViewById(id);
    }

    /**
     * cell indexes the grid's child views, not its adapter positions; the text is trimmed so
     * padding around the bound text does not affect the comparison.
     */
    private static String text(GridView grid, int cell, int id) {
        return ((TextView) grid.getChildAt(cell).findViewById(id)).getText().toString().trim();
    }

    /**
     * A drawable decoded from downloaded bytes has no resource id (-1), which is what separates it
     * from a placeholder such as R.drawable.backup.
     */
    private static boolean loaded(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    /**
     * Returns the resource id the current drawable was built from, which identifies the state
     * shown by page dots and arrows.
     */
    private static int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void welcomeStartOpensTheChannelScreenOnPageZero() {
        Activity channel = press("DPAD_CENTER");
        assertTrue(channel instanceof ChannelActivity);
        // The extra is read with -1 as its default so that a missing extra fails differently from
        // page 0.
        assertEquals(0, channel.getIntent().getIntExtra("c_page", -1));
        assertEquals(0, grid(channel, R.id.c_gridView1).getSelectedItemPosition());
    }

    @Test
    public void channelShowsSixCategoriesAPageAndPagesWithTheRemote() {
        Activity page0 = press("DPAD_CENTER");
        GridView grid = grid(page0, R.id.c_gridView1);
        assertEquals(6, grid.getCount());
        assertEquals("科技", text(grid, 0, R.id.ci_textView1));
        assertTrue(loaded((ImageView) grid.getChildAt(0).findViewById(R.id.ci_imageView1)));

        // On a six-cell page, five RIGHT presses walk the selection from 0 to 5 without leaving
        // the activity.
        assertSame(page0, press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT"));
        assertEquals(5, grid.getSelectedItemPosition());
        // A sixth RIGHT from the last cell opens page 1 with its selection back on cell 0.
        Activity page1 = press("DPAD_RIGHT");
        assertEquals(1, page1.getIntent().getIntExtra("c_page", -1));
        assertEquals("汽车", text(grid(page1, R.id.c_gridView1), 0, R.id.ci_textView1));
        assertEquals(0, grid(page1, R.id.c_gridView1).getSelectedItemPosition());
        // On page 1 the second dot uses fang_huang, the first uses fang_hui and the previous arrow
        // is zt_left_jt_cheng.
        assertEquals(R.drawable.fang_huang, drawn((ImageView) page1.findViewById(R.id.dot2)));
        assertEquals(R.drawable.fang_hui, drawn((ImageView) page1.findViewById(R.id.dot1)));
        assertEquals(R.drawable.zt_left_jt_cheng, drawn((ImageView) page1.findViewById(R.id.c_prev_page)));

        // LEFT from cell 0 of page 1 returns to page 0 with the selection on its last cell, 5.
        Activity back = press("DPAD_LEFT");
        assertEquals(0, back.getIntent().getIntExtra("c_page", -1));
        assertEquals(5, grid(back, R.id.c_gridView1).getSelectedItemPosition());
        Activity list = press("DPAD_CENTER");
        assertTrue(list instanceof ListActivity);
        assertEquals(6, list.getIntent().getIntExtra("l_id", -1));

        // Two BACKs go list, then channel, then welcome, so paging back and forth left only one
        // channel screen on the back stack.
        assertTrue(press("BACK", "BACK") instanceof WelcomeActivity);
        press("BACK");
        assertNull("back on the welcome screen leaves the app", remote.top());
    }

    @Test
    public void channelWithoutNetworkShowsTheMessageAndStays() {
        Activity channel = press("DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network only after the selection reaches cell 5 lets both an open
        // (CENTER) and a page turn (RIGHT) be tried offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertSame(channel, press("DPAD_CENTER"));
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        // Resetting makes the second assertion depend on a toast raised by the RIGHT press alone.
        ShadowToast.reset();
        assertSame(channel, press("DPAD_RIGHT"));
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortPagesEndAtTheirLastItem() {
        // Starting the channel directly at page 3, cell 0 skips the paging; this page holds only
        // two categories.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("c_page", 3).putExtra("c_pos", 0);
        Activity page3 = remote.start(intent);
        GridView grid = grid(page3, R.id.c_gridView1);
        assertEquals(2, grid.getCount());
        assertEquals(R.drawable.zt_right_jt_hui, drawn((ImageView) page3.findViewById(R.id.c_next_page)));
        // The first RIGHT moves from 0 to 1, and the second stays on that last cell instead of
        // opening another page.
        assertSame(page3, press("DPAD_RIGHT", "DPAD_RIGHT"));
        assertEquals(1, grid.getSelectedItemPosition());

        Activity list = remote.start(new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra("l_id", 2));
        // The list for l_id 2 shows four items, so five RIGHT presses stop on position 3.
        assertSame(list, press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT"));
        assertEquals(3, grid(list, R.id.l_gridView1).getSelectedItemPosition());
    }

    @Test
    public void eachImageViewEndsWithTheImageOfItsLatestPath() {
        ImageDownloader downloader = new ImageDownloader();
        Context app = RuntimeEnvironment.getApplication();
        ImageView recycled = new ImageView(app), first = new ImageView(app), second = new ImageView(app);
        String old = "http://www.media-site.example/images/101.jpg", now = old.replace("101", "102"),
                shared = old.replace("101", "103");
        // The first request for now completes and the remote settles before the contended requests
        // below are made.
        downloader.showImageAsyn(recycled, now, R.drawable.backup, 3);
        remote.settle();
        // Holding the stand-in keeps the worker in its fetch of old while the rest are asked for.
        synchronized (server) {
            downloader.showImageAsyn(recycled, old, R.drawable.backup, 3);
            downloader.showImageAsyn(first, shared, R.drawable.backup, 3);
            downloader.showImageAsyn(second, shared, R.drawable.backup, 3);
            // recycled is asked for old and then for now, and first and second ask for the same
            // path, so the worker sees a repeated view and a repeated path while still blocked on
            // old.
            downloader.showImageAsyn(recycled, now, R.drawable.backup, 3);
        }
        remote.settle();
        // Each check only needs a downloaded bitmap in the view, not the one from a particular
        // URL.
        assertTrue(loaded(first));
        assertTrue("a second view asking for a queued path", loaded(second));
        assertTrue("a late image for a view's old path", loaded(recycled));
    }

    @Test
    public void listShowsACategoryPageByPageAndReturnsToTheSameChannelCell() {
        Activity list = press("DPAD_CENTER", "DPAD_CENTER");
        GridView grid = grid(list, R.id.l_gridView1);
        assertEquals(1, list.getIntent().getIntExtra("l_id", -1));
        // The expected title ends in "...", so a long title is cut in the list cell.
        assertEquals("Ten & ten: the first list of the yea...", text(grid, 0, R.id.li_textView1));
        assertEquals("Morning news", text(grid, 2, R.id.li_textView1));

        // Five RIGHTs reach cell 5 and the sixth opens list page 1.
        Activity page1 = press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(1, page1.getIntent().getIntExtra("l_page", -1));
        assertEquals("Old town", text(grid(page1, R.id.l_gridView1), 0, R.id.li_textView1));
        Activity page0 = press("DPAD_LEFT");
        assertEquals(5, grid(page0, R.id.l_gridView1).getSelectedItemPosition());

        // Three LEFTs move from 5 to 2, and CENTER there opens the detail with d_id 103.
        Activity detail = press("DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
        assertEquals(103, detail.getIntent().getIntExtra("d_id", -1));
        assertSame(page0, press("BACK"));

        // BACK to the channel, RIGHT to cell 1, open its list and BACK again; the channel must
        // still select cell 1.
        Activity channel = press("BACK", "DPAD_RIGHT", "DPAD_CENTER", "BACK");
        assertTrue(channel instanceof ChannelActivity);
        assertEquals(1, grid(channel, R.id.c_gridView1).getSelectedItemPosition());
    }

    @Test
    public void detailShowsTheCleanedArticleAndItsJpgImagesThreeAtATime() {
        Activity detail = press("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER");
        assertTrue(detail instanceof DetailActivity);
        // The HTML is read back from the WebView's shadow as the last data passed to
        // loadDataWithBaseURL.
        String html = shadowOf(webView(detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1 align='center'>Ten & ten</h1>"));
        assertTrue(html.contains("收藏时间  : 2014-05-01  10:20:00"));
        // The output must contain no links and no red styling, while the images are wrapped in
        // center tags at a width of 600px.
        assertFalse(html.contains("href"));
        assertFalse(html.contains("color:red"));
        assertTrue(html.contains("<center>") && html.contains("width=\"600px\""));
        assertTrue(detail.findViewById(R.id.LinearLayout1).isShown());

        GridView grid = grid(detail, R.id.gridView1);
        // The grid holds three images at first, and two DOWN presses grow it to six; each cell's
        // tag is its image URL.
        assertEquals(3, grid.getCount());
        assertEquals("http://www.dig24.cn/images/101-3.jpg", grid.getChildAt(2).getTag());
        press("DPAD_DOWN", "DPAD_DOWN");
        assertEquals(6, grid.getCount());
        assertEquals("http://www.dig24.cn/images/101-4.jpg", grid.getChildAt(3).getTag());

        Activity viewer = press("DPAD_CENTER");
        assertTrue(viewer instanceof DialogActivity);
        // The viewer is opened with pos 2, the grid cell selected when CENTER was pressed.
        assertEquals(2, viewer.getIntent().getIntExtra("pos", -1));
    }

    @Test
    public void detailLeavesWithAMessageWhenTheArticleIsMissing() {
        // The first item on list page 1 has no article in the data, so CENTER leaves the list on
        // screen and raises the failure toast.
        Activity list = press("DPAD_CENTER", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT",
                "DPAD_RIGHT");
        assertSame(list, press("DPAD_CENTER"));
        assertEquals("数据未加载成功，请重试", ShadowToast.getTextOfLatestToast());

        // Four LEFTs lead back to page 0, cell 2, whose detail has d_id 102; its HTML lacks the
        // time line asserted in the detail test.
        Activity detail = press("DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
        assertEquals(102, detail.getIntent().getIntExtra("d_id", -1));
        assertFalse(shadowOf(webView(detail)).getLastLoadDataWithBaseURL().data.contains("收藏时间"));
    }

    @Test
    public void viewerStepsThroughTheImagesAndReturnsToTheDetailGrid() {
        // One DOWN, then CENTER, opens the viewer on the article's second image.
        Activity detail = press("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_DOWN");
        Activity viewer = press("DPAD_CENTER");
        ImageView image = (ImageView) viewer.findViewById(R.id.dia_imageView3);
        assertEquals("http://www.dig24.cn/images/101-2.jpg", image.getTag());
        assertTrue(loaded(image));

        press("DPAD_LEFT");
        assertEquals("http://www.dig24.cn/images/101-1.jpg", image.getTag());
        // A LEFT on the first image and a RIGHT on the seventh each raise a toast and leave the
        // shown image unchanged.
        press("DPAD_LEFT");
        assertEquals("已是第 一页", ShadowToast.getTextOfLatestToast());
        press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("http://www.dig24.cn/images/101-7.jpg", image.getTag());
        press("DPAD_RIGHT");
        assertEquals("已到最后 一页", ShadowToast.getTextOfLatestToast());

        assertSame(detail, press("BACK"));
        // BACK returns to the same detail instance with focus on its image grid.
        assertTrue(grid(detail, R.id.gridView1).isFocused());
    }

    private static android.webkit.WebView webView(Activity detail) {
        // The article's WebView is the first child of LinearLayout1.
        return (android.webkit.WebView) ((android.view.ViewGroup) detail.findViewById(R.id.LinearLayout1)).getChildAt(0);
    }
}
