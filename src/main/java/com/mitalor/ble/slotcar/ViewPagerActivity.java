package com.mitalor.ble.slotcar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity whose screen is a pager of fragments. A subclass sets the layout and the pager's id
 * in its constructor, then adds its pages in onCreate after calling super.onCreate.
 */
public class ViewPagerActivity extends FragmentActivity {
	protected static ViewPagerActivity mThis = null;
	protected int mResourceFragmentPager;
	protected int mResourceIdPager;
	protected SectionsPagerAdapter mSectionsPagerAdapter;
	protected ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(mResourceFragmentPager);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(mResourceIdPager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragmentList = new ArrayList<Fragment>();
		private List<String> mTitles = new ArrayList<String>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addSection(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mTitles.add(title);
			notifyDataSetChanged();
			// Every page stays loaded, so that none misses a reading or is rebuilt.
			mViewPager.setOffscreenPageLimit(mFragmentList.size());
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}
}
