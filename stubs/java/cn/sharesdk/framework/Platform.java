// Stand-in for the ShareSDK share library, which no registry serves: only what the app calls.
package cn.sharesdk.framework;

/** A share target, known by its name (QZone, Renren, Wechat, SinaWeibo). */
public class Platform {
	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The parameters handed to ShareContentCustomizeCallback.onShare. */
	public static class ShareParams {
	}
}
