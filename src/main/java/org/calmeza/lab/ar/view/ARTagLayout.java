/*
 * Holds one tag view per tag of a matched page and moves them as tracking updates arrive.
 * addTagObjects clears the old views, makes an image view for image and video tags and a button
 * for any other, and records each tag's position in a flat array. It leaves the layout invisible
 * until the first update. updateTagPostion takes the rotation and border width from the first two
 * points in pos. It gives each view its own point, read after the first eight values in the order
 * the views were added.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.model.ARMatchData;
import org.calmeza.lab.ar.model.ARTag;

public class ARTagLayout extends AbsoluteLayout {

	private List<IARTagPosition> tagObjList = new ArrayList<IARTagPosition>();
	/**
	 * Holds x, y pairs in the order of tagObjList, so tag i sits at 2i and 2i+1.
	 */
	private float[] tagPositons;
	private int tagVisible;
	
	private Context context;
	
	public ARTagLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ARTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ARTagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void addTagObjects(ARMatchData matchData) {
		this.removeAllTagObjects();

		List<ARTag> tags = matchData.getTags();
		
		int nTag = tags.size();
		
		// Replaced, not extended, on each call, sized two floats per tag.
		tagPositons = new float[nTag*2];

		int i=0;
		for (ARTag tag : tags) {
			if (tag.getType().equalsIgnoreCase("image") || tag.getType().equalsIgnoreCase("video")){
				ARTagImageView iv = new ARTagImageView(this.context,  tag);				
				this.addView(iv, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);				
				tagObjList.add(iv);				
			} else {
				ARTagButton btn = new ARTagButton(this.context,  tag);
				btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				this.addView(btn, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);				
				tagObjList.add(btn);
			}
			
			tagPositons[i++] = tag.getPosition().x;
			tagPositons[i++] = tag.getPosition().y;
			
		}
		
		// Stays invisible until updateTagPostion supplies the first positions.
		this.setVisibility(View.INVISIBLE);
	}

	public void removeAllTagObjects() {
		this.removeAllViews();
		// Removing the list from itself empties it, which keeps it in step with the views just
		// removed.
		tagObjList.removeAll(tagObjList);
		
	}

	public void updateTagPostion(float[] pos, String page) {
		/*
		 * Compute the rotation degree
		 */
		float w = pos[0]-pos[2]+0.0000001f;
		// The tiny offset added to w keeps the division off zero when both points share an x. atan
		// only spans -90 to 90 degrees, so 180 is added when w is negative: differences of -10 and
		// -10 give atan(1) = 45, then 225.
		int degree = (int)(180*Math.atan( (pos[1]-pos[3])/w)/Math.PI);
		if(w<0) degree += 180;
				
		/*
		 * Compute the border size
		 */
		int borderWidth = (int) Math.sqrt((pos[0]-pos[2])*(pos[0]-pos[2])+(pos[1]-pos[3])*(pos[1]-pos[3]));
		int height = (int) Math.sqrt((pos[4]-pos[2])*(pos[4]-pos[2])+(pos[5]-pos[3])*(pos[5]-pos[3]));
				
		// Height comes from the width times the fixed ratioHW.
		int borderHeight = (int) (borderWidth * ARUtils.ratioHW);

			for (int index=0; index<tagObjList.size(); index++) {
				// pos needs 8 + 2 values per view: the view at index 2 reads pos[12] and pos[13],
				// and a shorter array throws.
				tagObjList.get(index).SetPosition((int)pos[index*2+8], (int)pos[index*2+9], degree, page, borderWidth, borderHeight);
			}
			
			if(getVisibility() != View.VISIBLE){
				setVisibility(View.VISIBLE);
			}
		}

	public float[] getTagPositons() {
		// Returns the stored array itself, which is null before the first addTagObjects.
		return tagPositons;
	}

}
