package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringSupplier implements Supplier<String>
{
	@Override
	public String get() {
		final AtomicReference<String> str = new AtomicReference<String>(null);
		TaskDispatcher.executeSerialized(new UserScopeValueTask(
				this, str));
		return str.get();
	}
}
