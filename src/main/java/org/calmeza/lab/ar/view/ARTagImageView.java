/*
 * Shows an image or video AR tag as a picture sized to the tracked page border, and on click opens
 * the full image or video screen. Image tags decode the local file once and round its corners.
 * Other tags show a play icon over a video thumbnail, or over grey while the file is not yet on
 * disk. SetPosition scales, centers and rotates the view for the matching page, tries the
 * thumbnail again while a video still has none, and runs the entry animation only the first time
 * the view is shown.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.ImageActivity;
import org.calmeza.lab.ar.activity.VideoActivity;
import org.calmeza.lab.ar.model.ARTag;

public class ARTagImageView extends ImageView implements IARTagPosition{

	private ARTag tag;
	/**
	 * Stays null for a video whose file was missing, which SetPosition reads as the cue to try the
	 * thumbnail again.
	 */
	private Drawable drawable = null;
	
	private Context context;
	final Animation animation = AnimationUtils.loadAnimation(getContext(),
			R.anim.animation);

	private Boolean firstShow;
	
	public ARTagImageView(Context context, ARTag tag) {
		super(context);
		this.context = context;
		this.tag = tag;
		
		this.firstShow = true;

		if (tag.getType().equalsIgnoreCase("image")) {
		    // getRoundedCornerBitmap reads the bitmap's size, so the load has to yield a bitmap
		    // for this path.
		    Bitmap temp=ARUtils.loadBitmapFile(tag.getLocalPath(), 300);
			drawable = new BitmapDrawable(getRoundedCornerBitmap(temp));
			
			this.setImageDrawable(drawable);
		} else {
			setVideoThumb();
		}
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any type other than image opens the video screen and passes the whole tag.
				if (tag.getType().equalsIgnoreCase("image")) {

					Intent imageviewIntent = new Intent(getContext(),
							ImageActivity.class);
					imageviewIntent.putExtra("imageLocalPath",
							tag.getLocalPath());
					imageviewIntent.putExtra("title", tag.getName());
					getContext().startActivity(imageviewIntent);
				} else {
					Intent intent = new Intent(getContext(),
							VideoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("tag", tag);
					intent.putExtras(mBundle);
					getContext().startActivity(intent);
				}
			}
		});
		
		this.setOnTouchListener(new OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning false leaves the touch unconsumed, so the click listener above still
				// fires.
				int eventAction = event.getAction(); 
	            switch (eventAction) { 
	            case MotionEvent.ACTION_UP: 
	                // 触屏点坐标 
	                int x = (int) event.getX(); 
	                int y = (int) event.getY(); 

	                break; 

	            default: 
	                break; 

	            } 

	            return false; 
			}
		});
	}

	private void setVideoThumb(){
		// The local path may hold several entries split by '|'; only the first is used as the
		// video file, and a path with no '|' is used whole.
		String videoPath = tag.getLocalPath().split("\\|")[0];
		boolean isFileDownloaded = new File(videoPath).exists();
		if (isFileDownloaded) {
			// The thumbnail goes in the background so the play icon set below can sit on top of it
			// as the image.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
			drawable = new BitmapDrawable(thumb);
			this.setBackgroundDrawable(drawable);
		} else {
			// Half-transparent grey stands in until the file exists.
			this.setBackgroundColor(Color.parseColor("#80808080"));
		}

		this.setImageResource(android.R.drawable.ic_media_play);
		// CENTER keeps the play icon at its own size in the middle of the view.
		this.setScaleType(ScaleType.CENTER);
	}

	/**
	 * Leaves visibility as it is; in this class only SetPosition changes it.
	 */
	@Override
	public void SetVisible(int visibility) {
	}

	@Override
	public void SetPosition(int x, int y, int degree, String page,
			int borderWidth, int boaderHeight) {
		if (page.equalsIgnoreCase(tag.getPage())) {
			// Size is the tag's fractional size times the border, e.g. a 400x300 border and size
			// (0.5, 0.4) give 200x120.
			int width = (int) (borderWidth * tag.getSize().x);
			int height = (int) (boaderHeight * tag.getSize().y);

			AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams) getLayoutParams();

			// Centering uses the computed size, not the measured one, so even the first placement
			// is centered: a 200x120 view at (500, 300) gets its corner at (400, 240).
			absParams.x = x - width / 2;
			absParams.y = y - height / 2;
			absParams.width = width;
			absParams.height = height;

			setLayoutParams(absParams);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.setRotation(degree);
			}

			if(tag.getType().equalsIgnoreCase("video") && drawable==null){
				setVideoThumb();
			}
			this.setVisibility(View.VISIBLE);

			if (firstShow) {
				this.startAnimation(animation);
				firstShow = false;
			}
		} else {
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * A 12 px rounded rectangle is drawn into a transparent ARGB bitmap of the same size; SRC_IN
	 * then keeps the source only where that shape is opaque, so the corners come out transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		 Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
		 bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);
	
		 final int color = 0xff424242;
		 final Paint paint = new Paint();
		 final Rect rect = new Rect(0, 0, bitmap.getWidth(),
		 bitmap.getHeight());
		 final RectF rectF = new RectF(rect);
		 final float roundPx = 12;
	
		 paint.setAntiAlias(true);
		 canvas.drawARGB(0, 0, 0, 0);
		 paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		System.gc();
		return output;
	}
}
