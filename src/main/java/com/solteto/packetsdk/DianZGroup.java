/*
 * Host screen of the task center. onCreate copies uid, username, appid and the share texts from
 * the intent into statics that other code reads, then starts four child activities through the
 * LocalActivityManager and puts their decor views into a ViewPager. Each TABS entry is both a
 * child-activity id and the suffix of the tab and marker view names (rank_a, rank_img_a), so page
 * index, tab and marker share one index. Tapping a tab scrolls the pager, and a page change shows
 * only that page's marker.
 */
package com.solteto.packetsdk;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 任务中心入口：任务列表、每日签到、评论分享、担保任务四页
 */
public class DianZGroup extends ActivityGroup implements View.OnClickListener {
	public static String uid;
	public static String username;
	public static String shareTitle = "";
	public static String shareContent = "";
	public static String shareUrl = "";

	/**
	 * Entry i names page i's child activity and tab views, so this order must match the pages
	 * array in onCreate.
	 */
	private static final String[] TABS = { "a", "b", "c", "e" };
	private ViewPager viewPager;
	private List<View> viewList = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"taskgroup"));
		Bundle bundle = getIntent().getExtras();
		// With no extras, the statics keep the values from an earlier launch.
		if (bundle != null) {
			uid = bundle.getString("uid");
			username = bundle.getString("username");
			Core.AppId = bundle.getString("appid");
			shareContent = bundle.getString("shareContent", "");
			shareTitle = bundle.getString("shareTitle", "");
			shareUrl = bundle.getString("shareUrl", "");
		}

		Intent danbao = new Intent(this, DanbaoActivity.class);
		danbao.putExtra("type", 1);
		Intent[] pages = { new Intent(this, MainTaskActivity.class),
				new Intent(this, TodaySign.class),
				new Intent(this, TaskGroupActivity.class), danbao };
		for (int i = 0; i < pages.length; i++) {
			// startActivity runs each child's lifecycle now, so all four pages are built before
			// the pager shows.
			viewList.add(getLocalActivityManager().startActivity(TABS[i],
					pages[i]).getDecorView());
			tab(i).setOnClickListener(this);
		}

		viewPager = (ViewPager) findViewById(MResource.getIdByName(
				getApplication(), "id", "viewpager"));
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Views come from the fixed list, so removing one does not lose it, and
				// instantiateItem adds the same view back.
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showMarker(position);
			}
		});
		// onPageSelected does not fire for the first page shown, so its marker is set here.
		showMarker(0);
	}

	private View tab(int i) {
		return findViewById(MResource.getIdByName(getApplication(), "id",
				"rank_" + TABS[i]));
	}

	// 只显示当前页的标记
	private void showMarker(int position) {
		for (int i = 0; i < TABS.length; i++) {
			findViewById(MResource.getIdByName(getApplication(), "id",
					"rank_img_" + TABS[i])).setVisibility(
					i == position ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TABS.length; i++) {
			// The tab views are looked up again on each click; a view that matches no tab changes
			// nothing.
			if (v == tab(i)) {
				viewPager.setCurrentItem(i, true);
			}
		}
	}
}
