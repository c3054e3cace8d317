/*
 * Drives the glass dock end to end. Page calls through NativeBridge set visibility, tab and alpha.
 * Touches dispatched into the window's decor view pick tabs, and their effect is read back as the
 * last script evaluated in the WebView. Tabs are found by walking the Compose semantics tree for
 * their label text, so these tests depend on the labels in DOCK_TABS. Between steps the main
 * looper is advanced so recomposition and the indicator's spring have run before anything is
 * asserted.
 */
package com.norbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RenderNode;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.norbelix.chat.glass.GlassDockHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockTest {

    @Test
    public void pageCallsDriveTheDock() {
        MainActivity activity = AppHost.launch();
        MainActivity.NativeBridge page = AppHost.nativeBridge(activity);
        page.dockVisible(true);
        // 7 and 1.5f are out of range, and the asserts below expect them clamped: to index 2, the
        // last of the three tabs, and to an alpha of 1.
        page.dockTab(7);
        page.dockAlpha(1.5f);
        settle();
        assertEquals(2, GlassDockHost.INSTANCE.getSelectedIndex());
        assertEquals(Boolean.TRUE, selected(tab(activity, "我")));
        assertEquals(Boolean.FALSE, selected(tab(activity, "聊天")));
        assertEquals(1f, GlassDockHost.INSTANCE.getBarAlphaFlag(), 0f);

        // Below range this time: -1 is expected to clamp to the first tab and -0.5f to alpha 0.
        page.dockTab(-1);
        page.dockAlpha(-0.5f);
        settle();
        assertEquals(0, GlassDockHost.INSTANCE.getSelectedIndex());
        assertEquals(Boolean.TRUE, selected(tab(activity, "聊天")));
        assertEquals(0f, GlassDockHost.INSTANCE.getBarAlphaFlag(), 0f);

        // Hiding the dock removes it from composition, so tab() finds no node; showing it again
        // composes the tabs back.
        page.dockVisible(false);
        settle();
        assertNull(tab(activity, "我"));
        page.dockVisible(true);
        settle();
        assertNotNull(tab(activity, "我"));
    }

    @Test
    public void tapOnTabShowsItsPage() {
        MainActivity activity = launchOnFirstTab();
        Rect me = tab(activity, "我").getBoundsInWindow();
        // The tap lands at the centre of the tab's window bounds, and DOWN then UP inside the same
        // tab selects it, which the page sees as a showTab call for 'me'.
        float y = (me.getTop() + me.getBottom()) / 2;
        touch(activity, MotionEvent.ACTION_DOWN, (me.getLeft() + me.getRight()) / 2, y);
        touch(activity, MotionEvent.ACTION_UP, (me.getLeft() + me.getRight()) / 2, y);
        settle();
        assertEquals("window.showTab && showTab('me',0);",
                shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void dragToTabShowsItsPageOnRelease() {
        MainActivity activity = launchOnFirstTab();
        Rect chats = tab(activity, "聊天").getBoundsInWindow();
        // The drag starts at the centre of the first tab and moves one tab width right in ten
        // steps. Since the three tabs share the bar equally, it ends at the centre of the second
        // tab, so tabAt gives index 1 and release selects 'activity'.
        float y = (chats.getTop() + chats.getBottom()) / 2, x = (chats.getLeft() + chats.getRight()) / 2;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) touch(activity, MotionEvent.ACTION_MOVE, x + step * chats.getWidth() / 10, y);
        touch(activity, MotionEvent.ACTION_UP, x + chats.getWidth(), y);
        settle();
        assertEquals("window.showTab && showTab('activity',0);",
                shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript());
    }

    private static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both event times are now and metaState is 0. After each event, 16 ms of looper time,
        // about one frame, lets Compose handle it before the next one is sent.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void pageLoadInjectsBridgeScript() {
        MainActivity activity = AppHost.launch();
        // Calls onPageFinished directly, as the WebView would after a load, then idles so the
        // script the client evaluates has run.
        activity.getBridge().getWebViewClient().onPageFinished(AppHost.webView(activity), "https://localhost/");
        AppHost.idle();
        assertTrue(shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript().contains("window.__ysNativeDock = true;"));
    }

    @Test
    public void windowWithDockDraws() {
        MainActivity activity = AppHost.launch();
        AppHost.nativeBridge(activity).dockVisible(true);
        settle();
        View decor = activity.getWindow().getDecorView();
        RenderNode node = new RenderNode("window");
        node.setPosition(0, 0, decor.getWidth(), decor.getHeight());
        // Records the whole window into a RenderNode so the dock's drawing code, backdrop effects
        // and indicator included, actually runs. The test only requires that drawing throws
        // nothing.
        decor.draw(node.beginRecording());
        node.endRecording();
    }

    private static MainActivity launchOnFirstTab() {
        MainActivity activity = AppHost.launch();
        AppHost.nativeBridge(activity).dockVisible(true);
        AppHost.nativeBridge(activity).dockTab(0);
        settle();
        return activity;
    }

    private static void settle() {
        // Two seconds of main-looper time, so queued recompositions and the indicator and offset
        // springs get to run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Boolean selected(SemanticsNode node) {
        // Gives null when the node has no selected state at all, so comparing with Boolean.TRUE or
        // Boolean.FALSE also checks that the state is set.
        return SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getSelected());
    }

    /** The dock tab with this label, as the composed dock shows it; null when it is not composed. */
    private static SemanticsNode tab(MainActivity activity, String label) {
        ViewRootForTest root = composeRoot(activity.getWindow().getDecorView());
        // Walks every semantics node of the compose root and compares only the first text entry;
        // the first node whose text equals the label wins.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(root.getSemanticsOwner(), true, true)) {
            List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
            if (text != null && text.get(0).getText().equals(label)) return node;
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for the first view that is a Compose root, returning
     * null when there is none.
     */
    private static ViewRootForTest composeRoot(View view) {
        if (view instanceof ViewRootForTest) return (ViewRootForTest) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewRootForTest found = composeRoot(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
