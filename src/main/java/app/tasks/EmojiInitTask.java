package app.tasks;

import androidx.emoji2.text.EmojiCompat;

import app.common.Holder;
import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EmojiInitTask implements Runnable {

	public final Object callbacks;
	public final int code;
	public final int kind;
	public final Throwable throwable;

	public EmojiInitTask(final List initCallbacks, final int loadState, final Throwable throwable) {
		kind = 1;
		Objects.requireNonNull(initCallbacks, "initCallbacks cannot be null");
		// The list is copied, so later changes by the caller don't alter who is notified. The
		// throwable is handed to each callback when the load failed.
		this.callbacks = new ArrayList<>(initCallbacks);
		this.code = loadState;
		this.throwable = throwable;
	}

	public EmojiInitTask(final Holder holder, final int code) {
		kind = 0;
		this.callbacks = holder;
		this.code = code;
		this.throwable = null;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
			{
				final var holder = ((Holder) callbacks);
				final var listener = ((FontsContractCompat.FontRequestCallback) holder.value);
				// A null listener means there is no one to notify.
				if (listener != null) {
					listener.onTypefaceRequestFailed(code);
				}
				return;
			}
			default:
			{
				final var list = (ArrayList) callbacks;
				final int size = list.size();
				int i = 0;
				// load state 1 notifies the callbacks of a successful initialization, any other of a failure
				switch (code) {
					case 1:
						while (i < size) {
							((EmojiCompat.InitCallback) list.get(i)).onInitialized();
							i++;
						}
						return;
					default:
						while (i < size) {
							((EmojiCompat.InitCallback) list.get(i)).onFailed(throwable);
							i++;
						}
				}
			}
		}
	}
}
