/*
 * Tests the photo viewer activity as the gallery opens it. openFromGallery taps a grid cell and
 * replays the intent that tap started, so the viewer gets the real index_position extra. The tests
 * cover paging and page content, the captions toggle across recreation, sharing and setting the
 * wallpaper from both the options menu and the context menu, and the up button. Pages are read
 * through the pager adapter's fragmentRefs, and the context menu is built on the pager's
 * shownPage; both are fields of the viewer's classes read directly.
 */
package com.dradevan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Photo files in this folder are numbered from 1, so position 0 shows photo_1.jpg and position
     * 2 shows photo_3.jpg.
     */
    private static final String DIR = "Photogallery_1602759755_c0a3338264/gallery_3/";

    /** The viewer as the gallery starts it, on the photo tapped there. */
    static ActivityController<Photogallery_1602759755_c0a3338264_Content> openFromGallery(int position) {
        // The gallery is started from the home list by PhotogalleryTest's helper, so the whole
        // launch path is used.
        Photogallery_1602759755_c0a3338264 gallery = PhotogalleryTest.startGallery().get();
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // The cell at this position must be laid out; otherwise findViewHolderForAdapterPosition
        // returns null and the click throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Photogallery_1602759755_c0a3338264_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("index_position", -1));
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(Photogallery_1602759755_c0a3338264_Content.class, intent).setup();
    }

    private static View page(Photogallery_1602759755_c0a3338264_Content viewer, int position) {
        // Reads the reference kept for this position. The callers assume the fragment is still
        // held, which holds for the current page and its neighbours.
        Fragment fragment = viewer.pagerAdapter.fragmentRefs.get(position).get();
        return fragment.getView();
    }

    private static MenuItem contextItem(Photogallery_1602759755_c0a3338264_Content viewer, int group) {
        // The menu is built on whichever page is shown now. The first item with the given group id
        // is returned: group 1 sets the wallpaper and group 3 shares.
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        viewer.viewPager.shownPage.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no context item of group " + group);
    }

    @Test
    public void opensOnTheTappedPhotoWithTitleAndCaptionAndSwipesToTheNext() throws Exception {
        Photogallery_1602759755_c0a3338264_Content viewer = openFromGallery(1).get();
        // The tapped position, 1, becomes the pager's current item.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        View page = page(viewer, 1);
        assertEquals("Green", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("A green circle", ((TextView) page.findViewById(R.id.caption)).getText().toString());
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        // The image loads asynchronously, so the test idles the looper until a drawable is set.
        TestSupport.idleUntil(() -> photo.getDrawable() != null);
        assertTrue(viewer.viewPager.shownPage == page);

        // Dragging left by 70% of the width goes past the halfway point, so the pager settles on
        // the next page.
        viewer.viewPager.beginFakeDrag();
        viewer.viewPager.fakeDragBy(-viewer.viewPager.getWidth() * 0.7f);
        viewer.viewPager.endFakeDrag();
        // 60 frames of 16 ms each, about one second. Nothing draws under Robolectric, so
        // computeScroll is called by hand to move the settling scroll forward.
        for (int frame = 0; frame < 60; frame++) {
            // the frames a device would draw: each advances the settling scroll
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            viewer.viewPager.computeScroll();
        }
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals("Blue", ((TextView) page(viewer, 2).findViewById(R.id.title)).getText().toString());
        assertTrue(viewer.viewPager.shownPage == page(viewer, 2));
    }

    @Test
    public void captionsItemHidesAndShowsLivePagesAndSurvivesRecreation() {
        ActivityController<Photogallery_1602759755_c0a3338264_Content> controller = openFromGallery(1);
        Photogallery_1602759755_c0a3338264_Content viewer = controller.get();
        // One toggle hides the captions on all three live pages: position 1 plus its neighbours 0
        // and 2.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, page(viewer, i).findViewById(R.id.caption_layout).getVisibility());
        }
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        assertEquals(View.VISIBLE, page(viewer, 0).findViewById(R.id.caption_layout).getVisibility());
        // The third toggle leaves captions hidden, so the check after recreation shows the hidden
        // state was restored.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));

        // recreate goes through saving and restoring the instance state, so captions stay hidden
        // only if the viewer saves that flag.
        viewer = controller.recreate().get();
        assertEquals(View.GONE, page(viewer, viewer.viewPager.getCurrentItem()).findViewById(R.id.caption_layout).getVisibility());
    }

    @Test
    public void shareFromMenuAndContextMenuServesACopyThroughTheFileProvider() throws Exception {
        Photogallery_1602759755_c0a3338264_Content viewer = openFromGallery(0).get();
        // Share from the options menu and share from context group 3 each start a chooser. The
        // loop takes the two choosers in the order they were started.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        viewer.onContextItemSelected(contextItem(viewer, 3));
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is a FileProvider URI, not the asset provider's, and reading it returns
            // the bytes of photo_1.jpg, the photo at position 0.
            assertEquals("com.dradevan.music.provider", uri.getAuthority());
            try (InputStream in = viewer.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(PhotogalleryTest.asset(DIR + "photo_1.jpg"), in.readAllBytes());
            }
        }
    }

    @Test
    public void setAsWallpaperFromMenuAndContextMenu() throws Exception {
        // The fake media store is registered so the exported image can be inserted.
        TestSupport.MediaStoreProvider.register();
        // The permission starts out denied, so the menu item has to request it first.
        shadowOf(AndromoApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Photogallery_1602759755_c0a3338264_Content viewer = openFromGallery(2).get();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper));
        assertNotNull(shadowOf(viewer).getLastRequestedPermission());
        shadowOf(AndromoApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, and the viewer then goes on with the export it
        // had deferred.
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The permission is now granted, so the context item exports straight away.
        viewer.onContextItemSelected(contextItem(viewer, 1));

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EXO Music");
        // The first export is named wallpaper.jpg and the second wallpaper1.jpg. Each is followed
        // by a chooser that wraps ATTACH_DATA, read in the same order.
        for (String name : new String[] {"wallpaper.jpg", "wallpaper1.jpg"}) {
            assertArrayEquals(PhotogalleryTest.asset(DIR + "photo_3.jpg"), Files.readAllBytes(new File(dir, name).toPath()));
            Intent attach = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        }
    }

    @Test
    public void upGoesHome() {
        Photogallery_1602759755_c0a3338264_Content viewer = openFromGallery(0).get();
        // Handling android.R.id.home returns true, starts HomeActivity and finishes the viewer.
        assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }
}
