/*
 * Shows a three-column scrolling grid of images, loaded page by page from the URL array given to
 * refreshView, with one background LoadImageTask per image. The first layout pass finds the
 * columns, takes a third of the display width as column width and loads the first page. Each
 * finger lift starts a shared handler that polls the scroll position until it stops; it then loads
 * the next page at the bottom and swaps images outside the visible area for a blank one.
 * taskCollection holds the paging tasks and is emptied by terminateAsyncTask before a click leaves
 * the view or the URLs change. widgetType picks the image source, placement, storage folder and
 * target activity.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.ImageDetailActivity;
import org.calmeza.lab.ar.activity.MagznIssuedListActivity;
import org.calmeza.lab.ar.activity.MainActivity;
import org.calmeza.lab.ar.download.DownloadManager;

/**
 * For widgetType 0, images go to the shortest column in the order their tasks finish, not in URL
 * order. Other types are placed by list position.
 */
public class PrisScrollView extends ScrollView implements View.OnTouchListener {

	// 每页加载图片的数量
	public static final int PAGE_SIZE = 15;
	
	// 记录当前已加载到第几页
	private int page = 0;

	// 第一列的高度
	private int firstColumnHeight;

	// 第二列的高度
	private int secondColumnHeight;

	// 第三列的高度
	private int thirdColumnHeight;

	// 是否已加载过一次layout，这里onLayout中的初始化只需加载一次
	private boolean loadOnce;

	// 已添加到各列中的所有SingleImageView
	private List<SingleImageView> imgViewList = new ArrayList<SingleImageView>();

	// ImageLoader的实例，用于Ram内缓存
	public ImageLoader imageLoader = ImageLoader.getInstance();

	// 放置图片的第一列
	private LinearLayout firstColumn;

	// 放置图片的第二列
	private LinearLayout secondColumn;

	// 放置图片的第三列
	private LinearLayout thirdColumn;

	// 每列的宽度
	private int columnWidth;

	// ScrollView的高度
	private int scrollViewHeight;

	// 记录上滚动的y坐标
	private int lastScrollY = -1;

	// 存储所有正在下载或等待下载的任务。
	private Set<LoadImageTask> taskCollection;

	// ScrollView的子布局，用于判断是否已滚动到底部
	private View scrollLayout;

	// 每次滚动时，要重新加载的图片的url
	private String[] curImgUrls = new String[]{};
	
	
	// 每次滚动时，要重新加载的图片的title
	public String[] curImgTitles = new String[]{};

	// 控件类型，决定图片的来源以及点击后跳转的界面
	public int widgetType = 0;
	
	/**
	 * 点击任意图片都会从这里跳转到对应的界面。
	 */
	private OnClickListener imgListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// Both tags are set in addImage. For widgetType 0 the image_name tag is never set, so
			// imgNameTag is null there.
			String imgUrlTag = (String) arg0.getTag(R.string.image_url);
			String imgNameTag = (String) arg0.getTag(R.string.image_name);
			
