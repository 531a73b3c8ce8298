/*
 * Tests the photo grid activity opened from the home list, together with the asset content
 * provider, the wallpaper export flow and ColumnGridLayoutManager. startGallery and asset are also
 * used by PhotoViewerTest. Context menus are built by hand on one grid cell and items are picked
 * by group id: 1 for wallpaper, 3 for share. The wallpaper tests register TestSupport's fake media
 * store and set the storage permission on the shadow application before the activity starts, then
 * drive the rationale dialog and the permission result by hand. One test installs
 * WallpaperManagerShadow so the wallpaper that gets set can be read back.
 */
package com.dradevan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotogalleryTest {

    /**
     * The same asset folder as in PhotoViewerTest; cell n shows photo_(n+1).jpg.
     */
    private static final String DIR = "Photogallery_1602759755_c0a3338264/gallery_3/";

    /** The gallery as the home screen starts it. */
    static ActivityController<Photogallery_1602759755_c0a3338264> startGallery() {
        // A fresh home screen on each call. The row is found by class name, so it doesn't depend
        // on the array's order, but indexOf gives -1 if the gallery is not listed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        int index = java.util.Arrays.asList(classes).indexOf(Photogallery_1602759755_c0a3338264.class.getName());
        list.performItemClick(null, index, index);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The intent the home tap produced is replayed into a new controller, which is set up
        // through resume.
        return Robolectric.buildActivity(Photogallery_1602759755_c0a3338264.class, intent).setup();
    }

    /**
     * Reads the whole asset; the tests use it as the expected bytes.
     */
    static byte[] asset(String path) throws Exception {
        try (InputStream in = AndromoApplication.getInstance().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static MenuItem contextItem(Photogallery_1602759755_c0a3338264 gallery, int position, int group) {
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        // createContextMenu calls the cell's context-menu listener, which fills the menu.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no context item of group " + group);
    }

    @Test
    public void gridShowsAThumbnailPerPhotoWithSpanFollowingTheScreen() throws Exception {
        // Qualifiers must be set before the activity starts so its configuration uses them. This
        // portrait width gives 3 spans, and the landscape one below gives 6.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        Photogallery_1602759755_c0a3338264 gallery = startGallery().get();
        final RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // The gallery holds three photos.
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Thumbnails load asynchronously, so the test waits until all three cells exist and each
        // has a drawable.
        TestSupport.idleUntil(() -> {
            if (recycler.getChildCount() != 3) return false;
            for (int i = 0; i < 3; i++) {
                if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) return false;
            }
            return true;
        });

        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        RecyclerView wide = (RecyclerView) startGallery().get().findViewById(R.id.recycler);
        assertEquals(6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void longPressSharesThePhotoThroughTheAssetProvider() throws Exception {
        Photogallery_1602759755_c0a3338264 gallery = startGallery().get();
        // Cell 1 holds photo_2.jpg.
        MenuItem share = contextItem(gallery, 1, 3);
        assertEquals(gallery.getString(R.string.photo_context_menu_share), share.getTitle());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), contextItem(gallery, 1, 1).getTitle());

        assertTrue(gallery.onContextItemSelected(share));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider's authority followed by the asset path unchanged.
        assertEquals("content://com.dradevan.music.provider.FileAssetProvider/" + DIR + "photo_2.jpg", uri.toString());

        ContentResolver resolver = gallery.getContentResolver();
        // The provider serves the asset's bytes through an asset file descriptor.
        try (InputStream in = resolver.openAssetFileDescriptor(uri, "r").createInputStream()) {
            assertArrayEquals(asset(DIR + "photo_2.jpg"), in.readAllBytes());
        }
        // With a null projection the query still returns the display name, size and MIME type
        // columns.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(asset(DIR + "photo_2.jpg").length, cursor.getLong(cursor.getColumnIndex("_size")));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
        }
        // An asset that does not exist fails with FileNotFoundException, and the message is
        // unable_to_open_file formatted with the URI.
        Uri missing = Uri.parse("content://com.dradevan.music.provider.FileAssetProvider/" + DIR + "none.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(gallery.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void setAsWallpaperAsksForStorageThenExportsAndOffersTheChooser() throws Exception {
        // The reference is kept so the test can check which path was inserted.
        TestSupport.MediaStoreProvider media = TestSupport.MediaStoreProvider.register();
        shadowOf(AndromoApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With rationale enabled, the activity must show a dialog before it requests the
        // permission.
        shadowOf(AndromoApplication.getInstance().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Photogallery_1602759755_c0a3338264 gallery = startGallery().get();

        assertTrue(gallery.onContextItemSelected(contextItem(gallery, 0, 1)));
        // Nothing is started yet; the rationale dialog is shown instead.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to the permission request. The test idles until the shadow has
        // recorded it.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(gallery).getLastRequestedPermission() != null);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions);

        shadowOf(AndromoApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant by hand makes the activity export cell 0's photo_1.jpg.
        gallery.onRequestPermissionsResult(shadowOf(gallery).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EXO Music");
        File exported = new File(dir, "wallpaper.jpg");
        assertArrayEquals(asset(DIR + "photo_1.jpg"), Files.readAllBytes(exported.toPath()));
        // The exported file's path is the first one inserted into the fake media store. The
        // ATTACH_DATA data is the content URI the test expects back for that insert.
        assertEquals(exported.getAbsolutePath(), media.paths.get(0));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://media/external/images/media/1", attach.getData().toString());

        // granted already: straight to the export, under the next free name
        gallery.onContextItemSelected(contextItem(gallery, 2, 1));
        // wallpaper.jpg already exists, so cell 2's photo_3.jpg goes to wallpaper1.jpg.
        assertArrayEquals(asset(DIR + "photo_3.jpg"), Files.readAllBytes(new File(dir, "wallpaper1.jpg").toPath()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    /** Robolectric's own WallpaperManager shadow can't load on SDK 35: this one keeps what is set. */
    @Implements(WallpaperManager.class)
    public static class WallpaperManagerShadow {
        /**
         * Static, so the test can read what the last setStream call received without a reference
         * to the shadow.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream in, Rect hint, boolean backup, int which) throws java.io.IOException {
            wallpaper = in.readAllBytes();
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperManagerShadow.class)
    public void withoutAChooserTheFallbackOpensOrTheWallpaperIsSetDirectly() throws Exception {
        TestSupport.MediaStoreProvider.register();
        shadowOf(AndromoApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device, instead of being recorded.
        shadowOf(AndromoApplication.getInstance()).checkActivities(true);
        Photogallery_1602759755_c0a3338264 gallery = startGallery().get();

        // no fallback screen: set directly, and the next WALLPAPER_CHANGED shows the toast once
        gallery.onContextItemSelected(contextItem(gallery, 0, 1));
        // Nothing was started. The shadow holds photo_1.jpg's bytes, so the wallpaper was set
        // directly.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertArrayEquals(asset(DIR + "photo_1.jpg"), WallpaperManagerShadow.wallpaper);
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // A second WALLPAPER_CHANGED must not show another toast, so the count stays 1.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        TestSupport.idleUntil(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());

        // the system's set-wallpaper screen resolves: it opens
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "WallpaperPicker";
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), info);
        gallery.onContextItemSelected(contextItem(gallery, 0, 1));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void upGoesHomeAndTheDetachedGridDropsItsAdapter() {
        ActivityController<Photogallery_1602759755_c0a3338264> controller = startGallery();
        Photogallery_1602759755_c0a3338264 gallery = controller.get();
        // Handling android.R.id.home returns true, starts HomeActivity and finishes the gallery.
        assertTrue(gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());

        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        assertTrue(recycler.getAdapter() != null);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void columnGridLayoutManagerPicksColumnsInPortraitOnly() {
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        RecyclerView recycler = new RecyclerView(AndromoApplication.getInstance());
        // Laid out at 1500×800 before attaching, so the manager has a width to work from.
        recycler.layout(0, 0, 1500, 800);
        // 3 is the reference column count.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(AndromoApplication.getInstance(), 3);
        // reference column 1080 / 3 = 360: 1500 px gives 500, 375, 300 px for 3, 4, 5 columns
        manager.onAttachedToWindow(recycler);
        assertEquals(4, manager.getSpanCount());

        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        // In landscape, the same 1500 px width keeps the given 3 columns.
        ColumnGridLayoutManager landscape = new ColumnGridLayoutManager(AndromoApplication.getInstance(), 3);
        landscape.onAttachedToWindow(recycler);
        assertEquals(3, landscape.getSpanCount());
        // Confirms that ScreenUtils sees the landscape qualifier, so the portrait-only rule is
        // what was tested.
        assertFalse(ScreenUtils.isPortrait(AndromoApplication.getInstance()));
    }
}
