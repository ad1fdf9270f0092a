/*
 * Tests the web activity and its helpers under Robolectric. Most tests open ByteWebActivity with a
 * URL through an ActivityController and drive its lifecycle by hand. They check the activity stack
 * and its exit callback, the AIDL actions sent on start, a permission toast and the gallery
 * launch. The last two tests cover the URL query helper with the storage size text, and a keyboard
 * watcher that compares the visible frame across layout passes.
 */
package gsdk.impl.webview.DEFAULT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;


import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.module.webview.ByteWebFragment;
import com.bytedance.ttgame.module.webview.R;
import com.bytedance.ttgame.module.webview.api.aidl.IWebAidlResultCallback;
import com.bytedance.ttgame.module.webview.gallery.widget.GalleryViewPagerActivity;
import com.bytedance.ttgame.module.webview.gallery.widget.MainGalleryViewPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ByteWebActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the SDK before each test and turns the detached-process setting off before any
     * activity opens.
     */
    @Before
    public void startSdk() {
        SdkConfig config = new SdkConfig();
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(context, config);
        ModuleManager.INSTANCE.getService(ICacheService.class)
                .putBoolean(ICacheService.SETTINGS_REPO, "gsdk_webview_detached_process", false);
    }

    /**
     * setup() runs create, start and resume; orientation is passed as 1.
     */
    private ActivityController<ByteWebActivity> open(String url) {
        Intent intent = new Intent(context, ByteWebActivity.class).putExtra("url", url).putExtra("orientation", 1);
        return Robolectric.buildActivity(ByteWebActivity.class, intent).setup();
    }

    @Test
    public void pagesOpenAndTheExitCallbackRunsOnceWhenTheLastCloses() {
        AtomicInteger exits = new AtomicInteger();
        // Counts how many times the stack reports that its last activity has gone.
        ActivityStack.Companion.setExitCallback(exits::incrementAndGet);
        ActivityController<ByteWebActivity> first = open("https://example.test/first");
        ActivityController<ByteWebActivity> second = open("https://example.test/second");

        // The page lives in a fragment inside web_main_container, and its web view must have
        // loaded the URL from the intent.
        ByteWebFragment fragment = (ByteWebFragment) first.get().getSupportFragmentManager()
                .findFragmentById(R.id.web_main_container);
        WebView webView = fragment.getWebView();
        assertEquals("https://example.test/first", shadowOf(webView).getLastLoadedUrl());
        // Each open activity is held on the stack.
        assertEquals(2, ActivityStack.Companion.getInstance().getSize());

        // Calling finish() before destroy marks the activity as finishing, so destroying it takes
        // it off the stack.
        second.get().finish();
        second.pause().stop().destroy();
        // recreate() destroys and rebuilds without finishing: the stack keeps one entry and the
        // exit callback does not fire.
        first.recreate();
        assertEquals(0, exits.get());
        assertEquals(1, ActivityStack.Companion.getInstance().getSize());
        first.get().finish();
        first.pause().stop().destroy();
        // Closing the last activity fires the exit callback exactly once and empties the stack.
        assertEquals(1, exits.get());
        assertEquals(0, ActivityStack.Companion.getInstance().getSize());
    }

    @Test
    public void startSendsTheShareSyncActionAndADeniedUploadPermissionIsExplained() {
        List<String> actions = new ArrayList<>();
        // Records each action id the activity sends through the AIDL manager.
        WebAidlManager.getInstance().register(new IWebAidlResultCallback() {
            @Override
            public void onResult(String actionID, Object result) {
                actions.add(actionID);
            }

            @Override
            public void onError(String actionID, GSDKError error) {
            }
        });
        ActivityController<ByteWebActivity> web = open("https://example.test/upload");
        // Opening the page sends exactly one action, shareActivityFinish.
        assertEquals(Arrays.asList("shareActivityFinish"), actions);

        // A denied camera permission for request code 7 shows the upload-permission toast.
        web.get().onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.gsdk_webview_upload_permission_file_video),
                ShadowToast.getTextOfLatestToast());
        // Finished and destroyed so the activity does not stay on the stack.
        web.get().finish();
        web.pause().stop().destroy();
    }

    @Test
    public void galleryOpensTheMainVariantAtTheGivenIndex() {
        ActivityController<ByteWebActivity> web = open("https://example.test/");
        ByteWebActivity activity = web.get();
        // Index 1 selects b.png among the three images.
        new GalleryLauncher().openGallery(activity,
                Arrays.asList(Uri.parse("file:///a.png"), Uri.parse("file:///b.png"), Uri.parse("file:///c.png")), 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The launcher starts the main gallery variant.
        assertEquals(MainGalleryViewPagerActivity.class.getName(), started.getComponent().getClassName());

        // Building the started intent shows that the list and index survive the trip: three pages,
        // with the second one showing.
        GalleryViewPagerActivity gallery = Robolectric.buildActivity(MainGalleryViewPagerActivity.class, started).setup().get();
        assertEquals(3, gallery.getViewPager().getAdapter().getCount());
        assertEquals(1, gallery.getViewPager().getCurrentItem());
        activity.finish();
        web.pause().stop().destroy();
    }

    @Test
    public void storageUtilsDropsAQueryParameterAndFormatsSizes() {
        Uri uri = Uri.parse("https://example.test/p?x=1&token=2&y=3");
        // Removing token from the middle also drops one of its ampersands, which leaves x=1&y=3.
        assertEquals("https://example.test/p?x=1&y=3",
                StorageUtils.Companion.removeQueryParameter(uri, new StringBuilder(uri.toString()), "token").toString());
        Uri last = Uri.parse("https://example.test/p?x=1&token=2");
        // When token is the last parameter, it goes together with the ampersand before it, leaving
        // no trailing separator.
        assertEquals("https://example.test/p?x=1",
                StorageUtils.Companion.removeQueryParameter(last, new StringBuilder(last.toString()), "token").toString());
        // The size text is a number followed by one unit from B to GB.
        assertTrue(StorageUtils.Companion.getAvailableStorage().matches("[0-9.]+(B|KB|MB|GB)"));
    }

    @Test
    public void keyboardIsReportedOnlyForLargeChanges() {
        // The frame starts 1800 pixels tall, and the overridden method hands it out on every
        // layout pass.
        Rect frame = new Rect(0, 0, 1080, 1800);
        View root = new View(context) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                outRect.set(frame);
            }
        };
        boolean[] shown = {false};
        AtomicInteger calls = new AtomicInteger();
        // The listener records the current state and counts every callback.
        new SoftKeyboardWatcher().attach(root, 0, new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShown() {
                shown[0] = true;
                calls.incrementAndGet();
            }

            @Override
            public void onKeyboardHidden() {
                shown[0] = false;
                calls.incrementAndGet();
            }
        });
        // The first layout pass only records the starting height; the final count of 2 includes no
        // call from it.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        frame.bottom = 1000;
        // Cutting 800 pixels off the visible height counts as the keyboard appearing.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(shown[0]);
        frame.bottom = 1800;
        // Returning to full height reports the keyboard hidden.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(shown[0]);
        assertEquals(2, calls.get());
        frame.bottom = 1650;
        // A 150-pixel drop is too small to count, so no callback fires.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, calls.get());
    }
}
