/*
 * Builds the main screen: a swipeable pager of three photo pages kept in step with a row of tabs,
 * plus a left slide-out menu whose buttons open other screens, most of them only after login. The
 * inner TabsAdapter links the TabHost and the ViewPager both ways, so a tab change moves the pager
 * and a page selection moves the tab. The three page fragments sit in static fields, set in
 * getItem or instantiateItem and cleared in onDestroy, so that result and back handling can reach
 * them. Two static handlers and a broadcast receiver update the message badges and the portrait
 * from flags shared through ARUtils.
 */
package org.calmeza.lab.ar.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.AdviceActivity;
import org.calmeza.lab.ar.activity.AppAboutActivity;
import org.calmeza.lab.ar.activity.FriendsListActivity;
import org.calmeza.lab.ar.activity.InfoNewActivity;
import org.calmeza.lab.ar.activity.MesReminderActivity;
import org.calmeza.lab.ar.activity.UserLoginActivity;
import org.calmeza.lab.ar.fragment.FhotoLifeFragment;
import org.calmeza.lab.ar.fragment.HotImgsFragment;
import org.calmeza.lab.ar.fragment.PhotoSpaceFragment;
import org.calmeza.lab.ar.tab.widget.CustomViewPager;
import org.calmeza.lab.ar.view.BadgeView;

/**
 * A single onClick serves every button registered in initView and tells them apart by view id.
 */
