/*
 * Shows a text, audio or link AR tag as a button with an icon picked by tag type, and on click
 * opens what fits that type: a web page, a text dialog, a command to the audio service, an image
 * screen or a video screen. The owning layout calls SetPosition on each tracking update with the
 * tracked page and a screen point. The button then recenters on that point and rotates, and it
 * plays its entry animation only on the first show. A tag whose page differs from the tracked one
 * is hidden with GONE.
 */
package org.calmeza.lab.ar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AudioControlService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.ImageActivity;
import org.calmeza.lab.ar.activity.VideoActivity;
import org.calmeza.lab.ar.activity.WebActivity;
import org.calmeza.lab.ar.model.ARTag;

public class ARTagButton extends Button implements IARTagPosition{

	private static final String TAG = "ARTagButton";

	private ARTag tag;
	/**
	 * Field initializers run after super(context), so getContext() is already set when the
	 * animation loads.
	 */
	final Animation animation = AnimationUtils.loadAnimation(getContext(),
			R.anim.animation);

	/**
	 * True until SetPosition first shows the button, so the entry animation runs once per button.
	 */
	private Boolean firstShow;

	public ARTagButton(Context context, ARTag tag) {
		super(context);
		this.tag = tag;
		this.setText(tag.getName());
		
		Drawable img;
		// Type checks ignore case, and any type other than image, text or audio, including url and
		// video, falls through to the url icon.
		String tagType = tag.getType();
		if (tagType.equalsIgnoreCase("image")) {
			img = this.getResources().getDrawable(R.drawable.tag_image);

		} else if(tagType.equalsIgnoreCase("text")){
			img = this.getResources().getDrawable(R.drawable.tag_text);
		} else if(tagType.equalsIgnoreCase("audio")){
			img = this.getResources().getDrawable(R.drawable.icon_blue_note);
		}else {
			img = this.getResources().getDrawable(R.drawable.tag_url);
		}
        // setCompoundDrawables needs explicit bounds or the icon is not drawn; 50x50 is in raw
        // pixels.
        img.setBounds(0, 0, 50, 50);
        this.setCompoundDrawables(img, null, null, null);
        
		this.setBackgroundColor(Color.WHITE);
		this.setBackgroundResource(R.drawable.image_btn_press);
		this.setTextColor(0xff333333);
		
		// click is a field initializer, so it is already assigned when the constructor body runs.
		this.setOnClickListener(click);
		
		firstShow = true;
	}

	
	private OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A type that matches none of the branches below does nothing on click.
			String tagType = tag.getType();
			if (tagType.equalsIgnoreCase("url")) {
				Intent webviewIntent = new Intent(getContext(),
						WebActivity.class);
				webviewIntent.putExtra("webviewURL", tag.getValue());
				webviewIntent.putExtra("title", tag.getName());
				getContext().startActivity(webviewIntent);

			} else if (tagType.equalsIgnoreCase("text")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setMessage(tag.getValue());

				AlertDialog dialog = builder.show();
				dialog.show();
			} else if (tagType.equalsIgnoreCase("audio")) {
				Intent intent=new Intent(getContext(),AudioControlService.class);
				// Packs the local path, value, name and page into one string list in that order,
				// and sends it with the HANDLE schedule command to the service.
				ArrayList<String> audioInfo = new ArrayList<String>(Arrays.asList(tag.getLocalPath(),tag.getValue(), tag.getName(),tag.getPage()));
				intent.putStringArrayListExtra("audioInfo", audioInfo);
				intent.putExtra("schedule", "HANDLE");
				getContext().startService(intent);
				
			} else if (tagType.equalsIgnoreCase("image")) {
				Intent imageviewIntent = new Intent(getContext(),
						ImageActivity.class);
				Log.i(ARUtils.TAG, tag.getLocalPath());

				imageviewIntent.putExtra("imageLocalPath", tag.getLocalPath());
				imageviewIntent.putExtra("title", tag.getName());
				getContext().startActivity(imageviewIntent);
			} else if (tagType.equalsIgnoreCase("video")) {
				Intent intent = new Intent(getContext(), VideoActivity.class);
				Bundle mBundle = new Bundle();
				// The whole tag is passed as a Serializable extra, which is why ARTag must
				// implement Serializable.
				mBundle.putSerializable("tag", tag);
				intent.putExtras(mBundle);
				getContext().startActivity(intent);
			}
		}
	};
    
	@Override
	public void SetPosition(int x, int y, int degree, String page,
			int borderWidth, int boaderHeight) {
		// Page names compare without case; GONE rather than INVISIBLE makes the hidden button take
		// no layout space.
		if (page.equalsIgnoreCase(tag.getPage())) {
			// The cast requires the parent to be an AbsoluteLayout, as ARTagLayout is.
			AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams) getLayoutParams();

			// Centers on (x, y) using the current size, e.g. a 200x60 button at (500, 300) lands
			// at (400, 270); before the first layout pass the size is 0, so the corner sits on the
			// point. borderWidth and boaderHeight are not used, so the button keeps its
			// wrap-content size.
			absParams.x = x - this.getWidth() / 2;
			absParams.y = y - this.getHeight() / 2;

			setLayoutParams(absParams);
			// setRotation exists only from Honeycomb on; older devices show the button unrotated.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.setRotation(degree);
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

	@Override
	public void SetVisible(int visibility) {
		this.setVisibility(visibility);
	}

}
