/*
 * Lists capture folders, one per subdirectory of the app's picture directory, in a pull-to-refresh
 * list that shows them a page at a time. getAllCapturePath runs on worker threads (onResume, the
 * delete button, GetDataTask) and rebuilds allCapturePath. mHandler or GetDataTask.onPostExecute
 * then copies a leading window of it into mListItems, which backs the adapter. mCurIndex tracks
 * how far that window reaches, so the next pull-up knows where to continue. Edit mode is toggled
 * from outside through changeShowStatus and enables check-all and delete. Thumbnails in the static
 * bitmap cache are recycled as rows scroll out of view.
 */
package com.tutk.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.refersh.PullToRefreshBase;
import com.refersh.PullToRefreshListView;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.adapter.PhotoAdapter;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.CaptureItem;
import com.tutk.sample.MainActivity;
import com.tutk.sample.R;
import com.tutk.sample.photo.PhotoListActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhotoFragment extends Fragment implements AbsListView.OnScrollListener
{
	/**
	 * Page size used by the first fill, pull-down reloads, pull-up appends and the resume refill.
	 */
	private static final int LOAD_DATA_COUNT = 10;
	/**
	 * Index in allCapturePath where the next pull-up append starts, normally equal to the number
	 * of rows shown. With 25 captures, a pull-down sets it to 10 and pull-ups then move it to 20
	 * and 25.
	 */
	private int mCurIndex = 0;
	/**
	 * Formats the "last updated" label as month-day hour:minute.
	 */
	private @SuppressLint("SimpleDateFormat") SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * True makes GetDataTask replace the list from index 0 (pull-down); false makes it append from
	 * mCurIndex (pull-up).
	 */
	private boolean mIsStart = true;
	/**
	 * Full scan result; mListItems holds the rows currently shown, taken from its front.
	 */
	public ArrayList<CaptureItem> allCapturePath = new ArrayList<CaptureItem>();
	private ArrayList<CaptureItem> mListItems = new ArrayList<CaptureItem>();

	private PullToRefreshListView pullToRefreshListView = null;
	private ListView lvPhotoPath = null;
	private PhotoAdapter photoAdapter = null;
	private LinearLayout layoutOperate = null;
	private Button btnCheckAll;
	private Button btnDelete;
	private ProgressDialog progressDialog = null;
	private OnRefreshListener refreshListener = null;
	private RelativeLayout layoutAddDevice = null;
	/**
	 * Static, so it is shared by every instance; entries are keyed by a capture's first file path
	 * and are recycled by onScroll.
	 */
	public static Map<String, Bitmap> listViewBitmapCaches = new HashMap<String, Bitmap>();
	private boolean isEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.fragment_photo, container, false);
		layoutOperate = view.findViewById(R.id.layout_operate);
		layoutOperate.setVisibility(View.GONE);
		btnCheckAll = view.findViewById(R.id.btn_mark_all);
		btnDelete = view.findViewById(R.id.btn_delete_all);
		pullToRefreshListView = view.findViewById(R.id.lv_photo_list);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(true);
		mListItems.clear();
		// Set to a full page even when fewer items exist. A pull-down or the resume reload resets it
		// to the real count.
		mCurIndex = LOAD_DATA_COUNT;
		
		lvPhotoPath = pullToRefreshListView.getRefreshableView();
		lvPhotoPath.setDividerHeight(0);

		// Fills at most one page from whatever allCapturePath holds now; onResume reloads it and
		// refills afterwards.
		int count = LOAD_DATA_COUNT;
		if (LOAD_DATA_COUNT > allCapturePath.size())
		{
			count = allCapturePath.size();
		}
		for (int i = 0; i < count; i++)
		{
			mListItems.add(allCapturePath.get(i));
		}

		photoAdapter = new PhotoAdapter(getActivity(), mListItems);
		refreshListener = new OnRefreshListener();
		lvPhotoPath.setAdapter(photoAdapter);
		lvPhotoPath.setOnItemClickListener(new OnListViewItemListSelectedListener());
		lvPhotoPath.setOnScrollListener(this);
		pullToRefreshListView.setOnRefreshListener(refreshListener);
		// checkAll and deleteCheck only attach the button listeners.
		setLastUpdateTime();
		checkAll();
		deleteCheck();
		layoutAddDevice = view.findViewById(R.id.layout_add_device);
		// An empty scan shows the placeholder layout instead of the list; mHandler repeats this
		// check after each reload.
		if (allCapturePath.size() == 0)
		{
			layoutAddDevice.setVisibility(View.VISIBLE);
			pullToRefreshListView.setVisibility(View.GONE);
		}
		else
		{
			layoutAddDevice.setVisibility(View.GONE);
			pullToRefreshListView.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Stays up until mHandler handles RESUME_GET_DATA and dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), getString(R.string.holdtip), getString(R.string.picture_image_loading), true);
		new Thread(new Runnable()
		{
			public void run()
			{
				getAllCapturePath();
				mHandler.sendEmptyMessage(RESUME_GET_DATA);
			}
		}).start();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Looks up rows by index in allCapturePath for the half-open range [fromPosition, toPosition),
	 * removes each cached bitmap and recycles it. An index outside the list throws; the exception
	 * is logged and the loop moves on.
	 */
	private void recycleBitmapCaches(int fromPosition, int toPosition)
	{
		Bitmap delBitmap = null;
		for (int del = fromPosition; del < toPosition; del++)
		{
			try
			{
				delBitmap = listViewBitmapCaches.get(allCapturePath.get(del).getFirstPath());
				if (delBitmap != null)
				{
					listViewBitmapCaches.remove(allCapturePath.get(del).getFirstPath());
					delBitmap.recycle();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Frees every bitmap outside the visible window. With first=3, visible=5 and total=20,
		// indexes 0–2 and 8–19 are recycled.
		recycleBitmapCaches(0, firstVisibleItem);
		recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount);
	}

	/**
	 * Rebuilds allCapturePath from the picture directory and runs on a worker thread. The list is
	 * built apart and swapped in whole, so a reader or another reload never sees it half built. Any
	 * failure, including a directory that cannot be listed, is logged and leaves whatever was added
	 * so far.
	 */
	private void getAllCapturePath()
	{
		ArrayList<CaptureItem> captures = new ArrayList<CaptureItem>();
		try
		{
			String picturePath = getApp().getPicturePath(true, "");
			File[] allFile = new File(picturePath).listFiles();
			ArrayList<File> files = new ArrayList<File>(); 
			files.addAll(Arrays.asList(allFile)); 
			// Sorts the folders into descending, case-insensitive path order (see FileComparator).
			Collections.sort(files,new FileComparator());
			for (File f : files)
			{
				CaptureItem captureItem = new CaptureItem();
				// Keeps the trailing slash, so the path names the folder itself.
				captureItem.setPath(getApp().getPicturePath(true, "") + f.getName() + "/");
				Date date = new Date(f.lastModified());
				SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
				String time = sf.format(date);
				// The folder name is stored as the date; the time comes from the folder's
				// last-modified stamp.
				captureItem.setDate(f.getName());
				captureItem.setTime(time);

				String firstPath = "";
				int count = 0;
			
				// Counts the folder's files and takes the first one kept, in listFiles order, as
				// the thumbnail path. available() on a freshly opened stream gives the file's
				// size.
				for (int i = 0; i < f.listFiles().length; i++)
				{
					File file = new File(f.listFiles()[i].getPath());
					FileInputStream fis = new FileInputStream(file);
					int available = fis.available();
					fis.close();
					// Skip video files smaller than 20 KB
					if (available < 20 * 1024 && f.listFiles()[i].getName().contains(".mp4"))
					{
						continue;
					}
					if (firstPath.equals(""))
					{
						firstPath = f.listFiles()[i].getPath();
					}
					count++;
				}
				captureItem.setFirstPath(firstPath);
				captureItem.setCount(count);
				captures.add(captureItem);
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		allCapturePath = captures;
	}

	/**
	 * Labels the list with the current time; it is called after the first build and after each
	 * GetDataTask.
	 */
	private void setLastUpdateTime()
	{
		pullToRefreshListView.setLastUpdatedLabel(formatDateTime(System.currentTimeMillis()));
	}

	private String formatDateTime(long time)
	{
		// A time of zero gives an empty label.
		if (0 == time)
		{
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	private class OnListViewItemListSelectedListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
		{
			// In edit mode a tap only flips that row's check mark. Otherwise the tap opens
			// PhotoListActivity with the folder path of the capture at the same position in
			// allCapturePath.
			if (isEditMode)
			{
				boolean isCheck = mListItems.get(position).isCheck();
				mListItems.get(position).setCheck(isCheck ? false : true);
				photoAdapter.notifyDataSetChanged();
			}
			else
			{
				Intent intent = new Intent();
				intent.putExtra("file_path", allCapturePath.get(position).getPath());
				intent.setClass(getActivity(), PhotoListActivity.class);
				PhotoFragment.this.startActivity(intent);
			}
		}
	}

	private class OnRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView>
	{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			mIsStart = true;
			new GetDataTask().execute();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			// Calls IOTC_Search_Device_Stop before the append reload.
			mIsStart = false;
			IOTCAPIs.IOTC_Search_Device_Stop();
			new GetDataTask().execute();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<CaptureItem>>
	{

		/**
		 * Rescans and returns the new list; onPostExecute reads the field rather than this result.
		 */
		@Override
		protected ArrayList<CaptureItem> doInBackground(Void... params)
		{
			getAllCapturePath();
			return allCapturePath;
		}

		@Override
		protected void onPostExecute(ArrayList<CaptureItem> result)
		{
			boolean hasMoreData = true;
			int start, end;
			// Pull-down restarts at the first page. With 25 captures, end is 10 and more data
			// remains. With 8 or exactly 10 captures, end equals the size and hasMoreData becomes
			// false.
			if (mIsStart)
			{
				start = 0;
				end = LOAD_DATA_COUNT;
				if (LOAD_DATA_COUNT >= allCapturePath.size())
				{
					end = allCapturePath.size();
					hasMoreData = false;
				}
				mListItems.clear();
				for (int i = start; i < end; i++)
				{
					mListItems.add(allCapturePath.get(i));
				}
				mCurIndex = end;
			}
			else
			{
				// Pull-up appends the next page. With mCurIndex=20 and 25 captures, end is capped
				// from 30 to 25 and loading stops.
				start = mCurIndex;
				end = mCurIndex + LOAD_DATA_COUNT;
				if (end >= allCapturePath.size())
				{
					end = allCapturePath.size();
					hasMoreData = false;
				}
				for (int i = start; i < end; i++)
				{
					mListItems.add(allCapturePath.get(i));
				}
				mCurIndex = end;
			}
			photoAdapter.notifyDataSetChanged();
			// Both completion calls are made whichever gesture started the task.
			pullToRefreshListView.onPullDownRefreshComplete();
			pullToRefreshListView.onPullUpRefreshComplete();
			pullToRefreshListView.setHasMoreData(hasMoreData);
			setLastUpdateTime();
			super.onPostExecute(result);
		}
	}

	public boolean isEditMode()
	{
		return isEditMode;
	}

	/**
	 * Toggles edit mode, clears every check mark and resets the check-all button. It also turns
	 * off pull and scroll loading while editing, so the shown rows stay fixed. getString is
	 * guarded by isAdded because it needs an attached fragment.
	 */
	public void changeShowStatus()
	{
		isEditMode = isEditMode ? false : true;
		isCheckAll = false;
		for (int i = 0; i < mListItems.size(); i++)
		{
			mListItems.get(i).setCheck(false);
		}
		if (isAdded())
		{
			btnCheckAll.setText(getString(R.string.all));
		}
		photoAdapter.setFlag(isEditMode);
		photoAdapter.notifyDataSetChanged();
		layoutOperate.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		pullToRefreshListView.setPullRefreshEnabled(!isEditMode);
		pullToRefreshListView.setScrollLoadEnabled(!isEditMode);
	}

	/**
	 * Current state of the check-all toggle; changeShowStatus resets it to false.
	 */
	private boolean isCheckAll = false;
	private void checkAll()
	{
		btnCheckAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Marks or clears only the rows already loaded into mListItems, not captures
				// beyond the shown page.
				isCheckAll = isCheckAll ? false : true;
				for (int i = 0; i < mListItems.size(); i++)
				{
					mListItems.get(i).setCheck(isCheckAll);
				}
				btnCheckAll.setText(isCheckAll ? getString(R.string.none) : getString(R.string.all));
				photoAdapter.notifyDataSetChanged();
			}
		});

	}

	private void deleteCheck()
	{
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isCheck = false;
				// Walks backward so remove(i) never shifts a row that has not been visited yet.
				// Each removal lowers mCurIndex; deleting 3 of 10 shown rows leaves it at 7, which
				// matches the shorter list after the rescan.
				for (int i = mListItems.size() - 1; i >= 0; i--)
				{
					isCheck = mListItems.get(i).isCheck();
					try
					{
						if (isCheck)
						{
							// Opens the capture database with the app's version code, then deletes
							// the folder tree and its database record by path.
							PackageInfo pi = getApp().getPackageManager().getPackageInfo(getApp().getPackageName(), 0);
							DatabaseUtil dbUtil = new DatabaseUtil(getApp().getApplicationContext(), pi.versionCode);
							File f = new File(mListItems.get(i).getPath());
							deleteFile(f);
							dbUtil.deleteCaptureInfo(mListItems.get(i).getPath());
							mListItems.remove(i);
							mCurIndex--;
							if (mCurIndex < 0)
							{
								mCurIndex = 0;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
				// Shares progressDialog with onResume; mHandler dismisses it after the rescan.
				progressDialog = ProgressDialog.show(getActivity(), getString(R.string.holdtip), getString(R.string.deleting), true);
				new Thread(new Runnable()
				{
					public void run()
					{
						getAllCapturePath();
						mHandler.sendEmptyMessage(DELETE_DATA);
					}
				})
				        .start();
			}

		});
	}

	/**
	 * Deletes depth-first, removing a directory's contents before the directory itself. A
	 * directory that lists as null or empty is deleted directly, and a missing path does nothing.
	 */
	public void deleteFile(File file)
	{
		if (file.exists())
		{
			if (file.isFile())
			{
				file.delete();
			}
			else if (file.isDirectory())
			{
				File files[] = file.listFiles();

				if (files == null || files.length == 0)
				{
					file.delete();
					return;
				}
				for (int i = 0; i < files.length; i++)
				{
					deleteFile(files[i]);
				}
				file.delete();
			}
		}

	}

	/**
	 * Message codes that tell mHandler which reload has finished.
	 */
	private final int RESUME_GET_DATA = 1;
	private final int DELETE_DATA = 2;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			if (msg.what == RESUME_GET_DATA)
			{
				// Shows as many rows as before (a full page if none were shown), capped by the new
				// size. With 20 rows shown and 15 captures left, 15 rows are shown; with 0 rows
				// shown and 30 captures, 10 are shown.
				int size = LOAD_DATA_COUNT;
				if (mListItems.size() != 0)
				{
					size = mListItems.size();
				}
				mListItems.clear();

				for (int i = 0; i < (size > allCapturePath.size() ? allCapturePath.size() : size); i++)
				{
					mListItems.add(allCapturePath.get(i));
				}
				mCurIndex = mListItems.size();

				photoAdapter.notifyDataSetChanged();
			}
			else if (msg.what == DELETE_DATA)
			{
				// When everything is gone, resets the host's choose label (the host must be a
				// MainActivity) and toggles edit mode through changeShowStatus.
				if (allCapturePath.size() == 0)
				{
					((MainActivity)(getActivity())).getTxtChoose().setText(getString(R.string.choose));
					changeShowStatus();
				}
				else
				{
					// Refills a page only when the delete emptied the rows shown; otherwise the
					// remaining rows are kept as they are.
					if (mListItems.size() == 0)
					{
						int count = allCapturePath.size() > LOAD_DATA_COUNT ? LOAD_DATA_COUNT : allCapturePath.size();
						for (int i = 0; i < count; i++)
						{
							mListItems.add(allCapturePath.get(i));
						}
					}

				}
				photoAdapter.notifyDataSetChanged();
			}
			if (allCapturePath.size() == 0)
			{
				layoutAddDevice.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
			}
			else
			{
				layoutAddDevice.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
			}

		}

	};
	/**
	 * Accepts names ending in .mp4 or .jpg, ignoring case.
	 */
	public FileFilter fileFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			String suffix = pathname.getName().toLowerCase();
			return suffix.endsWith(".mp4") || suffix.endsWith(".jpg");
		}
	};

	private MyApplication getApp()
	{
		return (MyApplication) getActivity().getApplication();
	}
	/**
	 * Compares each file's folder (the file itself if it is a directory, otherwise its parent) in
	 * descending case-insensitive order, so sibling folders b and a sort as b, a. Ties between a
	 * directory and a file compare their parents ascending; other ties compare names ascending.
	 */
	public class FileComparator implements Comparator<File> 
	{ 
	     public int compare(File file1, File file2) 
	     {  
	    	 String path1 = file1.isDirectory() ? file1.getPath() : file1.getParent();
	    	 String path2 = file2.isDirectory() ? file2.getPath() : file2.getParent();
	    	 int cp = path2.toLowerCase().compareTo(path1.toLowerCase());
	    	 if(cp != 0)
	    		 return cp;

	         if (file1.isDirectory() != file2.isDirectory()) 
	         { 
	             return file1.getParent().toLowerCase().compareTo(file2.getParent().toLowerCase()); 
	         } 
	         else 
	         { 
	             return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase()); 
	         } 
	     } 
	}
}
