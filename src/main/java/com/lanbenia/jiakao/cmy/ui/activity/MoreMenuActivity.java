/*
 * Shows a MoreMenuFragment inside the shared container layout. The fragment is created and added
 * on first launch, and taken back from the fragment manager after recreation. The same pageName
 * goes to adw.a(context).a in onCreate and to .b in onDestroy, so those two calls pair up over the
 * activity's life. aeq.b and aeq.a bracket each resumed period. Back presses close with a
 * slide-out animation, and activity results are forwarded to the one menuFragment field.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bytedance.bdtracker.MoreMenuFragment;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;

/**
 * Hosts one MoreMenuFragment in the shared fragment container layout.
 */
public class MoreMenuActivity extends FragmentActivity {

	private Context context;

	/**
	 * The class's simple name, used for both adw calls so the start and end carry the same string.
	 */
	private static final String pageName = MoreMenuActivity.class.getSimpleName(); 
	
	private MoreMenuFragment menuFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		adw.a(context).a(pageName);
		
		setContentView(R.layout.activity_fragment_container);
		
		Intent intent = getIntent();
		if(intent != null && savedInstanceState != null) {
			// A recreated activity gets its earlier fragment back from the fragment manager.
			menuFragment = (MoreMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			menuFragment.markActive();
		}
		else if(intent != null) 	{
			menuFragment = new MoreMenuFragment();
			menuFragment.markActive();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// The fragment is added only on a fresh start, because after recreation the fragment
			// manager restores it; adding again would put a second copy in the container.
			ft.add(R.id.fragment_container, menuFragment);
			ft.commit();
		}
		else {
			// Without an intent no fragment is created and the activity closes before anything
			// else runs.
			finish();
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		aeq.b(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		aeq.a(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		adw.a(context).b(pageName);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Results go to the fragment first; any exception it throws is ignored so
			// super.onActivityResult still runs.
			menuFragment.onActivityResult(requestCode, resultCode, data);
		}
		catch(Exception e) {}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
