package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ortiz.touch.ExtendedViewPager;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.lormerix.MetadataReader;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataViewerAdapter extends PhotoViewerAdapter
{
	private final static String TAG = "MetadataViewerAdapter";
	private final LayoutInflater myInflater;
	private final int myColumnCount = 3;
	private final int myThumbWidth;
	private final int myThumbHeight;
	protected ExtendedViewPager myViewPager = null;

	public MetadataViewerAdapter(ArrayList<Uri> viewList,
		ArrayList<Bitmap> imageBitmaps,
		ArrayList<ArrayList<Bitmap>> zoomedBitmaps,
		int maxBitmapSize, int textSize, Activity activity)
	{
		super(viewList, imageBitmaps, zoomedBitmaps, maxBitmapSize, textSize, activity);

		myInflater = LayoutInflater.from(myActivity);
		Point displaySize = Utils.getDisplaySize(myActivity);
		myThumbWidth = displaySize.x;
        // Landscape uses a quarter of the height and portrait a third, multiplying before dividing
        // to keep integer precision: 1080x1920 gives 633 pixels, 1920x1080 gives 270.
        if (displaySize.x > displaySize.y)
            myThumbHeight = displaySize.y / 4;
        else
            myThumbHeight = (displaySize.y * 33) / 100;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int thePosition)
	{
		RelativeLayout layout = (RelativeLayout)myInflater.inflate(R.layout.imagegrid, null);
		final ImageView imageView = (ImageView)layout.findViewById(R.id.imageViewOne);
		RelativeLayout.LayoutParams layoutParams =
			new RelativeLayout.LayoutParams(myThumbWidth, myThumbHeight);
		imageView.setLayoutParams(layoutParams);
		// The worker treats a non-null entry at this position as the page still being shown.
		myImageViews.set(thePosition, layout);

		TextView filenameView =
			(TextView)layout.findViewById(R.id.imageFilename);
		filenameView.setTextSize(myFontSize);

		//show the filename of the current image
		Uri uri = myImageUris.get(thePosition);
		String filename = uri.getLastPathSegment();
		final String ID = uri.getFragment();
		if (ID != null)
			filename += " (" + ID + ")";
		filenameView.setText(filename);

		//create the metadata grid
		final GridView gridView =
			(GridView)layout.findViewById(R.id.gridViewOne);
		final GridAdapter theGridAdapter = new GridAdapter(myActivity);
		gridView.setAdapter(theGridAdapter);
		gridView.setNumColumns(myColumnCount);
		gridView.setFocusable(false);	//Enable click events
		gridView.setFocusableInTouchMode(false);	//Enable click events
		theGridAdapter.setColumnCount(myColumnCount);
		theGridAdapter.setFontSize(myFontSize);

		//turn on filtering of any empty cells
		theGridAdapter.setFiltering(true);

		//set the background colors
		layout.setBackgroundColor(backgroundColor);
		imageView.setBackgroundColor(backgroundColor);
		filenameView.setBackgroundColor(Utils.getColorWithAlpha(Color.LTGRAY, 0.5f));
		filenameView.setTextColor(textColor);

		/**
		 * Set an item click listener on the GridView
		 */
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id)
			{
				// Positions below the column count are the header row that extractMetadata adds
				// first, so tapping one sorts by that column. Any other cell shows its full text
				// in a toast.
				if (position < myColumnCount)
				{
                    theGridAdapter.sortTextComponents(position);
                    theGridAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(myActivity,
						theGridAdapter.getItem(position),
						Toast.LENGTH_LONG).show();
			}
		});
		
		/**
		 * Set a touch listener on the RelativeLayout
		 */
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Point displaySize = Utils.getDisplaySize(myActivity);
					// Columns are assumed to split the display width evenly, e.g. 1080/3 = 360, so
					// a touch at x=700 selects column 1.
					int columnWidth = displaySize.x / myColumnCount;
					int columnIndex = (int)event.getX() / columnWidth;
					// A touch past the last column would give an index of 3 or more and is
					// ignored.
					if (columnIndex >= 0 && columnIndex < myColumnCount)
					{
						theGridAdapter.sortTextComponents(columnIndex);
						theGridAdapter.notifyDataSetChanged();
					}
				}
				// Returning true consumes the whole gesture, so later events of it also reach this
				// listener.
				return true;
			}
		});

		try
		{
            imageView.setImageResource(R.drawable.image_loading);
            ArrayList<ArrayList<String>> components =
                new ArrayList<ArrayList<String>>();
            BitmapData data = new BitmapData();
            data.thePosition = thePosition;
            data.theView = imageView;
            data.theComponents = components;
            data.theAdapter = theGridAdapter;
            // Blocks while the queue is full; the worker fills the components and bitmap later.
            myBitmapQueue.put(data);
		}
		catch (InterruptedException e)
		{
			return imageView;
		}

		container.addView(layout, RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
		return layout;
	}
	
	/**
	 * Get the metadata of the specified file.  The components are added
	 * to the specified components.
	 * @param file
	 * @param components
	 * @param activity
	 * @throws Exception
	 */
	private void extractMetadata(File file,
		ArrayList<ArrayList<String>>components, Activity activity)
		throws Exception
	{
		//add the header
		addRow(components, activity.getString(R.string.mv_group),
				activity.getString(R.string.mv_tag),
				activity.getString(R.string.mv_value));

		//add the metadata
		MetadataReader.getFileMetadata(file, components, activity);
	}
	
	/**
	 * Each row holds exactly three cells, matching the grid's column count.
	 */
	private void addRow(ArrayList<ArrayList<String>>components,
		String group, String name, String value)
	{
		//add one row of three columns
		ArrayList<String> row = new ArrayList<String>();
		row.add(group);
		row.add(name);
		row.add(value);
		components.add(row);
	}
	
	public void setViewPager(ExtendedViewPager viewPager)
	{
		myViewPager = viewPager;
	}
	
	/**
	 * Start the bitmap generator thread.
	 */
	@Override
	public void startBitmapThread()
	{
		// The worker is created only once and is started only if it is not already running.
		if (myBitmapThread == null)
			myBitmapThread =
				new Thread(new MetaBitmapGenerator());
		if (myBitmapThread != null &&
			myBitmapThread.isAlive() == false)
			myBitmapThread.start();
	}

	/*************************************************************
	 * This class extracts the metadata and thumbnail images.
	 * The image is then shown in the ImageView.
	 *************************************************************/
	private class MetaBitmapGenerator implements Runnable
	{
		@Override
		public void run()
		{
			Thread.currentThread().setName("MetadataViewerAdapter");

			//get the runtime used for memory statistics
			Runtime runtime = Runtime.getRuntime();

			/**
			 * This thread continues until it is interrupted while
			 * waiting on the myBitmapQueue
			 */
			while (true)
			{
				//create the bitmap object outside the try block
				//so recycle can be called when an error occurs
				Bitmap newBitmap = null;

				try
				{
					/**
					 * Normally, the ViewPager limits how many offscreen
					 * pages are loaded.  Unfortunately, the complexity
					 * of this interface with the GridView can result
					 * in memory errors.  To reduce this problem, check
					 * the memory usage.  If it is at least 75 percent of the
					 * maximum, then cut the number of offscreen pages in half.
					 */
					long percentUsed = (runtime.totalMemory() - runtime.freeMemory()) * 100 /
									runtime.maxMemory();
					if (percentUsed >= 75)
					{
						//let this executed on the activity's thread
						myActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Runs on the UI thread because the pager is a view, and it needs
								// setViewPager to have been called first.
								int pageLimit =
										myViewPager.getOffscreenPageLimit();
								// Halves the limit but never below 1: 5 becomes 2, and 1 stays 1.
								pageLimit = Math.max(pageLimit / 2, 1);
								myViewPager.setOffscreenPageLimit(pageLimit);
							}
						});
					}

					/**
					 * If this entry represents a visible image, create the
					 * bitmap and show it.  If it isn't visible, loop back
					 * to the top of the while loop and continue waiting.
					 */
					final BitmapData bitmapData = myBitmapQueue.take();
					final int position = bitmapData.thePosition;
					// Extraction and decoding are slow, so this entry is checked again after each
					// step before any result is kept or shown.
					if (myImageViews.get(position) != null)
					{
						//this position is still valid
						Uri uri = myImageUris.get(position);
						String scheme = uri.getScheme();
						boolean isLocal = CA.isLocal(scheme);
						File myImageFile = Utils.makeLocalFile(
								uri, myActivity);
						if (myImageFile != null)
						{
							extractMetadata(myImageFile,
									bitmapData.theComponents, myActivity);
							// Sorts the rows by the first column (the group) before they are
							// shown.
							bitmapData.theAdapter.sortTextComponents(
								bitmapData.theComponents, 0);
						}

						/**
						 * Check to see if this position is still valid
						 * before proceeding to create the bitmap.
						 */
						if (myImageViews.get(position) != null)
						{
							//create the bitmap from the file
							if (myImageFile != null)
							{
								newBitmap = Utils.createSizedBitmap(
										myImageFile,
										myMaxBitmapSize,
										myThumbWidth, myThumbHeight,
										myActivity);

								//save this new bitmap
								myImageBitmaps.set(position, newBitmap);
							}

							//delete the local file if it came from a remote source
							if (isLocal == false && myImageFile != null)
								myImageFile.delete();

							//let this executed on the activity's thread
							final ImageView theImageView = bitmapData.theView;
							if (theImageView != null && myImageViews.get(position) != null)
							{
								myActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										//set the new image and text components
										theImageView.setImageBitmap(
											myImageBitmaps.get(position));
										// The adapter backs a GridView, so its text is replaced on
										// the UI thread.
										bitmapData.theAdapter.setText(
											bitmapData.theComponents);
									}
								});
							}
							else
							{
								// No view will show this bitmap, so it is freed and its slot
								// cleared.
								if (newBitmap != null)
									newBitmap.recycle();
								myImageBitmaps.set(position, null);
							}
						}
						else
						{
							//delete the local file if it came from a remote source
							if (isLocal == false && myImageFile != null)
								myImageFile.delete();

							myImageBitmaps.set(position, null);
						}
					}
				}
				catch (InterruptedException e)
				{
					//stop this thread
					break;
				}
				catch (Exception e)
				{
					// A bitmap made before the failure is freed; the loop then keeps serving the
					// queue.
					if (newBitmap != null)
						newBitmap.recycle();
					Utils.logE(TAG, e.toString(), e);
				}
			}
		}
	}

}
