package com.dradevan.music;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"all"})
/**
 * Photos gallery viewer activity.
 * <p>
 * This activity is used to present photos in a slide-show style viewer, with
 * support for wallpapers, sharing and captions.
 *
 * @see AndromoActivity
 */
public class Photogallery_1602759755_c0a3338264_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    // Do we want the activity to restore to the previously selected index.
    private boolean restoreIndex = true;
    // Is the ability to set photos as wallpapers enabled.
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    // Is the ability to share photos enabled.
    private boolean shareEnabled = true;
    // Do we want to enable captions by default.
    private boolean captionsEnabled = true;

    // Adapter responsible for providing photo pages.
    PhotoPagerAdapter pagerAdapter;

    // The index of the currently selected page.
    int selectedIndex = -1;

    // The actual view pager (for swiping through photos).
    PhotoViewPager viewPager;

    // Set to true if a wallpaper change is pending.
    private boolean wallpaperSetPending = false;

    // This boolean keeps track of the caption state.
    private boolean captionState = captionsEnabled;

    // Receiver used to receive notification of wallpaper set action.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // Image loader handed to the photo fragments.
    private ImageLoader imageLoader = null;

    // The code used to request any runtime permissions.
    private int permissionRequestCode;

    /**
     * Export a photo to a public file.
     *
     * @param position    The index of the photo to use, corresponding to the
     *                    index in the photo files array.
     * @param isWallpaper If the photo being exported is to be a wallpaper.
     * @return A uri for the new photo that can be accessed by other apps.
     */
    private Uri exportPhoto(int position, boolean isWallpaper)
    {
        // The path is relative to the assets folder, not a file system path; it is parsed as a Uri
        // only to read its last segment.
        String filePath = getPhotoPath(position);
        if (filePath != "")
        {
            String filename = "";
            String extension = "";
            File exportFile = null;
            File publicDirFile = null;
            Uri fileUri = Uri.parse(filePath);

            if (fileUri != null)
            {
                // The extension keeps its dot, so an asset "gallery_3/sunset.jpg" gives ".jpg".
                extension = fileUri.getLastPathSegment();
                // Get the extension.
                extension = extension.substring(extension.lastIndexOf("."));

                // A wallpaper export always uses the base name "wallpaper" and keeps the asset's
                // extension, so repeated exports become wallpaper.jpg, wallpaper1.jpg and so on.
                if (isWallpaper)
                {
                    filename = fileUri.getLastPathSegment();
                    if (filename == null || "".equals(filename))
                    {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                    else
                    {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                }
                else
                {
                    filename = fileUri.getLastPathSegment();
                    if (filename == null || "".equals(filename))
                    {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                // Both branches resolve to a folder "EXO Music" inside the shared Pictures
                // directory; the constant only exists from FROYO on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    publicDirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "EXO Music");
                }
                else
                {
                    publicDirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EXO Music");
                }

                if (!publicDirFile.exists())
                {
                    // Creates any missing parent folders as well as the target folder.
                    publicDirFile.mkdirs();
                }

                String destDir = publicDirFile.getAbsolutePath();
                String newFile = null;

                if (destDir != null)
                {
                    newFile = Photogallery_1602759755_c0a3338264_Content.uniqueFileName(destDir, filename, extension);
                }

                // Get the new uri for the file.
                if (newFile != null)
                {
                    // For a file Uri, getPath() gives the plain absolute path needed to build the
                    // File.
                    fileUri = Uri.parse(newFile);
                    if (fileUri != null)
                    {
                        exportFile = new File(fileUri.getPath());
                    }
                }
                else
                {
                    fileUri = null;
                }

                // The Uri is returned whether or not the copy succeeds; copy errors are logged
                // here and the partial file deleted, so callers find no file there.
                if (exportFile != null)
                {
                    // openFd only works for assets stored uncompressed in the package; otherwise
                    // it throws and lands in the catch below.
                    try
                    {
                        // Copy the photo from the assets to the new file.
                        Photogallery_1602759755_c0a3338264_Content.copyAssetToFile(getResources().getAssets().openFd(filePath), exportFile);
                        // Add the photo to the MediaStore.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        exportFile.delete();
                    }
                }

                return fileUri;
            }
        }
        return null;
    }

    /**
     * Get a new unique file name in the given directory, suffixed with a number, if required.
     *
     * @param dir       The directory access path.
     * @param baseName  The base name of the file.
     * @param extension The extension for the file name (including the '.').
     * @return The unique file URI for the new file.
     */
    private static String uniqueFileName(String dir, String baseName, String extension)
    {
        // First try without suffixing any numbers.
        String fileName = baseName + extension;
        // The counter is pre-incremented, so the first suffix is 1: "wallpaper.jpg" taken gives
        // "wallpaper1.jpg", then "wallpaper2.jpg".
        File exportFile = new File(dir, fileName);
        int counter = 0;
        while (exportFile.exists())
        {
            fileName = baseName + (++counter) + extension;
            exportFile = new File(dir, fileName);
        }

        return "file://" + dir + File.separator + fileName;
    }

    /**
     * Get a MediaStore content URI for the given media file.
     *
     * @param context   The context to use to create the URI.
     * @param mediaFile The file to get the content URI for.
     * @return The URI to access the file.
     */
    private static Uri getMediaStoreUri(Context context, File mediaFile)
    {
        String filePath = mediaFile.getAbsolutePath();
        // Looks up an existing image row by its DATA column, which holds the absolute path; only
        // _ID is fetched.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]
                {MediaStore.Images.Media._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]
                {filePath}, null);
        if (cursor != null && cursor.moveToFirst())
        {
            // An id of 42 gives the images URI with "/42" appended.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        else
        {
            if (cursor != null) cursor.close();
            // No row yet, for example when the scanner has not indexed the new file: a row holding
            // only the path is inserted.
            if (mediaFile.exists())
            {
                // Add the image to the system image database.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                // Null tells the caller there is nothing to offer; the user is then told instead.
                return null;
            }
        }
    }

    /**
     * Check permission to save files to the external storage.
     */
    private void checkStoragePermission()
    {
        // Check the current permission settings to see if it's needed to ask for access.
        permissionRequestCode = 2;

        // When a request is made, the wallpaper is set later from onRequestPermissionsResult; only
        // an existing grant sets it immediately.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a rationale for requesting the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Only the positive button asks again; any other choice leaves the
                        // permission ungranted and sets no wallpaper.
                        if (i == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Try again to request the permission.
                            ActivityCompat.requestPermissions(Photogallery_1602759755_c0a3338264_Content.this,
                                    new String[]
                                            {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            }
            else
            {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else
        {
            // We have the permission already.
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Updates the fragment for a given photo page, to have a caption displayed or not.
     *
     * @param index The index of the page in the ViewPager.
     * @param visible  The state for the caption (on or off).
     * @param fromMenu Set when the change comes from the captions menu item.
     */
    private void updatePhotoFragment(int index, boolean visible, boolean fromMenu)
    {
        // Indexes outside the adapter are ignored; the scroll callback passes currentPage + 1,
        // which is past the end on the last page.
        if (index >= 0 && index < pagerAdapter.getCount())
        {
            // Returns the adapter's fragment for this index, creating one if none exists, and
            // records it in fragmentRefs through the override below.
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (photoViewerFragment != null)
            {
                photoViewerFragment.setCaptionVisible(visible, fromMenu);
            }
        }
    }

    /**
     * Copy an asset to a given file.
     *
     * @param assetFd  The file descriptor of the asset.
     * @param assetDst The file to copy the asset to.
     * @throws IOException Thrown if a problem arises.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File assetDst) throws IOException
    {
        InputStream istr = null;
        OutputStream ostr = null;
        try
        {
            // Both streams are closed in finally; an IOException from the copy or from closing is
            // logged and then rethrown to the caller.
            istr = new BufferedInputStream(assetFd.createInputStream());
            ostr = new BufferedOutputStream(new FileOutputStream(assetDst));
            // 8 KiB per read; read() returns -1 only at end of stream.
            final byte[] buffer = new byte[1024 * 8];
            int read;
            while ((read = istr.read(buffer)) != -1)
            {
                ostr.write(buffer, 0, read);
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (istr != null)
                {
                    istr.close();
                }
                if (ostr != null)
                {
                    // Closing flushes the buffered output, so the file is not complete until this
                    // returns.
                    ostr.close();
                }
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Shows a dialog that explains why a permission has been requested.
     *
     * @param permissionMessage The message to be shown with the dialog.
     * @param listener          A listener responsible for processing the result of the request.
     */
    private void showPermissionRationale(String permissionMessage, DialogInterface.OnClickListener listener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionMessage).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds a share intent for a given photo, to be used to launch the system's share screen.
     *
     * @param photoIndex The index of the photo being shared.
     * @return The share intent that when used with startActivity launches the system's share
     * screen.
     */
    private Intent createShareIntent(int photoIndex)
    {
        // Returns null when sharing is off, the path is empty or the copy fails; both callers
        // check for null.
        if (shareEnabled)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String fileLoc = getPhotoPath(photoIndex);

            if (fileLoc != "")
            {
                // Keeps the dot, e.g. ".png", so the copy gets the same type as the asset.
                String extension = fileLoc.substring(fileLoc.lastIndexOf("."));
                // Generate a plausible file name (for the share).
                String fileName = System.currentTimeMillis() + extension;
                // The time-based name gives every share its own copy in the app's files directory;
                // older copies are not removed here.
                File outputFile = new File(getFilesDir(), fileName);

                try
                {
                    // Copy the asset into the app's files directory.
                    InputStream fileIn = getAssets().open(fileLoc);
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream fileOut = new FileOutputStream(outputFile);

                    while ((len = fileIn.read(buf, 0, 1024)) > 0)
                    {
                        fileOut.write(buf, 0, len);
                    }

                    fileOut.close();
                    fileIn.close();

                    // Get the uri for the file (for the link in the intent).
                    Uri sharedUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    // The read grant travels with the intent so the target app can open the
                    // content URI; its authority is the package name plus ".provider".
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);

                    return shareIntent;
                }
                catch (Exception e)
                {
                    // Ignore failing to share the file.
                }
            }
        }
        return null;
    }

    /**
     * Builds a share intent and creates a chooser to supply a Android share screen with
     * limited targets.
     *
     * @param photoIndex The index of the photo being shared.
     * @return A chooser intent that when launched shows a share screen.
     */
    private Intent createShareChooser(int photoIndex)
    {
        if (shareEnabled)
        {
            Intent shareIntent = createShareIntent(photoIndex);

            if (shareIntent != null)
            {
                // Create the chooser parameter with a title for the chooser.
                String title = getString(R.string.share_using);
                return Intent.createChooser(shareIntent, title);
            }
        }

        return null;
    }

    /**
     * Gets the path to a file in the 'assets' folder. Path for use with getAssets().open().
     *
     * @param photoIndex The index of the photo.
     * @return The path to the file relative the 'assets' folder.
     */
    private String getPhotoPath(int photoIndex)
    {
        // Returns "" for an index outside the array or an empty entry; callers test for "" before
        // using the path.
        String fileString = "";
        String[] fileArray = getResources().getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_files);
        if (photoIndex >= 0 && photoIndex < fileArray.length && fileArray[photoIndex] != "")
        {
            // This folder prefix must match the one used in PhotoPagerAdapter.getItem, or sharing
            // and wallpapers use a different file than the one shown.
            fileString = "Photogallery_1602759755_c0a3338264/gallery_3/" + fileArray[photoIndex];
        }

        return fileString;
    }

    /**
     * Set the currently selected photo as the wallpaper.
     *
     * @param photoIndex The index of the photo to set as wallpaper.
     */
    private void setWallpaper(int photoIndex)
    {
        if (wallpaperEnabled)
        {
            // Setting the stream directly is only used before GINGERBREAD when no chooser is
            // required; every other case exports the file and offers it to other apps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser())
            {
                String fileLoc = getPhotoPath(photoIndex);

                if (fileLoc != "")
                {
                    try (InputStream stream = getResources().getAssets().open(fileLoc))
                    {
                        // Marks the change as ours so the WALLPAPER_CHANGED receiver shows the
                        // success toast; it is cleared again when setting fails.
                        wallpaperSetPending = true;
                        // Set the wallpaper using the wallpaper manager.
                        WallpaperManager.getInstance(this).setStream(stream);
                    }
                    catch (IOException e)
                    {
                        wallpaperSetPending = false;
                        // Show a toast to let the user know the wallpaper set failed.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                setImageAsWallpaper(photoIndex);
            }
        }
    }

    /**
     * Set a given photo as the wallpaper (using a system app).
     * <p>
     * The photo is exported and offered to other apps through an attach-data chooser.
     *
     * @param photoIndex The index of the photo to set as wallpaper.
     */
    private void setImageAsWallpaper(int photoIndex)
    {
        if (wallpaperEnabled)
        {
            // Create an intent to set the photo as the wallpaper using another app.
            String fileLoc = getPhotoPath(photoIndex);

            if (fileLoc != "")
            {
                // wallpaperEnabled is true here, so the file is exported under the "wallpaper"
                // base name.
                Uri exportUri = exportPhoto(photoIndex, wallpaperEnabled);
                File exportFile = new File(exportUri.getPath());
                // The chooser gets a MediaStore content URI for the exported file rather than its
                // file Uri.
                Uri contentUri = getMediaStoreUri(this, exportFile);

                if (contentUri != null)
                {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(contentUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    try
                    {
                        // The fallbacks below run only when no activity accepts the chooser.
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Nothing handles the chooser; fall back to another way of setting the wallpaper.
                        if (WallpaperCompat.hasFallback())
                        {
                            WallpaperCompat.openFallback(this);
                        }
                        else
                        {
                            // A NullPointerException while setting the stream directly is dropped
                            // without a message.
                            try
                            {
                                // Set the wallpaper directly with the wallpaper manager.
                                if (fileLoc != "")
                                {
                                    try (InputStream stream = getResources().getAssets().open(fileLoc))
                                    {
                                        wallpaperSetPending = true;
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    }
                                    catch (IOException e3)
                                    {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException e2)
                            {
                                // Ignore failing to set the wallpaper.
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i)
    {
    }

    /**
     * Called when the user is scrolling through the view pager, to update the state of any
     * visible captions.
     */
    @Override
    public final void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels)
    {
        // During a drag both this page and the next one can be on screen, so both get the current
        // caption state.
        updatePhotoFragment(currentPage, captionState, false);
        updatePhotoFragment(currentPage + 1, captionState, false);
    }

    /**
     * Called by the view pager with a page index, to update the caption of that page.
     */
    @Override
    public final void onPageSelected(int i)
    {
        viewPager.shownPage = null;
        updatePhotoFragment(i, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Photogallery_1602759755_c0a3338264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Only the two unpinned styles are swapped for their pinned variants; any other style is
        // returned unchanged.
        int styleOverridesResId = super.getDetailOverridesResId();

        // Use the pinned variants of the detail styles.
        if (styleOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            styleOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (styleOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            styleOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return styleOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Use the base class to handle back navigation.
        super.onBackPressed();
    }

    /**
     * Called when the user selects an item in a context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedIndex = viewPager.getCurrentItem();
        Intent intent = null;

        if (selectedIndex != -1)
        {
            // The group ids match those added in onCreateContextMenu: 1 for wallpaper, 3 for
            // share. Group 2 is consumed without doing anything.
            switch (item.getGroupId())
            {
                case 1:
                    if (wallpaperEnabled)
                    {
                        // Check permissions to save files to the external storage.
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled)
                    {
                        intent = createShareChooser(selectedIndex);
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState State of the instance from a suspended execution.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the application toolbar title.
        setToolbarTitle(R.string.Photogallery_1602759755_c0a3338264_activity_title);

        // Restore the caption state, or use the default.
        captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Create the image loader for the photo fragments.
        imageLoader = ImageLoader.create(this);

        // Register the wallpaper intent filter and add a receiver.
        IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        this.registerReceiver(wallpaperReceiver, broadcastFilter);

        // Set up the content of the app.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Leave a gap between the pages.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        viewPager.setAdapter(pagerAdapter);
        // Page changes and scrolls are reported to this activity, which keeps captions in step.
        viewPager.setOnPageChangeListener(this);

        if (restoreIndex)
        {
            // Set up the activity selection based on the value of the index in the intent.
            Bundle intentExtras = getIntent().getExtras();
            int position = -1;
            if (intentExtras != null)
            {
                // With no "index_position" extra the position stays -1 and the pager keeps its
                // default page.
                position = intentExtras.getInt("index_position", position);
            }

            // Allow the position to be zero.
            if (position != -1)
            {
                viewPager.setCurrentItem(position, false);
            }
        }

        // Load the content ad banner.
        AdConfig.AdSize adSize = AdConfig.AdSize.CONTENT_BANNER;

        // The same banner is loaded again from onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), adSize);
    }

    /**
     * Called when the app receives a creation request for the context menu.
     *
     * @param menu     The menu, which will be populated.
     * @param view     The original view that the menu is for.
     * @param menuInfo The context menu info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group id, not the item id, tells onContextItemSelected which action was picked;
        // every item uses item id 0.
        if (wallpaperEnabled)
        {
            // Wallpaper setting available.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        MenuItem shareMenuItem;

        if (menu != null)
        {
            // The captions and wallpaper items come from the XML menu and are removed when
            // disabled; share is added in code instead.
            if (!captionsEnabled)
            {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled)
        {
            // Add the share menu item.
            shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (shareMenuItem != null)
            {
                // Update the menu item's appearance.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad banner.
        AdConfig.AdSize adSize = AdConfig.AdSize.CONTENT_BANNER;
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), adSize);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Called when the users selects an item from the options menu.
     *
     * @param menuItem The menu item selected by the user.
     * @return True if the menu item was handled otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection.
        switch (menuItem.getItemId())
        {
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null)
                {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.captions:
                // Toggle the state of the captions.
                captionState = !captionState;

                // Call to capture the current page.
                int i = viewPager.getCurrentItem();
                // Only the current page gets true as the flag, marking the change as coming from
                // the captions menu item.
                updatePhotoFragment(i, captionState, true);

                // Update the other fragments that are still alive.
                for (int j = 0; j < pagerAdapter.getCount(); j++)
                {
                    Fragment fragment = null;
                    // Null for pages never instantiated; a cleared reference returns null from
                    // get() and is skipped too.
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(j);
                    if (weakRef != null)
                    {
                        fragment = weakRef.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (j != i && photoViewerFragment != null)
                    {
                        photoViewerFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Check permission to save file to the external storage.
                checkStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Called when the activity no longer has the main focus.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 2 comes only from checkStoragePermission.
        if (requestCode == 2)
        {
            // The result array is empty when the request is interrupted, so the length is checked
            // before reading it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted.
                setWallpaper(viewPager.getCurrentItem());
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // The key "CaptionState" and default true must match the read in onCreate and the
            // write in onSaveInstanceState.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity regains the main focus.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Read back in onCreate and onRestoreInstanceState under the same key.
            savedInstanceState.putBoolean("CaptionState", captionState);
        }
    }

    /**
     * Called when the contents of the activity are about to become visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Set the content view for the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    /**
     * A broadcast receiver to handle wallpaper set notifications.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver
    {
        private WallpaperSetReceiver()
        {
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The receiver hears every wallpaper change, including those made by other apps; the
            // pending flag limits the toast to changes started here, and it is cleared after one
            // toast.
            if (wallpaperSetPending)
            {
                // Show a toast to let the user know the wallpaper has been set.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * An array adapter that knows about creating photo fragments.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position; the references are weak so the map never keeps a destroyed
         * fragment alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // The entry is cleared, not removed, so a later get() on it returns null.
            WeakReference weakRef = fragmentRefs.get(position);
            if (weakRef != null)
            {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // The titles and captions arrays must have at least this many entries, since getItem
            // indexes all three with the same position.
            return getResources().getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            Resources resources = getResources();
            if (resources != null)
            {
                String[] fileArray = resources.getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_files);
                String[] titlesArray = resources.getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_titles);
                String[] captionsArray = resources.getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_captions);
                if (fileArray != null && titlesArray != null && captionsArray != null)
                {
                    // New fragments start with the current caption state, so pages created after a
                    // toggle match the visible ones.
                    return PhotoViewerFragment.newInstance("Photogallery_1602759755_c0a3338264/gallery_3/" + fileArray[position], titlesArray[position], captionsArray[position], captionState, imageLoader);
                }
                else
                {
                    // Couldn't find any values in the array.
                    return null;
                }
            }
            else
            {
                // Couldn't find the resources for the album.
                return null;
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The base class reuses the fragment it already has for this position or builds one
            // through getItem; any earlier reference for the position is replaced.
            Object object = super.instantiateItem(container, position);
            if (object != null)
            {
                // The cast holds because getItem only ever returns PhotoViewerFragment instances.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) object;
                WeakReference weakRef = fragmentRefs.get(position);
                if (weakRef != null)
                {
                    weakRef.clear();
                }

                fragmentRefs.put(position, new WeakReference(photoViewerFragment));
            }

            return object;
        }
    }
}
