package com.tencent.could.huiyansdk.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.manager.FlowController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HuiyanScreenTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Added with a back-stack entry so back can pop it. Idling the main looper runs the commit, so
     * the view exists afterwards.
     */
    private <T extends Fragment> T show(T fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).addToBackStack(null).commit();
        shadowOf(getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void protocolPageShowsItsTextAndBackLeavesIt() {
        // Set before the page is shown, so it finds an activity in the flow.
        FlowController.INSTANCE.flow.activity = activity;
        ProtocolFragment page = show(new ProtocolFragment());

        TextView text = page.getView().findViewById(R.id.txy_protocol_context_text1);
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith("Face verification agreement"));
        // The agreement text is rendered from markup, so no tags show.
        assertFalse(shown, shown.contains("<b>"));

        page.getView().findViewById(R.id.txy_protocol_show_back).performClick();
        shadowOf(getMainLooper()).idle();
        // Back pops only the page. The activity keeps running.
        assertFalse(page.isAdded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void statusMessageAndLoadingColourReachTheirViews() {
        HostFragment host = show(new HostFragment());
        StatusCallbackImpl status = new StatusCallbackImpl(host);

        status.showStatus("Hold still", Color.RED);
        status.showMessage("Blink");
        status.setLoadingColor(Color.GREEN);
        // The updates are posted to the main thread, so idle it before reading the views.
        shadowOf(getMainLooper()).idle();

        assertEquals("Hold still", host.statusView.getText().toString());
        assertEquals(Color.RED, host.statusView.getCurrentTextColor());
        assertEquals("Blink", host.messageDisplay.getText().toString());
        assertEquals(Color.GREEN, host.loadingView.loadingColor);
        assertEquals(Color.GREEN, host.loadingView.paint.getColor());
    }

    @Test
    public void frameTickRevealsLoadingViewUnlessScreenIsLeaving() {
        HostFragment host = show(new HostFragment());
        AnimationTickCallback tick = new AnimationTickCallback(host);

        // State -1 means the screen is leaving, so the tick must leave the loading view hidden.
        host.state = -1;
        tick.onFrame(16);
        // One second of main-looper time lets any fade run to its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, host.loadingView.getAlpha(), 0f);

        host.state = 0;
        // Root alpha is reset to 0 so the check proves the tick fades it back in.
        host.rootView.setAlpha(0f);
        tick.onFrame(32);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, host.rootView.getAlpha(), 0f);
        assertEquals(1f, host.loadingView.getAlpha(), 0f);
    }
}
