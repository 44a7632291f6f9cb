package cmo.BirthofTheProphet123;

import android.widget.Toast;

final class Audioplayer_1603436131_0fdb96cc0d$19 implements Runnable {
	final Audioplayer_1603436131_0fdb96cc0d this$0;

	Audioplayer_1603436131_0fdb96cc0d$19(final Audioplayer_1603436131_0fdb96cc0d this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed without showing dialog 2.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
