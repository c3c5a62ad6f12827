/*
 * Hosts PhotoSpaceFragment as the whole content of the screen and passes it the results of the
 * picture requests it started.
 */
package org.calmeza.lab.ar.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.calmeza.lab.ar.fragment.PhotoSpaceFragment;

/**
 * 朋友圈：承载影映空间的动态列表 PhotoSpaceFragment
 */
public class FriendCircleActivity extends SherlockFragmentActivity {

	private PhotoSpaceFragment photoSpaceFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("影映空间");
		// After a restore, the fragment manager has already recreated the fragment, so it is
		// looked up again instead of added a second time.
		if (savedInstanceState == null) {
			photoSpaceFragment = new PhotoSpaceFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, photoSpaceFragment).commit();
		} else {
			photoSpaceFragment = (PhotoSpaceFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}
	}

	// The fragment's picture requests carry flag 0x10 (as on the home screen); strip it and hand
	// the result on.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The XOR clears bit 0x10, which the test above has just confirmed is set. For example,
		// 0x11 reaches the fragment as 0x01. Results without that bit are not passed on.
		if (photoSpaceFragment != null && (requestCode & 0x10) != 0) {
			photoSpaceFragment.propcessOnActivityResult(requestCode ^ 0x10, resultCode, data);
		}
	}
}