public class MainActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	private TabHost mTabHost;
	private TabsAdapter mTabsAdapter;
	/**
	 * These views are static so the static handlers below can reach them; they stay null until
	 * initView runs, which is why the handlers check for null.
	 */
	private static ImageButton userHeadImgButton;
	private static ImageView head_icon;
	private ImageButton menuButton;
	private static ImageView backGroundImg;
	private CustomViewPager mViewPager;
	private Button adviceBackButton;
	private Button appAboutButton;
	private Button userInfoButton;
	private Button msgButton;
	private static BadgeView msgBadge;
	private static BadgeView menuBadge;
	/**
	 * Last count taken from the reminder broadcast; it is passed to the message screen and set
	 * back to 0 by msgCountHandler.
	 */
	private static Integer msgCount = 0;
	private String backgroundImgPath;
	private AlertDialog loginReminder;
	private MenuDrawer mLeftMenuDrawer;
	/**
	 * Bundle key under which mActivePosition is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.ContentSample.activePosition";
	private int mActivePosition = -1;
	private static PhotoSpaceFragment photoSpaceFragment;
	private static FhotoLifeFragment photoLifeFragment;
	private static HotImgsFragment hotImgsFragment;
	private AlertDialog.Builder setbackGroundImg = null;

	/**
	 * Set true by MsgReminderReceiver and false when the user opens the message screen;
	 * msgCountHandler clears the badges only while it is false.
	 */
	public static boolean isMsgCome = false;
	private MsgReminderReceiver msgReminderReceiver = null;

	/**
	 * Ignores the message contents: once ARUtils.isMsgDone holds and no reminder has arrived since
	 * the message screen was opened, it zeroes the count and hides both badges.
	 */
	public static Handler msgCountHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (ARUtils.isMsgDone) {
				if (!isMsgCome) {
					msgCount = 0;
					if (msgBadge != null) {
						msgBadge.hide();
					}
					if (menuBadge != null) {
						menuBadge.hide();
					}
				}
			}
		}
	};

	/**
	 * Ignores the message contents and, once ARUtils.isPortraitReady holds, shows the bitmap from
	 * ARUtils.fetchPortrait on both the menu face view and the head button.
	 */
	public static Handler portraitHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (ARUtils.isPortraitReady) {
				if (head_icon != null && userHeadImgButton != null) {
					head_icon.setImageBitmap(ARUtils.fetchPortrait());
					userHeadImgButton.setImageBitmap(ARUtils.fetchPortrait());
				}
			}
		}
	};

	/**
	 * The order matters: the drawer content must be set before initView looks up views in it, and
	 * setUpTap and the keyboard hiding both need mTabHost and mViewPager from initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mActivePosition = savedInstanceState.getInt(STATE_ACTIVE_POSITION);
		}

		LayoutInflater inflate = LayoutInflater.from(this);
		mLeftMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		// The layout is set through the drawer rather than by setContentView, so findViewById in
		// initView finds views inside the drawer content.
		mLeftMenuDrawer.setContentView(R.layout.main_tabs_pager);

		// The menu layout is inflated on its own and handed to initView, because the friend-list
		// and message buttons live in it, not in the content view.
		View leftMenuView = inflate.inflate(R.layout.menu_layout, null);
		mLeftMenuDrawer.setMenuView(leftMenuView);
		mLeftMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);

		initView(leftMenuView);
		setUpTap();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);

		// 获取消息提醒广播
		msgReminderReceiver = new MsgReminderReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.bupt.lab.ar.msgReminder");
		registerReceiver(msgReminderReceiver, intentFilter);

		// Built once and reused by onClick for every button that needs login; both buttons share
		// one listener that tells them apart by the button argument.
		loginReminder = new AlertDialog.Builder(this).create();
		loginReminder.setTitle("系统提示");
		loginReminder.setMessage("请您先登录");
		loginReminder.setButton("确定", loginReminderListener);
		loginReminder.setButton2("取消", loginReminderListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ACTIVE_POSITION, mActivePosition);
	}

	private void setUpTap() {
		// 设置mViewPager预加载个数,其他的页面进行资源回收
		mViewPager.setOffscreenPageLimit(4);
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		// The order of these calls fixes the pager positions: 0 photo space, 1 hot images, 2 photo
		// life; onPageSelected relies on position 0 and position 1.
		addTab(PhotoSpaceFragment.class, "影映空间");
		addTab(HotImgsFragment.class, "热门推荐");
		addTab(FhotoLifeFragment.class, "影映生活");
	}

	private void initView(View leftMenuView) {
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found with findViewById needs setup before any tab is added.
		mTabHost.setup();
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		head_icon = (ImageView) findViewById(R.id.imgView_user_face);
		userHeadImgButton = (ImageButton) findViewById(R.id.imageBtn_head_icon);
		menuButton = (ImageButton) findViewById(R.id.menuButton);
		adviceBackButton = (Button) findViewById(R.id.btn_advice_back);
		appAboutButton = (Button) findViewById(R.id.btn_app_about);
		backGroundImg = (ImageView) findViewById(R.id.backgroundImg);

		userInfoButton = (Button) leftMenuView.findViewById(R.id.btn_friend_list);
		msgButton = (Button) leftMenuView.findViewById(R.id.btn_new_msg);

		userHeadImgButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		msgButton.setOnClickListener(this);
		userInfoButton.setOnClickListener(this);
		adviceBackButton.setOnClickListener(this);
		appAboutButton.setOnClickListener(this);

		// The message badge sits on the menu's message button and the menu badge on the menu
		// button, so a new message is visible while the menu is closed.
		msgBadge = new BadgeView(MainActivity.this, msgButton);
		msgBadge.setBadgeBackgroundColor(getResources().getColor(
				R.color.tomato));

		menuBadge = new BadgeView(MainActivity.this, menuButton);
		menuBadge.setTextSize(7);
		menuBadge.setBadgeBackgroundColor(getResources().getColor(
				R.color.tomato));

		setbackGroundImg = new AlertDialog.Builder(this);

		// The path is the app path plus "/background/" plus the user name plus ".jpg"; the image
		// is only loaded, with 48 and 48 passed to ARUtils.loadBitmapFile, if that file exists.
		backgroundImgPath = ARUtils.getAppPath() + "/background/"
				+ ARUtils.username + ".jpg";
		File file = new File(backgroundImgPath);
		if (file.exists()) {
			Bitmap smallBitmap = ARUtils.loadBitmapFile(backgroundImgPath, 48,
					48);
			backGroundImg.setImageBitmap(smallBitmap);
		}
	}

	public void addTab(Class<?> clazz, String tabTitle) {
		View tabView = LayoutInflater.from(this).inflate(
				R.layout.home_tab_notes_indicator, null, false);
		TextView tv = (TextView) tabView.findViewById(R.id.tab_notes_text);
		tv.setText(tabTitle);
		// The tab tag is the class's simple name, for example "HotImgsFragment", and getItem
		// matches pages by that exact string, so a renamed page class must match it.
		mTabsAdapter.addTab(mTabHost.newTabSpec(clazz.getSimpleName())
				.setIndicator(tabView), clazz, null);
	}

	// Request code flag 0x20 routes results to the photo life fragment, 0x10 to the photo space fragment
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The 0x20 test comes first, so a code with both bits goes to photo life with 0x10 still
		// set, e.g. 0x31 becomes 0x11; a code with neither bit, or whose fragment is null, is not
		// forwarded.
		if ((photoLifeFragment != null) && ((requestCode & 0x20) != 0))
			photoLifeFragment.propcessOnActivityResult(requestCode ^ 0x20, resultCode, data);
		else if ((photoSpaceFragment != null) && ((requestCode & 0x10) != 0))
			photoSpaceFragment.propcessOnActivityResult(requestCode ^ 0x10, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		// A back press that closes the menu does nothing else; otherwise the first press only
		// calls prepareExit, and a later press, once isExit is true, lets both fragments exit and
		// then finishes.
		if (!closeMunu(mLeftMenuDrawer)) {
			if (!FhotoLifeFragment.isExit()) {
				FhotoLifeFragment.prepareExit(this);
			} else {
				if (photoLifeFragment != null)
					photoLifeFragment.exit();
				if (hotImgsFragment != null)
					hotImgsFragment.exit();
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns true and closes the menu only when it is open or opening, so back presses during
	 * closing or when closed go on to the exit logic.
	 */
	private boolean closeMunu(MenuDrawer menuDrawer) {
		boolean flag = false;
		final int drawerState = menuDrawer.getDrawerState();
		if ((drawerState == MenuDrawer.STATE_OPEN)
				|| (drawerState == MenuDrawer.STATE_OPENING)) {
			flag = true;
			menuDrawer.closeMenu();
		}
		return flag;
	}

	protected void onDestroy() {
		// Clearing the static fragments keeps the next activity instance from reusing ones tied to
		// this activity; it sets them again in getItem or instantiateItem.
		photoLifeFragment = null;
		hotImgsFragment = null;
		photoSpaceFragment = null;
		// Pairs with the registration in onCreate.
		unregisterReceiver(msgReminderReceiver);
		super.onDestroy();
	}

	public void onClick(View v) {
		if (R.id.imageBtn_head_icon == v.getId()) {
			// Logged-in users go to their info screen, others to login; the message, friend list
			// and advice buttons show the login dialog instead, while about opens for everyone.
			if (ARUtils.isLogin == true) {
				Intent intent = new Intent(MainActivity.this, InfoNewActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(MainActivity.this,
						UserLoginActivity.class);
				startActivity(intent);
			}
		} else if (R.id.menuButton == v.getId()) {
			mLeftMenuDrawer.openMenu();
		}  else if (R.id.btn_new_msg == v.getId()) {
			if (ARUtils.isLogin == true) {
				// Clearing the flag before opening the message screen lets msgCountHandler later
				// zero the count and hide the badges once ARUtils.isMsgDone holds.
				isMsgCome = false;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("msgCount", msgCount);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this,
						MesReminderActivity.class);
				startActivity(intent);
			} else {
				loginReminder.show();
			}
		} else if (R.id.btn_friend_list == v.getId()) {
			if (ARUtils.isLogin == true) {
				Intent intent = new Intent(MainActivity.this,
						FriendsListActivity.class);
				startActivity(intent);
			} else {
				loginReminder.show();
			}
		} else if (R.id.btn_advice_back == v.getId()) {
			if (ARUtils.isLogin == true) {
				Intent intent = new Intent(MainActivity.this, 
						AdviceActivity.class);
				startActivity(intent);
			} else {
				loginReminder.show();
			}
		} else if (R.id.btn_app_about == v.getId()) {
			Intent intent = new Intent(MainActivity.this,
					AppAboutActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * The positive button dismisses the dialog and opens the login screen, the negative one only
	 * dismisses it.
	 */
	private DialogInterface.OnClickListener loginReminderListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialoginterface, int i) {
			switch (i) {
			case DialogInterface.BUTTON_POSITIVE:
				loginReminder.dismiss();
				Intent intent = new Intent(MainActivity.this,
						UserLoginActivity.class);
				startActivity(intent);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				loginReminder.dismiss();
				break;
			}
		}
	};

	public class MsgReminderReceiver extends BroadcastReceiver {

		/**
		 * The flag is set even for a zero count; a count above zero is written on the message
		 * badge, while the menu badge is only shown, with no text set here.
		 */
		public void onReceive(Context context, Intent intent) {
			isMsgCome = true;
			msgCount = intent.getExtras().getInt("msgCount");
			if (msgCount > 0) {
				msgBadge.setText(msgCount.toString());
				msgBadge.show();
				menuBadge.show();
			} else {
				msgBadge.hide();
				menuBadge.hide();
			}
		}
	}

	public class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		/**
		 * One TabInfo per added tab, in pager order; getCount is its size.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final Activity mActivity;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		public int trueLastPosition = 0;
		/**
		 * Guards the one-time hot image load in onPageSelected for the life of this adapter.
		 */
		private boolean isFirstSelectHotImage = false;

		final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * TabHost requires content for each tab; this returns an empty zero-sized view because the
		 * pager shows the real pages.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Registering itself as tab listener, pager adapter and page listener is what keeps the
		 * tabs and pages in step both ways.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mActivity = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Tells the pager the page count has grown, so the new tab gets a page.
			notifyDataSetChanged();
		}

		public int getCount() {
			return mTabs.size();
		}

		/**
		 * Each page is created once and cached in its static field, so the same instance comes
		 * back until onDestroy clears it; a tag matching no page class returns null.
		 */
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);

			SherlockFragment page = null;
			if ("FhotoLifeFragment".equals(info.tag)) {
				if (photoLifeFragment == null) {
					photoLifeFragment = new FhotoLifeFragment();
				}
				page = photoLifeFragment;
			} else if ("HotImgsFragment".equals(info.tag)) {
				if (hotImgsFragment == null) {
					hotImgsFragment = new HotImgsFragment();
				}
				page = hotImgsFragment;
			} else if ("PhotoSpaceFragment".equals(info.tag)) {
				if (photoSpaceFragment == null) {
					photoSpaceFragment = new PhotoSpaceFragment();
				}
				page = photoSpaceFragment;
			}
			return page;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A recreated activity gets its pages back from the fragment manager without getItem, so
			// the static fields are taken from the pages the pager shows.
			Object page = super.instantiateItem(container, position);
			if (page instanceof FhotoLifeFragment) {
				photoLifeFragment = (FhotoLifeFragment) page;
			} else if (page instanceof HotImgsFragment) {
				hotImgsFragment = (HotImgsFragment) page;
			} else if (page instanceof PhotoSpaceFragment) {
				photoSpaceFragment = (PhotoSpaceFragment) page;
			}
			return page;
		}

		@Override
		public void onTabChanged(String tabId) {
			try {
				// The previous page is read before the pager moves. The selection then reaches
				// onPageSelected, whose setCurrentTab for the same index causes no further tab
				// change, because TabHost ignores a switch to the tab that is already current.
				int lastPosition = mViewPager.getCurrentItem();
				int position = mTabHost.getCurrentTab();

				mViewPager.setCurrentItem(position);
				switchAnim(lastPosition, position);

				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);
			} catch (Exception e) {
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// On the first page a drag anywhere opens the menu; on the others only an edge drag
			// does, so horizontal swipes reach the pager.
			mLeftMenuDrawer.setTouchMode((position == 0 ? MenuDrawer.TOUCH_MODE_FULLSCREEN : MenuDrawer.TOUCH_MODE_BEZEL));

			// Read before setCurrentTab, so it still holds the previously selected tab.
			int lastPosition = mTabHost.getCurrentTab();
			trueLastPosition = position;

			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Focus inside the tab widget is blocked while the tab switches, so the switch does
			// not pull focus away from the page; the old setting is restored right after.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);

			switchAnim(lastPosition, position);
			// This runs once per adapter, on the first page selection of any page. A recreated
			// activity selects its saved page before the pager takes back any page, so the hot page
			// is then taken from the adapter.
			if (!isFirstSelectHotImage) {
				isFirstSelectHotImage = true;
				if (hotImgsFragment == null)
					instantiateItem(mViewPager, 1);
				hotImgsFragment.loadHotImage();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		private void switchAnim(int lastPositon, int newPosition) {
		}
	}
}