			// Cancels the pending page loads before leaving. It also clears loadOnce, so the next
			// layout pass with changed bounds runs the onLayout setup again and calls
			// loadMoreImages for the current page.
			terminateAsyncTask();
			Bundle bundle = new Bundle();
			bundle.putString("img_name", imgNameTag);
			Intent intent;
			// A widgetType other than 0, 1 or 2 starts no activity, although the tasks have
			// already been cancelled.
			switch (widgetType) {
			case 0:
				// The detail screen gets both the local file path, which for type 0 lies in the
				// hotAndNew folder, and the URL.
				bundle.putString("imageLocalPath", getImagePath(imgUrlTag));
				bundle.putString("imageUrl", imgUrlTag);
				intent = new Intent(getContext(), ImageDetailActivity.class);
				intent.putExtras(bundle);
				getContext().startActivity(intent);
				break;
				
			case 1:
				intent = new Intent(getContext(), MagznIssuedListActivity.class);
				intent.putExtras(bundle);
				getContext().startActivity(intent);
				break;

			case 2:
				intent = new Intent(getContext(), MainActivity.class);
				intent.putExtras(bundle);
				getContext().startActivity(intent);
				break;
				
			}
		}
		
	};

	/**
	 * 专门用于在滚动事件停止后，决定要不要加载新图片的Handler，由用户手指抬起事件触发。
	 */
	private static Handler loadImgHandler = new Handler() {
		public void handleMessage(Message msg) {
			PrisScrollView myScrollView;
			// The handler is static and shared by every instance, so each message carries the view
			// it should check in msg.obj.
			myScrollView = (PrisScrollView) msg.obj;
			int scrollY = myScrollView.getScrollY();
			// 如果当前的滚动位置和上次相同，表示已停止滚动
			if (scrollY == myScrollView.lastScrollY) {
				// 当滚动的最底部，并且当前没有正在进行的任务时，开始load新图片
				if (myScrollView.scrollViewHeight + scrollY >= myScrollView.scrollLayout.getHeight()
						&& myScrollView.taskCollection.isEmpty()) {
					// Loads only at the bottom with no paging task left. For example, with
					// scrollViewHeight 800, scrollY 1200 and a child height of 2000, 2000 >= 2000
					// loads. A page whose tasks are still running blocks the next one.
					myScrollView.loadMoreImages();
				}
				
				// 控制当前页所需的所有SingleImageView“惰性加载或显示空白图片”
				myScrollView.checkVisibility();
			} else {
				// Still moving, so remember the position and check again 5 ms later. Polling ends
				// once two checks see the same scrollY. Because lastScrollY starts at -1, the
				// first check always reposts.
				myScrollView.lastScrollY = scrollY;
				Message message = new Message();
				message.obj = myScrollView;
				// 5毫秒后再次对滚动位置进行判断
				loadImgHandler.sendMessageDelayed(message, 5);
			}
		}
	};

	/**
	 * PrisScrollView构造函数。
	 * 
	 * @param context
	 * @param attrs
	 */
	public PrisScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each instance keeps its own task set.
		taskCollection = new HashSet<LoadImageTask>();
		// Registering itself as touch listener is what starts the scroll polling on each finger
		// lift.
		setOnTouchListener(this);
	}

	/**
	 * 首次布局时获取各列并开始加载第一页图片。
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs only on a pass whose bounds changed while loadOnce is false: the first layout, or
		// the first one after terminateAsyncTask.
		if (changed && !loadOnce) {
			scrollViewHeight = getHeight();
			// 在这里就可以知道单张图片的宽度
			scrollLayout = getChildAt(0);
			firstColumn = (LinearLayout) findViewById(R.id.first_column);
			secondColumn = (LinearLayout) findViewById(R.id.second_column);
			thirdColumn = (LinearLayout) findViewById(R.id.third_column);
			// Integer division of the display width, e.g. 1080 gives 360. The three columns are
			// sized as if they span the whole display.
			columnWidth = ARUtils.displayWidth / 3;
			loadOnce = true;
			// The columns were assigned just above, so loadMoreImages gets past its null guard.
			loadMoreImages();
		}
	}

	/**
	 * 监听了User手指在PrisScrollView上的TouchEvent。用于在滚动停止后，开始加载新图片。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Message message = new Message();
			message.obj = this;
			// 5毫秒后再次对滚动位置进行判断
			loadImgHandler.sendMessageDelayed(message, 5);
		}
		// Returning false leaves the event to ScrollView, so scrolling still works.
		return false;
	}

	private boolean internetAccess() {

		// 检查网络
		ConnectivityManager connMgr = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * 每次PrisScrollView滚动到底部时都进行一次判断，如果还有未加载的图片，就再加载PAGE_SIZE张图片到末尾。
	 */
	public void loadMoreImages() {
		// Before the first layout the columns are null. A refreshView called that early only
		// stores the URLs.
		if (firstColumn == null) {
			return; // the first layout finds the columns and loads this page
		}

		// 按当前第几页 计算 下次加载多少
		if (hasSDCard()) {
			// Page 2 covers indices 30 to 44. With 40 URLs, endIndex is clipped to 40 and indices
			// 30 to 39 are loaded.
			int startIndex = page * PAGE_SIZE;
			int endIndex = page * PAGE_SIZE + PAGE_SIZE;

			// With an empty URL array nothing happens: no toast, and page stays the same.
			if (curImgUrls.length > 0) {

				if (startIndex < curImgUrls.length) {

					if(widgetType == 0)
						Toast.makeText(getContext(), "正在加载", Toast.LENGTH_SHORT)
							.show();

					if (endIndex > curImgUrls.length) {
						endIndex = curImgUrls.length;
					}
					for (int i = startIndex; i < endIndex; i++) {
						// The one-argument constructor leaves mImageView null, so addImage creates
						// a new view for this image.
						LoadImageTask task = new LoadImageTask(i);
						// The task is added before it starts, so the handler sees pending work at
						// once.
						taskCollection.add(task);
						task.execute(curImgUrls[i]);
					}
					Log.i("loadMoreImages: ", page + "页，" + startIndex + "到"
							+ endIndex + "张图片，被加载");
					// page moves on when the tasks start, not when they finish.
					page++;
				} else {
					if(widgetType == 0)
						Toast.makeText(getContext(), "已没有更多图片", Toast.LENGTH_SHORT)
							.show();

				}
			}

		} else {
			// Without mounted external storage no image loads, whatever the widgetType.
			Toast.makeText(getContext(), "未发现SD卡", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Task是每一次滑动到底部所触发的动作，其到Task执行才是真正的所有图片加载动作。
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * 图片的地址
		 */
		private String mImageUrl;

		// 图片在当前url列表中的位置
		private int posInList;
		
		/**
		 * 记录每个子线程在本次任务中所需操作的SingleImageView，为null时新建一个。
		 */
		private SingleImageView mImageView;

		public LoadImageTask(int position){
			posInList = position;
		}
		
		/**
		 * 为了创建线程时指定要添加到PrisScrollView的哪个SingleImageView。
		 */
		public LoadImageTask(SingleImageView imageView, int position) {
			this.mImageView = imageView;
			this.posInList = position;
		}

		/**
		 * 在后台开始下载图片，或从缓存读入。
		 */
		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap imageBitmap = BitmapFactory.decodeResource(null, R.drawable.blank_image);
			
			// If the task is cancelled before this point, the initial value is returned.
			// onPostExecute ignores it anyway.
			if (!isCancelled()) {
				mImageUrl = params[0];
				// The memory cache, keyed by URL, is checked first. On a hit, none of the type
				// branches below run.
				imageBitmap = imageLoader.getBitmapFromMemoryCache(mImageUrl);
				if (imageBitmap == null) {
					// Types 1 and 2 ignore the URL and decode bundled drawables. For type 2,
					// position 0 gets cover_8 and every other position gets cover_9. Only type 0
					// reads the disk or the network. For any other type the bitmap stays null and
					// no image is added.
					if(widgetType==2){
						if(posInList==0)
							imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_8);
						else
							imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_9);
					}
					else if(widgetType==1)
						imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.yysh);
					else if(widgetType==0)
						imageBitmap = loadImage(mImageUrl);
				}
			}
			return imageBitmap;
		}

		/**
		 * 一次Task即单次下载任务完成（将在loadimage中完成内存缓存）后，按列宽缩放，将下载完的图片addImage刷新进视图中。
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled()) {
				if (bitmap != null) {
					// Scales to the column width. A 720x1080 bitmap with columnWidth 360 gives a
					// ratio of 2.0 and a height of 540.
					double ratio = bitmap.getWidth() / (columnWidth * 1.0);
					int scaledHeight = (int) (bitmap.getHeight() / ratio);
					addImage(bitmap, columnWidth, scaledHeight);
				}
				// Removing the task here is what lets the handler start the next page once every
				// task of the current page has finished.
				taskCollection.remove(this);
			}
		}

		/**
		 * 在每次onPostExecute中被调用，用于addImg到view中。
		 * 
		 * @param bitmap
		 * @param imageWidth
		 * @param imageHeight
		 */
		private void addImage(Bitmap bitmap, int imageWidth, int imageHeight) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			// mImageView is set only for reload tasks from checkVisibility. Those only replace the
			// bitmap of the existing view, so params goes unused and nothing is added.
			if (mImageView != null) {
				mImageView.img.setImageBitmap(bitmap);
			} else {
				final SingleImageView imgView = new SingleImageView(
						getContext());
				if(widgetType==0){
					imgView.setLayoutParams(params);
					imgView.img.setScaleType(ImageView.ScaleType.FIT_XY);
					imgView.img.setPadding(4, 3, 4, 3);
					imgView.img.setImageBitmap(bitmap);
					imgView.foreground.setVisibility(View.INVISIBLE);
					imgView.txt.setVisibility(View.INVISIBLE);
					// The image_url tag is read later by onClick and by checkVisibility.
					imgView.setTag(R.string.image_url, mImageUrl);
					
					// A null column is retried once after 500 ms, then the image is dropped.
					// onPostExecute still removes the task from the set after the early return.
					LinearLayout linearTmp = findColumnToAdd(imgView, imageHeight);
					if(linearTmp == null){
						try {
							Log.i("findColumnToAdd: ", "null linear returned, try a second time in 0.5s");
							Thread.currentThread();
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						linearTmp = findColumnToAdd(imgView, imageHeight);
						if(linearTmp == null) {
							Log.i("findColumnToAdd: ", "null linear returned twice!!!");
							return;
						}
					}
					linearTmp.addView(imgView);
					// Each view's index in imgViewList follows the order of adding.
					// checkVisibility passes that index on as the position.
					imgViewList.add(imgView);
					imgView.setOnClickListener(imgListener);
				}
				else{
					// 封面按2:3的宽高比显示
					params.height = params.width * 3 / 2;
					imgView.setLayoutParams(params);
					imgView.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgView.img.setPadding(10, 10, 10, 10);
					imgView.img.setImageBitmap(bitmap);
					imgView.setTag(R.string.image_url, mImageUrl);
					// Titles are used only when there are exactly as many titles as URLs, since
					// posInList indexes both arrays.
					if(curImgTitles.length == curImgUrls.length){
						
						// Text after the first '|' is shown when the '|' is not at the start, so
						// "12|Spring" shows "Spring". With no '|' or a leading one, the whole
						// title is shown. image_name always keeps the full title for onClick.
						int index = curImgTitles[posInList].indexOf("|");
						if(index>0)
						imgView.txt.setText(curImgTitles[posInList].substring(index+1));
						else
							imgView.txt.setText(curImgTitles[posInList]);
						imgView.setTag(R.string.image_name, curImgTitles[posInList]);
					}
					
					LinearLayout linearTmp = findColumnToAdd(imgView, imageHeight);
					if(linearTmp == null){
						Log.i("findColumnToAdd: ", "null linear returned, try a second time in 0.5s");
						try {
							Thread.currentThread();
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						linearTmp = findColumnToAdd(imgView, imageHeight);
						if(linearTmp == null) {
							Log.i("findColumnToAdd: ", "null linear returned twice!!!");
							return;
						}
					}
					linearTmp.addView(imgView);
					imgViewList.add(imgView);
					imgView.setOnClickListener(imgListener);
					Log.i("asyctask: ", imgView.img.getLayoutParams() + ", added. h:" + imgView.getHeight() + ", w:" + imgView.getWidth());
					Log.i("imgViewList: ", imgViewList.size() + " imgs added");
				}
				
			}
		}

		private LinearLayout findColumnToAdd(SingleImageView imgView, int imageHeight) {

			// 非热点类型按位置依次放入三列
			if (widgetType != 0) {
				// Round-robin by position: positions 0, 3 and 6 go to the first column, 1, 4 and 7
				// to the second, and so on. These views get no border tags, and the column heights
				// stay unchanged.
				switch (posInList%3) {
				case 0:
					return firstColumn;

				case 1:
					return secondColumn;
					
				case 2:
					return thirdColumn;
				}
			}

			// 放入当前最矮的一列，并记录图片在该列中的上下边界
			if (firstColumnHeight <= secondColumnHeight) {
				if (firstColumnHeight <= thirdColumnHeight) {
					// border_top and border_bottom record the pixel range the image fills in its
					// column. checkVisibility compares this range with the scroll window.
					imgView.setTag(R.string.border_top,
							firstColumnHeight);
					firstColumnHeight += imageHeight;
					imgView.setTag(R.string.border_bottom,
							firstColumnHeight);
					return firstColumn;
				}
				imgView.setTag(R.string.border_top,
						thirdColumnHeight);
				thirdColumnHeight += imageHeight;
				imgView.setTag(R.string.border_bottom,
						thirdColumnHeight);
				return thirdColumn;
			}
			// Reached only when the first column is taller than the second.
			if (secondColumnHeight <= thirdColumnHeight) {
				imgView.setTag(R.string.border_top,
						secondColumnHeight);
				secondColumnHeight += imageHeight;
				imgView.setTag(R.string.border_bottom,
						secondColumnHeight);
				return secondColumn;
			}
			imgView.setTag(R.string.border_top,
					thirdColumnHeight);
			thirdColumnHeight += imageHeight;
			imgView.setTag(R.string.border_bottom,
					thirdColumnHeight);
			return thirdColumn;
		}

		/**
		 * 根据传入的URL，对图片进行加载。如果这张图片已经存在于SD卡中，则直接从SD卡里读取，否则就从网络上下载。
		 * 
		 * @param imageUrl
		 *            图片的URL地址
		 * @return 加载到内存的图片。
		 */
		private Bitmap loadImage(String imageUrl) {

			// The file is named after the URL's last segment, so different URLs ending in the same
			// file name share one file.
			File imageFile = new File(getImagePath(imageUrl));
			if (!imageFile.exists()) {

				// No local file and no network: a toast is posted to the main thread, and null
				// means no view is added for this image.
				if (!internetAccess()) {
					post(new Runnable() { // a toast needs the main thread
						public void run() {
							Toast.makeText(getContext(), "没有网络连接，请检查手机网络！",
									Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}

				// 下载图片
				DownloadManager dm = ARUtils.GetDownloadManager();
				// Asks the DownloadManager from ARUtils to fetch the URL into the same path that
				// is decoded below.
				dm.downloadImg(imageUrl, getImagePath(imageUrl));
				
			}
			if (imageUrl != null) {
				// The image is decoded with the column width as target size. It is then cached
				// under its URL, so checkVisibility and later tasks can reuse it.
				Bitmap bitmap = ImageLoader.decodeSampledBitmapFromResource(
						imageFile.getPath(), columnWidth);
				if (bitmap != null) {
					imageLoader.addBitmapToMemoryCache(imageUrl, bitmap);
					Log.i("imgCache in Load: ",
							imageLoader.getPutCount() + " puts done");
					Log.i("imgCache in Load: ",
							imageLoader.getCacheSize() + " bit cache");
					return bitmap;
				}
			}
			return null;
		}

		/**
		 * 对一个（反复使用的）imageUrl，用http向图片链接请求图像数据，并对接收的数据流作解码和缓存，并在返回解码后对Bitmap进行最后处理。
		 * 
		 * @param imageUrl
		 */
		private void downloadImage(String imageUrl) {
			// Streams the response body to the local image path in 1 KB chunks, then decodes and
			// caches the file the same way loadImage does.
			HttpURLConnection con = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			File imageFile = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				// Allows 5 seconds to connect and 15 seconds between reads.
				con.setConnectTimeout(5 * 1000);
				con.setReadTimeout(15 * 1000);
				con.setDoInput(true);
				con.setDoOutput(true);
				bis = new BufferedInputStream(con.getInputStream());
				imageFile = new File(getImagePath(imageUrl));
				FileOutputStream fos = new FileOutputStream(imageFile);
				bos = new BufferedOutputStream(fos);
				byte[] b = new byte[1024];
				int length;
				while ((length = bis.read(b)) != -1) {
					bos.write(b, 0, length);
					bos.flush();
				}
			} catch (Exception e) {
				// Any failure is only printed. The decode below still runs on whatever file exists
				// at the path.
				e.printStackTrace();
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (bos != null) {
						bos.close();
					}
					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// imageFile is null only if the failure came before the path was computed.
			if (imageFile != null) {
				Bitmap bitmap = ImageLoader.decodeSampledBitmapFromResource(
						imageFile.getPath(), columnWidth);
				if (bitmap != null) {
					imageLoader.addBitmapToMemoryCache(imageUrl, bitmap);
					Log.i("imgCache in download: ",
							imageLoader.getPutCount() + " puts done");
					Log.i("imgCache in download: ",
							imageLoader.getCacheSize() + " bit cache");
				}
			}
		}

	}

	/**
	 * 对处于可见区域内的SingleImageView加载图片，可见区域外的则显示空白图片。
	 */
	public void checkVisibility() {

		// Skips the pass while the view is shorter than the display height minus 400. With a
		// display height of 1920, any height under 1520 skips.
		if (getHeight() < ARUtils.displayHeight - 400)
			return;
		SingleImageView imgView;
		try {
			for (int i = 0; i < imgViewList.size(); i++) {
				imgView = imgViewList.get(i);

				// A null entry ends the whole pass, not just this entry.
				if (imgView == null)
					return;
				// 由于Index过了边界的view也可能被回收后立刻被使用，所以有时会报错，从这层意义上也最好返回

				int borderTop = (Integer) imgView
						.getTag(R.string.border_top);
				int borderBottom = (Integer) imgView
						.getTag(R.string.border_bottom);

				// Overlap test against the scroll window. With scrollY 1000 and height 800, a view
				// spanning 900 to 1300 counts as visible, one spanning 1800 to 2200 does not.
				if (borderBottom > getScrollY() && 
						borderTop < getScrollY() + getHeight()) {

					String imageUrl = (String) imgView
							.getTag(R.string.image_url);

					Bitmap bitmap = imageLoader
							.getBitmapFromMemoryCache(imageUrl);

					if (bitmap != null) {			
						imgView.img.setScaleType(ImageView.ScaleType.FIT_XY);
						imgView.img.setImageBitmap(bitmap);
					} else {
						// On a cache miss, the view is reloaded in place. These tasks are not
						// added to taskCollection, so they never hold back paging.
						LoadImageTask task = new LoadImageTask(imgView, i);
						task.execute(imageUrl);
					}
				} else {
					// Out-of-view images show blank_image at CENTER. Cached bitmaps are redrawn
					// with FIT_XY when the view comes back.
					imgView.img.setScaleType(ImageView.ScaleType.CENTER);
					imgView.img.setImageResource(R.drawable.blank_image);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing border tag, ends the pass.
			e.printStackTrace();
			return;
		}
	}

	/**
	 * 检查手机上是否插入了SD卡。
	 * 
	 * @return 有SD卡时返回true，没有时返回false。
	 */
	private boolean hasSDCard() {
		// True only when the state equals MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 获取图片的本地存储路径。
	 * 
	 * @param imageUrl
	 *            图片的URL地址。
	 * @return 图片的本地存储路径。
	 */
	private String getImagePath(String imageUrl) {
		// Takes the text after the last '/'. A URL without '/' is used whole.
		int lastSlashIndex = imageUrl.lastIndexOf("/");
		String imageName = imageUrl.substring(lastSlashIndex + 1);
		String imageDir = "";
		// Types 1 and 2 share the magzCovers folder. Any other type leaves imageDir empty, so the
		// path is just the file name.
		switch (widgetType) {
		case 0:
			imageDir = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/org.calmeza.lab.ar/hotAndNew/";
			break;
			
		case 1:
			imageDir = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/org.calmeza.lab.ar/magzCovers/";
			break;
			
		case 2:
			imageDir = Environment.getExternalStorageDirectory().getPath()
			+ "/Android/data/org.calmeza.lab.ar/magzCovers/";
			break;
		}
		File file = new File(imageDir);
		if (!file.exists()) {
			// Every call creates the folder if it is missing.
			file.mkdirs();
		}
		String imagePath = imageDir + imageName;
		return imagePath;
	}

	/**
	 * try to refresh the scroll view to add the new given images.
	 * 
	 * @param urls
	 */
	public void refreshView(String[] urls) {

		// Cancels the old tasks first. onPostExecute checks isCancelled, so tasks for the old URLs
		// add no views.
		terminateAsyncTask();
		this.curImgUrls = urls;

		if(firstColumn!= null && firstColumn.getChildCount()>0) 	firstColumn.removeAllViews();
		if(secondColumn!= null && secondColumn.getChildCount()>0) 	secondColumn.removeAllViews();
		if(thirdColumn!= null && thirdColumn.getChildCount()>0) 	thirdColumn.removeAllViews();
		
		if(firstColumn!= null && secondColumn!= null && thirdColumn!= null)
		Log.i("refreshView:", "height of colunm："+ firstColumn.getHeight() + ", " + 
				secondColumn.getHeight() + ", "
				+ thirdColumn.getHeight());

		// 获取ImageLoader的实例
		imageLoader = ImageLoader.getInstance();

		imgViewList.clear();
		imgViewList = new ArrayList<SingleImageView>();
		// -1 makes the next handler check repost at least once.
		lastScrollY = -1;
		firstColumnHeight = 0;
		secondColumnHeight = 0;
		thirdColumnHeight = 0;
		// Starts over at page 0. Since terminateAsyncTask cleared loadOnce, the next layout pass
		// with changed bounds calls loadMoreImages again.
		page = 0;
		loadMoreImages();
	}

	/**
	 * to be called for any actions to jump over this layout such as: 
	 * -> enterImgDetailView
	 * -> refreshView()
	 * @return always true
	 */
	public boolean terminateAsyncTask() {
		// 停止AsycTask，以使之加载到tag时不会报错
		for (LoadImageTask i : taskCollection) {
			if (i != null) {
				// Only unfinished tasks are cancelled, with interruption allowed.
				if (i.getStatus() != AsyncTask.Status.FINISHED) {
					i.cancel(true);
				}
			}
		}
		// Clearing the set lets the handler page again even though the cancelled tasks never
		// removed themselves.
		taskCollection.clear(); // cancelled tasks never reach onPostExecute to leave the set
		loadOnce = false; // onLayout初始化layout并故能loadMoreImgs
		// Always returns true.
		return true;
	}
}
