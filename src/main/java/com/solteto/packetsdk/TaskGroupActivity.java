/*
 * Hosts three task-list pages in a swipeable pager with three tab labels above it. onCreate reads
 * an optional index extra and hands it to initView. initView starts three TaskListActivity
 * instances inside this ActivityGroup, each with type 3 and subtype 1, 2 or 3, and uses their
 * window decor views as the pager's pages. Tab clicks move the pager, and the page-change listener
 * restyles the tabs so the current page's label shows white text on its highlighted drawable.
 * MyWebViewClient keeps WebView navigation in place and swaps in a bundled error page when a load
 * fails.
 */
package com.solteto.packetsdk;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 任务中心的容器
 */

public class TaskGroupActivity extends ActivityGroup implements
		View.OnClickListener {
	/**
	 * Tab labels for pages 0, 1 and 2; their text color and background are switched together to
	 * mark the current page.
	 */
	public TextView aTextView, bTextView, cTextView;
	private ViewPager viewPager;
	/**
	 * Views are added in order, so position 0 is subtype 1, position 1 is subtype 2 and position 2
	 * is subtype 3.
	 */
	private List<View> viewList;
	private List<String> titleList;
	/**
	 * Clickable containers around the labels; onClick compares their ids to pick a page.
	 */
	public LinearLayout commentlayout, sharelayout, promlayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"secondgroup"));

		// Without extras the sentinel 99 is used, which keeps the default first page; with extras
		// but no index key, getInt yields 0.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			int index = bundle.getInt("index");
			initView(index);
		} else {
			initView(99);
		}

	}

	/**
	 * Must run after setContentView, since every view is looked up by a resource id resolved from
	 * its name.
	 */
	private void initView(int index) {
		commentlayout = (LinearLayout) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_a"));
		sharelayout = (LinearLayout) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_b"));
		promlayout = (LinearLayout) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_c"));

		commentlayout.setOnClickListener(this);
		sharelayout.setOnClickListener(this);
		promlayout.setOnClickListener(this);

		aTextView = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_a_text"));
		bTextView = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_b_text"));
		cTextView = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "rank_c_text"));

		viewPager = (ViewPager) findViewById(MResource.getIdByName(
				getApplication(), "id", "viewpager"));
		viewList = new ArrayList<View>();
		// Each TaskListActivity is started by the local activity manager under its own id (d, e,
		// f), and its decor view becomes a page. If a start throws, the exception is printed and
		// only the views added before it remain, so the pager shows fewer pages.
		try {
			Intent intent1 = new Intent();
			intent1.setClass(this, TaskListActivity.class);
			intent1.putExtra("type", 3);
			intent1.putExtra("subtype", 1);
			View view1 = getLocalActivityManager().startActivity("d", intent1)
					.getDecorView();
			viewList.add(view1);

			Intent intent2 = new Intent();
			intent2.setClass(this, TaskListActivity.class);
			intent2.putExtra("type", 3);
			intent2.putExtra("subtype", 2);
			View view2 = getLocalActivityManager().startActivity("e", intent2)
					.getDecorView();
			viewList.add(view2);

			Intent intent4 = new Intent(this, TaskListActivity.class);
			intent4.putExtra("type", 3);
			intent4.putExtra("subtype", 3);
			View view3 = getLocalActivityManager().startActivity("f", intent4)
					.getDecorView();
			viewList.add(view3);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same view objects serve every time. instantiateItem adds the stored view and returns
		// it as the key, isViewFromObject compares by identity, and destroyItem only detaches it,
		// so each embedded activity's view is reused rather than rebuilt.
		PagerAdapter adpater = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titleList.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}

		};

		viewPager.setAdapter(adpater);

		// Highlights tab a up front to match the pager's initial page 0, which is what stays shown
		// when index is 99.
		aTextView.setBackgroundResource(MResource.getIdByName(getApplication(),
				"drawable", "d_lefton"));
		aTextView.setTextColor(Color.WHITE);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Runs for swipes and for page changes made in onClick. The selected label gets white
			// text on its "on" drawable, and the other two get the black color on their plain
			// drawables; for example, position 1 gives a d_left, b d_cenon and c d_right.
			// Positions outside 0 to 2 change nothing.
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					aTextView.setTextColor(Color.WHITE);
					bTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));
					cTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));

					aTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_lefton"));
					bTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_center"));
					cTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_right"));
					break;

				case 1:
					aTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));
					bTextView.setTextColor(Color.WHITE);
					cTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));

					aTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_left"));
					bTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_cenon"));
					cTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_right"));

					break;

				case 2:
					aTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));
					bTextView.setTextColor(getResources().getColor(MResource.getIdByName(
							getApplication(), "color", "black")));
					cTextView.setTextColor(Color.WHITE);

					aTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_left"));
					bTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_center"));
					cTextView.setBackgroundResource(MResource.getIdByName(
							getApplication(), "drawable", "d_righton"));

					break;

				}

			}
		});
		// For a requested start page, moves the pager there and applies the same tab styling as
		// onPageSelected for 0, 1 or 2. Any other non-99 value is passed to setCurrentItem but
		// leaves tab a highlighted.
		if (index != 99) {
			viewPager.setCurrentItem(index);
			switch (index) {
			case 0:
				aTextView.setTextColor(Color.WHITE);
				bTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));
				cTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));

				aTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_lefton"));
				bTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_center"));
				cTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_right"));
				break;

			case 1:
				aTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));
				bTextView.setTextColor(Color.WHITE);
				cTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));

				aTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_left"));
				bTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_cenon"));
				cTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_right"));

				break;

			case 2:
				aTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));
				bTextView.setTextColor(getResources().getColor(MResource.getIdByName(getApplication(),
						"color", "black")));
				cTextView.setTextColor(Color.WHITE);

				aTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_left"));
				bTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_center"));
				cTextView.setBackgroundResource(MResource.getIdByName(
						getApplication(), "drawable", "d_righton"));

				break;

			}
		}
	}

	/**
	 * Maps the clicked container to a page by comparing its id with the ids resolved for rank_a,
	 * rank_b and rank_c. When the page changes, the smooth scroll triggers onPageSelected, which
	 * restyles the tabs.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == MResource.getIdByName(getApplication(), "id", "rank_a")) {
			viewPager.setCurrentItem(0, true);

		} else if (id == MResource.getIdByName(getApplication(), "id", "rank_b")) {
			viewPager.setCurrentItem(1, true);

		} else if (id == MResource.getIdByName(getApplication(), "id", "rank_c")) {
			viewPager.setCurrentItem(2, true);

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps link navigation inside the WebView that raised it and, when a load fails, replaces the
	 * content with the bundled network_error.html asset.
	 */
	class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			view.loadUrl("file:///android_asset/network_error.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

}
