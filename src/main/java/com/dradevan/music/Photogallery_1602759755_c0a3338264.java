/*
 * Shows the photos bundled in the app's assets as a grid or list of thumbnails, and lets the user
 * open a photo, share it, or set it as wallpaper. ThumbnailAdapter reads the file names from a
 * string array and loads each thumbnail through ImageLoader. A tap calls openContentAt through
 * OnPhotoClickListener, and a long press builds a context menu whose group id picks the action and
 * whose item id carries the position. The wallpaper path first checks write-storage permission,
 * keeping the position in pendingPosition across the request, then goes through setAsWallpaper.
 * That method either copies the asset into public Pictures and offers an attach-data chooser, or
 * streams it straight to WallpaperManager. wallpaperPending, together with the receiver registered
 * in onCreate and removed in onDestroy, turns the next wallpaper-changed broadcast into a success
 * toast.
 */
package com.dradevan.music;

import android.Manifest;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1602759755_c0a3338264 extends AndromoActivity implements OnPhotoClickListener
{
    /**
     * Static and evaluated once when the class loads, so the static nested view holder can read it
     * when deciding which context menu entries to offer.
     */
    private static boolean canSetWallpaper      = !FeatureFlags.isWallpaperDisabled();
    private static boolean canShare             = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils only in that case.
     */
    int themeId = -1;
    

    private int selectedPosition = -1;

    /**
     * Set true just before a direct setStream and cleared on failure or by
     * WallpaperChangeReceiver. The success toast therefore only follows a wallpaper this activity
     * set itself.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it is live for the whole activity
     * lifetime.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    
    private int columnWidth = 0;
    private int spanCount = 0;
    /**
     * Set to 2 before asking for permission; the rationale dialog's listener reads it later, when
     * the user presses OK.
     */
    int permissionRequestCode;
    /**
     * Carries the chosen photo across the asynchronous permission request to
     * onRequestPermissionsResult.
     */
    private int pendingPosition;

    /**
     * Read in onCreate to pick the layout manager; the grid value (1) also adds the spacing
     * decoration.
     */
    private int layoutType = 1;     // List=0, Grid=1

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.hasTheme(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Photogallery_1602759755_c0a3338264_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}
	
	/**
	 * Write photo file to destination, and share/export it to the system.
	 *
	 * @param position index of photo in list
	 * @param wallpaper Wallpaper mode or Share mode
	 * @return file uri
     */
	private Uri exportPhoto(int position, boolean wallpaper)
	{
		// An empty path means the photo array has no file name at this position, and the method
		// then returns null.
		String path = getPhotoAssetPath(position);
		if(path != "")
		{
            // The asset path is parsed only to take its last segment as the file name.
            Uri uriFile = Uri.parse(path);
			if(uriFile != null)
			{
                String destDir = null;
                String originalFileName;
				String fileName;
				String fileExt;

				originalFileName = uriFile.getLastPathSegment();
				fileName = originalFileName;
				// The extension keeps its dot: "gallery_3/a.jpg" gives originalFileName "a.jpg"
				// and fileExt ".jpg".
				fileExt = originalFileName.substring(originalFileName.lastIndexOf("."));

				// Figure out the base filename and suffix.
				if(wallpaper)
				{
					// In wallpaper mode the base name is always "wallpaper", so repeated exports
					// become wallpaper.jpg, wallpaper1.jpg and so on through buildUniqueFileUri.
					fileName = "wallpaper";
					if(originalFileName != null && !"".equals(originalFileName))
					{
						int p = originalFileName.lastIndexOf(".");
						fileExt = originalFileName.substring(p);
					}
					else
					{
						fileExt = ".jpg";
					}

				}
				else
				{
					// Share mode keeps the asset's own name and only substitutes "image.jpg" when
					// there is none.
					if(originalFileName == null || "".equals(originalFileName))
					{
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				File storageDir;
				// Before Froyo the public Pictures directory has no API, so the path is built by
				// hand under external storage.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
					storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EXO Music");
				else
					storageDir = new File(Environment.getExternalStoragePublicDirectory(
						     Environment.DIRECTORY_PICTURES), File.separator + "EXO Music");

				if(storageDir != null)
				{
					if(! storageDir.exists()){
						// The folder is created on the first export.
						storageDir.mkdirs();
					}
					destDir = storageDir.getAbsolutePath();
				}

                String saveUri = null;
                if(destDir != null)
                    saveUri = buildUniqueFileUri(destDir, fileName, fileExt);

                Uri uri = null;
                File destFile = null;

                if(saveUri != null)
                {
                    uri = Uri.parse(saveUri);
                    if (uri != null)
                    {
                        destFile = new File(uri.getPath());
                    }
                }


                if (destFile != null)
                {
                    try
                    {
                        // The copy comes straight from the asset's file descriptor, so no
                        // intermediate file is written.
                        copyAssetToFile(getResources().getAssets().openFd(path), destFile);

                        // Notify other media apps that a new file exists.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes whatever partial file the failed copy left behind.
                        destFile.delete();
                    }
                }

				// The uri is returned even when the copy threw; its partial file is deleted, so
				// callers find no file there.
				return uri;

			}
		}
		// Reached only when the position has no asset path.
		return null;
	}

	/**
	 * Returns a media provider uri for given file, inserting it into media database if necessary.
	 * @param context context
	 * @param mediaFile file to find uri for
	 * @return the file's media uri
	 */
	private static Uri findOrInsertMediaUri(Context context, File mediaFile)
	{
		// Looks the file up in the images table by its absolute path in the DATA column.
		String filePath = mediaFile.getAbsolutePath();

		Cursor cursor = context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[]{MediaStore.MediaColumns._ID},
			MediaStore.MediaColumns.DATA + "=? ",
			new String[]{filePath},
			null);

		if(cursor != null && cursor.moveToFirst())
		{
			// An existing row is reused: its id is appended to the images content uri, giving one
			// uri per file however often it is shared.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			return uri;
		}
		else if (mediaFile.exists())
		{
			if(cursor != null) cursor.close();
			// With no row but an existing file, a new row holding only the path is inserted, and
			// the provider's returned uri is passed on.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			return uri;
		}
		else
		{
			// Neither a row nor a file gives null, which showSetAsChooser reports as a failure.
			// The cursor is closed on every branch.
			if(cursor != null) cursor.close();
			return null;
		}
	}

    /**
     * Generate a usable URI string for a file in the given directory with the given base file name and suffix.
     * Handles generation of unique file names.
     *
     * @param baseDir     directory to contain the file
     * @param originalFileName suggested name of file
     * @param ext         file extension including '.'
     * @return a URI string containing a full file name, not guaranteed to not exist.
     */
	private static String buildUniqueFileUri(String baseDir, String originalFileName, String ext)
	{
		// Example: with baseDir "/sdcard/Pictures/X", "wallpaper" and ".jpg", if wallpaper.jpg and
		// wallpaper1.jpg exist the loop stops at wallpaper2.jpg.
		String fileName = originalFileName + ext;

		File destFile = new File(baseDir, fileName);

		int i = 0;
		while(destFile.exists())
		{
			i++;
			fileName = originalFileName + i + ext;
			destFile = new File(baseDir, fileName);
		}

		return "file://" + baseDir + File.separator + fileName;
	}

    /**
     * Create a file from an asset.
     *
     * @param src asset descriptor
     * @param dest file to create (possibly context directory)
     */
	private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// The data is copied in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));
			int len;

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Rethrown so that exportPhoto can delete the partial destination file.
			throw e;
		}
		finally
		{
			// Closing the output stream flushes its buffered bytes, so an error there is rethrown
			// too and still counts as a failed copy.
			try
			{
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
                throw e;
			}
		}
	}

    /**
     * Returns the local path to the file, starting with the parent asset path, e.g.
     * "asset_folder/file.jpg" if the asset is in "src/main/assets/asset_folder/file.jpg".
     *
     * @param position position of file to resolve
     * @return resolved path
     */
	private String getPhotoAssetPath(int position)
	{
		// The position arrives unchanged from the adapter through the menu item id, so entries in
		// this array pair with the adapter's list by index.
		String[] fileNames = getResources().getStringArray(R.array.Photogallery_1602759755_c0a3338264_photo_files);
		// Relative to the assets root, the same prefix ThumbnailAdapter uses for thumbnails.
		String dir = "Photogallery_1602759755_c0a3338264/gallery_3/";
		if(fileNames[position] != "")
		{
			return dir + fileNames[position];
		}
		// The empty string is the "no photo" signal every caller tests for.
		return "";
	}

    /**
     * Grab a photo from assets, and set it as the wallpaper.
     *
     * @param position position of photo in list
     */
	@SuppressWarnings("deprecation")
	private void setAsWallpaper(int position)
	{
		if(canSetWallpaper)
		{
			// Newer platforms go through the system chooser; older ones set the stream directly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser())
			{
				showSetAsChooser(position);
				return;
			}

			String path = getPhotoAssetPath(position);
			if (path != "")
			{
				// try-with-resources closes the asset stream whether or not setStream succeeds.
				try (InputStream s = getResources().getAssets().open(path))
				{
					// Set before the call so the wallpaper-changed broadcast that follows finds
					// the flag true.
					wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(s);
				} catch(IOException e){
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Share photo from assets.
     *
     * @param position position of photo in list
     */
	private void showSetAsChooser(int position)
	{
		if(canSetWallpaper)
		{
			String path = getPhotoAssetPath(position);
			if (path == "") return;

			// canSetWallpaper is true inside this block, so the export uses wallpaper mode and
			// names the file "wallpaper".
			Uri shareUri = exportPhoto(position, canSetWallpaper);
			// If the copy was not written, findOrInsertMediaUri returns null and the user is told
			// instead of shown a chooser.
			Uri mediaUri = findOrInsertMediaUri(this, new File(shareUri.getPath()));
			if(mediaUri != null)
			{
				// Set image/* as upper bound for system.
				Intent intent;
				// ACTION_ATTACH_DATA asks another app to use the image, for example as wallpaper
				// or a contact photo, instead of sending it.
				intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(mediaUri, "image/*");
				intent.putExtra("mimeType", "image/*");

				// Lets whichever app is picked read and write the media uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				// The chooser is started as a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try
				{
					startActivity(chooser);
				}
				catch (ActivityNotFoundException e)
				{
					// Fall back to another way of setting the wallpaper.
					if(WallpaperCompat.hasFallback())
					{
						WallpaperCompat.openFallback(this);
					}
					else
					{
						try
						{
							if (path != "")
							{
								// Same direct path as setAsWallpaper: stream the asset to
								// WallpaperManager and let the receiver confirm success.
								try (InputStream s = getResources().getAssets().open(path))
								{
									wallpaperPending = true;
									WallpaperManager.getInstance(this).setStream(s);
								} catch(IOException ie){
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						}
						catch (NullPointerException npe)
						{
							// Silently give up.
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;


    ThumbnailAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered first so that a wallpaper change from any later action in this activity is
		// seen.
		registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

		if (themeId == -1)
		{
			themeId = ThemeUtils.getThemeId(this);
		}
		setToolbarTitle(R.string.Photogallery_1602759755_c0a3338264_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			// determine sizes
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Example at 1080x1920: min(360, 640) = 360 gives spanCount 3 and width 360. At
			// 1920x1080: min(640, 360) = 360 gives 1920/360 = 5, and 5 < 5.33 rounds up to 6, so
			// width is 1920/6 = 320. The row is always filled by shrinking the cells.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = (display.getWidth() / columnWidth);
			if (spanCount < (display.getWidth() / (double) columnWidth))
				spanCount += 1;
			columnWidth = display.getWidth() / spanCount;

			recyclerView.setHasFixedSize(true);
            switch (layoutType)
			{
				case 0 :
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1 :
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);
			// The computed column width becomes the square thumbnail side; the activity itself
			// receives thumbnail taps.
			adapter = new ThumbnailAdapter(this, columnWidth, this);
			if (layoutType == 1)
				recyclerView.addItemDecoration(new SpaceItemDecoration(this, 4.0F));
			recyclerView.setAdapter(adapter);
		}

		LinearLayout adLayoutP1 = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad loads into the same container again.
		AdLoader.loadAd(this,  adLayoutP1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayoutP1 = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayoutP1);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs the registration in onCreate; the receiver is registered for the whole time the
		// activity lives.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateContextMenu stores the adapter position as the item id and the action as the
		// group id: 1 is wallpaper, 3 is share. -1 is RecyclerView.NO_POSITION, from a holder that
		// was no longer bound.
		final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (canSetWallpaper)
				{
					// Request code 2 is the only code onRequestPermissionsResult handles itself.
					permissionRequestCode = 2;
					pendingPosition = position;
					// Write permission is needed because the chooser path copies the photo into
					// public Pictures.
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
					{
						// When a rationale is due, a dialog explains first; only OK goes on to the
						// request, and Cancel leaves things unchanged.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							String askMsg = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int button) {
									if (button == DialogInterface.BUTTON_POSITIVE) {
										ActivityCompat.requestPermissions(Photogallery_1602759755_c0a3338264.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									}
								}
							};
							new android.support.v7.app.AlertDialog.Builder(this).setMessage(askMsg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
						}
						else
						{
							ActivityCompat.requestPermissions(this,
							    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							    2);
						}

					}
					else
					{
						// With permission already held, the wallpaper is set at once for the saved
						// position.
						setAsWallpaper(pendingPosition);
					}
				}
				break;
			case 2:
				break;
			case 3:
				if (canShare)
				{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					String path = getPhotoAssetPath(position);
					if (path != "") {
						// The shared stream is a content uri made of the app's provider authority
						// plus the asset path, so no file is written for sharing.
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dradevan.music.provider.FileAssetProvider/" + path));
						shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
					} else {
						// No asset path means no chooser is shown.
						shareIntent = null;
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
            default:
                return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes go to the base activity unchanged.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result, as from a cancelled request, counts as denied, and denial does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setAsWallpaper(pendingPosition);
		}
	}


	/**
	 * Declared as an inner class so that it can read and clear the activity's wallpaperPending
	 * flag.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Clearing the flag after the toast stops wallpaper changes made elsewhere from
			// showing it again.
			if(wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}


	@Override
	public final void openContentAt(int position) {
		try {
			Intent intent;
			// The detail activity is looked up by name; if it cannot be loaded the tap does
			// nothing.
			intent = new Intent(this, Class.forName("com.dradevan.music.Photogallery_1602759755_c0a3338264_Content"));
			// index_position tells the detail activity which photo to show; CLEAR_TOP reuses an
			// existing instance on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			Navigator.startActivity(this, intent);
			return;
		} catch (ClassNotFoundException e) {
		}
	}

	public static final class ThumbnailAdapter extends RecyclerView.Adapter
	{
		Resources resources;
		private ImageLoader imageLoader = null;
		String[] fileNames;
        /**
         * Thumbnails come from the index array, while exports and shares read the photo array at
         * the same position.
         */
        int fileListResId = R.array.Photogallery_1602759755_c0a3338264_photo_index_files;
		private final LayoutInflater inflater;
        private int thumbnailSize;
		private OnPhotoClickListener clickListener;

		public ThumbnailAdapter(Context context, int thumbSize, OnPhotoClickListener listener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();

			fileNames = resources.getStringArray(fileListResId);
            thumbnailSize = thumbSize;
			clickListener = listener;
		}

		@Override
		public int getItemCount() {
			return fileNames.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailViewHolder pHolder = (ThumbnailViewHolder) holder;
			if ((pHolder == null) || (pHolder.thumbnail == null)) return;
			// Built with the same prefix as getPhotoAssetPath.
			String path = "Photogallery_1602759755_c0a3338264/gallery_3/" + fileNames[position];
			// Bind thumbnail load operation to load task
			ThumbnailLoadTask task = new ThumbnailLoadTask(pHolder.thumbnail, path);
			// The view is tagged with the path it is meant to show. When loadDrawable returns a
			// drawable at once, it is set and the tag is cleared; otherwise the tag stays while
			// the load task is pending.
			pHolder.thumbnail.setTag(path);
			// Render thumbnail
			BitmapDrawable thumb = imageLoader.loadDrawable(path,task);
			if (thumb != null)
			{
				pHolder.thumbnail.setImageDrawable(thumb);
				pHolder.thumbnail.setTag(null);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The same grid entry layout is used for both list and grid managers.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailViewHolder(v, thumbnailSize, clickListener);
		}

		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private OnPhotoClickListener listener;

			public ThumbnailViewHolder(View v, int thSize, OnPhotoClickListener clickListener) {
				super(v);
				listener = clickListener;
				v.setOnClickListener(this);
				// A context menu is offered only when at least one of its two actions is enabled.
				if (canSetWallpaper || canShare)
				{
					v.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
				if (thumbnail != null)
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thSize, thSize));
			}

			@Override
			public void onClick(View v) {
				if (listener != null)
				{
					// The current adapter position is read at click time and passed as is,
					// including NO_POSITION.
					final int position = getAdapterPosition();
					listener.openContentAt(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
											ContextMenu.ContextMenuInfo menuInfo) {
				final int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				// Group 1 is wallpaper and group 3 is share, and each entry's item id is the
				// position; onContextItemSelected decodes both values.
				if (canSetWallpaper)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (canShare)
					menu.add(3, position, 0, R.string.photo_context_menu_share);

			}
		}
	}

}
