package com.fenvotix.radiogranada.objects;

import android.support.v4.app.ListFragment;

/**
 * The list tabs' base: ListFragment's own list shows a progress view while setListShown(false)
 * and the empty text when the list has no adapter.
 */
public class ProgressListFragment extends ListFragment
{
	public void setEmptyText(int resId)
	{
		setEmptyText(getText(resId));
	}
}
