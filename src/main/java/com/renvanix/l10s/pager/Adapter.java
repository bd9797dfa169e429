/*
 * Keeps a list of fragments for a fragment pager: add appends to it, and getItem and getCount read
 * it back, so page positions follow the order of the add calls.
 */
package com.renvanix.l10s.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pages added to it, in the order they were added.
 */
public class Adapter extends FragmentPagerAdapter {

	private final List<Fragment> fragments = new ArrayList<>();

	public Adapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Takes effect for the pager once its adapter reports the new count.
	 */
	public void add(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
