/*
 * Gives fragments a shared no-op click handler for subclasses to override.
 */
package com.dallalor.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnClickListener{

	@Override
	public void onClick(View v) {
		
	}

}
