package com.fenvotix.radiogranada.objects;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page title of the bound ViewPager. A tap selects that page and the
 * selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private final LinearLayout strip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager)
	{
		viewPager = pager;
		strip.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(32, 24, 32, 24);
			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(position);
				}
			});
			strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				select(position);
			}
		});
		select(pager.getCurrentItem());
	}

	private void select(int position)
	{
		for (int i = 0; i < strip.getChildCount(); i++)
		{
			TextView tab = (TextView) strip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
			tab.setBackgroundColor(i == position ? 0xFF1565C0 : Color.TRANSPARENT);
		}
		View selected = strip.getChildAt(position);
		if (selected != null)
		{
			smoothScrollTo(selected.getLeft(), 0);
		}
	}
}
