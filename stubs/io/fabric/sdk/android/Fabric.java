// Stand-in for the Fabric SDK (io.fabric.sdk.android.Fabric).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
	private static Fabric singleton;

	private final Context context;
	private final List<Object> kits;
	private final String appIdentifier;

	private Fabric(Context context, List<Object> kits, String appIdentifier) {
		this.context = context;
		this.kits = Collections.unmodifiableList(kits);
		this.appIdentifier = appIdentifier;
	}

	/**
	 * Only stores the instance and starts no kit, while Fabric initializes each kit it was built
	 * with.
	 */
	public static synchronized Fabric with(Fabric fabric) {
		if (singleton == null) {
			singleton = fabric;
		}
		return singleton;
	}

	/** For tests: whether Fabric.with has been called. */
	public static synchronized boolean isInitialized() {
		return singleton != null;
	}

	/** For tests: the instance passed to Fabric.with, or null. */
	public static synchronized Fabric getInstance() {
		return singleton;
	}

	/** For tests: forgets the instance passed to Fabric.with. */
	public static synchronized void reset() {
		singleton = null;
	}

	public List<Object> getKits() {
		return kits;
	}

	public String getAppIdentifier() {
		return appIdentifier;
	}

	public static class Builder {
		private final Context context;
		private final List<Object> kits = new ArrayList<Object>();
		private String appIdentifier;

		public Builder(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("Context must not be null.");
			}
			this.context = context;
		}

		public Builder kits(Object... kits) {
			if (kits != null) {
				this.kits.addAll(Arrays.asList(kits));
			}
			return this;
		}

		public Builder appIdentifier(String appIdentifier) {
			this.appIdentifier = appIdentifier;
			return this;
		}

		public Builder a(m option) {
			return this;
		}

		public Fabric build() {
			String id = appIdentifier != null ? appIdentifier : context.getPackageName();
			return new Fabric(context.getApplicationContext(), new ArrayList<Object>(kits), id);
		}
	}
}
