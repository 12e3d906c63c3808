/*
 * Stand-in for the Dropbox SDK's sign-in (com.dropbox.core.android.Auth): sign-in is not rebuilt here.
 * getOAuth2Token hands back a fixed token for the account, as after a finished sign-in; the Dropbox
 * replacement server (servers.DropboxServer) takes any bearer token.
 */
package com.dropbox.core.android;

public class Auth {
	public static String getOAuth2Token() {
		return "stand-in-token";
	}
}
