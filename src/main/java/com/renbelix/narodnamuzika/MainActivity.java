/*
 * Builds the start screen from the package's own manifest. It asks the PackageManager for every
 * activity in the app, skips this one, and shows each remaining activity's label in a plain
 * ListView. A tap starts the activity at the same position. The two lists are filled together, so
 * list position and activity always match.
 */
package com.renbelix.narodnamuzika;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen ("activity 000", every station screen's parent): lists the station screens
 * that the app holds, each under its title, and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final List<ActivityInfo> stations = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		try
		{
			ActivityInfo[] activities = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities)
			{
				if (!info.name.equals(MainActivity.class.getName()))
				{
					stations.add(info);
					// loadLabel gives the activity's manifest label, or a fallback when it has
					// none.
					titles.add(info.loadLabel(getPackageManager()).toString());
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The class is named through this activity's context, so the activity is looked up
				// in this app's package.
				startActivity(new Intent().setClassName(MainActivity.this, stations.get(position).name));
			}
		});
		setContentView(list);
		setTitle(R.string.stations_title);
	}
}
