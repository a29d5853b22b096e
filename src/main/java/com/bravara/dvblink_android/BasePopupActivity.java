package com.bravara.dvblink_android;

import android.content.Context;
import android.os.Bundle;

import com.bravara.dvblink_common.StatusCode;

/**
 * Base of the detail screens and players: the set-up of BaseActivity, which creates no decor, so
 * subclasses may still set their theme and request window features after super.onCreate. Back
 * leaves without asking, and errors are only kept for the subclass.
 */
public class BasePopupActivity extends BaseActivity {

	protected Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		show_exit_dialog = false;
		super.onCreate(savedInstanceState);
		_context = this;
	}

	@Override
	public void ErrorProcessing(String command, StatusCode error) {
		http_error_ = error;
	}
}
