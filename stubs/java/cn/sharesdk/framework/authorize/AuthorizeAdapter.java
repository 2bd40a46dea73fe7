// Stand-in for the ShareSDK share library, which no registry serves: only what the app calls.
package cn.sharesdk.framework.authorize;

/**
 * Base of the app's adapter named by the manifest's application meta-data "AuthorizeAdapter";
 * OnekeyShare creates it by name and calls onCreate() when a platform is authorised.
 */
public class AuthorizeAdapter {
	public void onCreate() {
	}

	/** The stand-in's authorisation shows no logo, so there is nothing to hide. */
	public void hideShareSDKLogo() {
	}
}
