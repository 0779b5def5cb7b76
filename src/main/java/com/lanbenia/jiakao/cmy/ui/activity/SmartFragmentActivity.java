package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bytedance.bdtracker.BaseFragment;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;

/**
 * Hosts a fragment whose class name arrives in "extra_fragment_class_name". That class must be a
 * BaseFragment with a public no-argument constructor, and it receives all intent extras as its arguments.
 */
public class SmartFragmentActivity extends FragmentActivity {

	private Context context;

	private static final String pageName = SmartFragmentActivity.class.getSimpleName(); 
	
	private BaseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getApplicationContext();
		adw.a(context).a(pageName);

		setContentView(R.layout.activity_fragment_container);
		
		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}
		else if(savedInstanceState != null) {
			// A recreated activity gets its earlier fragment back from the fragment manager.
			this.fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			this.fragment.markActive();
		}
		else {
			// Errors from the class lookup, the cast and construction are all caught here.
			try {
				String fragmentClass = intent.getStringExtra("extra_fragment_class_name");
				Class<?> clazz = Class.forName(fragmentClass);
				this.fragment = (BaseFragment)clazz.newInstance();
				this.fragment.setArguments(intent.getExtras());
				this.fragment.markActive();
			} catch (Exception e) {
			}
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.fragment_container, this.fragment);
			ft.commit();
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
		// fragment.onBackPressed() returning true consumes the back press. If the fragment is missing or
		// throws, default back handling runs.
		boolean consumed = false;
		try {
			consumed = this.fragment.onBackPressed();
		} catch (Exception e) {}
		if(!consumed) {
			super.onBackPressed();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment gets the result first. Any exception it throws is ignored so the super call
		// still runs.
		try {
			this.fragment.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
