package com.fenvotix.radiogranada.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.objects.information;

/**
 * The fourth tab: the station's name and its Facebook and Twitter pages.
 */
public class HomeFragment extends Fragment {

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_radio, container, false);
		((TextView) view.findViewById(R.id.station)).setText(information.RadioName);
		link(view.findViewById(R.id.facebook), information.FBurl);
		link(view.findViewById(R.id.twitter), information.Twurl);
		return view;
	}

	private void link(View button, final String url) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}
}
