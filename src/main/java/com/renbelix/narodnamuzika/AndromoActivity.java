/*
 * Gives every station screen one creation sequence: onCreate sets the content through the
 * setContentView() hook, then either shows the toolbar with an Up arrow or hides it. onPostCreate
 * calls the swatch hook with -1 and posts onDelayedAdLoad behind the first frame. Up navigation
 * and ParentChecker both rely on findParentClassName, which walks getParentClassNamesArray() and
 * keeps the first name the package manager knows as an activity of this app. Subclasses supply the
 * layout, parent names and analytics labels; the other hooks default to fixed values.
 */
package com.renbelix.narodnamuzika;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the content through the setContentView() hook, shows the
 * toolbar and takes Up to the first reachable class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached for Up and back: some class of the screen's
	 * parent list is a screen of this app.
	 */
	public static class ParentChecker
	{
		/**
		 * The key is not consulted. Only an activity of this base class can be reachable, and only
		 * when one of its parent names resolves.
		 */
		public boolean isReachable(Activity activity, String key)
		{
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentClassName() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hook runs before the action bar is fetched, so a subclass that overrides
		// setContentView() sets its layout at the same point in creation.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				// The Up arrow appears only when a parent class resolves, so a screen with an
				// empty parent list shows no arrow.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from artwork here: -1 keeps the toolbar's own colours.
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view defers the ad hook until the queued view work has run. The
		// isFinishing check skips it for a screen already being closed by then.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the screen's content; the station screens set audio_main. */
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return findParentClassName() != null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public String[] getParentClassNamesArray()
	{
		// The empty default makes isParentReachable false and leaves Up to the superclass, unless
		// a subclass names parents.
		return new String[0];
	}

	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showOverflow)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up is handled here only when a parent resolves. Otherwise the superclass handles the
		// item.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			String parent = findParentClassName();
			if (parent != null)
			{
				Intent intent = new Intent().setClassName(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front,
				// dropping the screens above it, instead of stacking a new copy. This screen then
				// finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class of the parent list that this app has as a screen, or null. */
	String findParentClassName()
	{
		String[] names = getParentClassNamesArray();
		// A subclass may return null instead of an empty array; both mean there is no parent.
		if (names == null)
		{
			return null;
		}
		for (String name : names)
		{
			try
			{
				// getActivityInfo throws NameNotFoundException for a class not declared as an
				// activity of this package. For example, with names {"a.B", "a.C"} and only a.C
				// declared, the loop returns "a.C".
				getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
				return name;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not a screen of this app; try the next one
			}
		}
		return null;
	}
}
