package cmo.BirthofTheProphet123;

final class Audioplayer_1603436131_0fdb96cc0d$16 implements Loader.LoadCallback {
	final Audioplayer_1603436131_0fdb96cc0d this$0;
	final AudioItem val$item;

	Audioplayer_1603436131_0fdb96cc0d$16(final Audioplayer_1603436131_0fdb96cc0d this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		// Passes the loaded result on together with the item it was requested for.
		Audioplayer_1603436131_0fdb96cc0d.access$3300(this.this$0, this.val$item, loadResult);
	}

	@Override
	public final void onStatus(final String s, final int n) {
		// Only codes -3 and -1 replace the status message. Every other code is ignored.
		if (n == -3 || n == -1) {
			this.this$0.statusMessage = s;
		}
	}
}
