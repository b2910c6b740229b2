// Stand-in for the Fabric SDK (io.fabric.sdk.android.m, an obfuscated builder option).
package io.fabric.sdk.android;

public class m {
	public m() {
	}
}
