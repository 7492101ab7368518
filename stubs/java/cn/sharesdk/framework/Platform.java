// Stand-in for the ShareSDK social sign-in/share service (not rebuilt here): a share target.
// share() keeps the params it was given and reports the share as completed.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_IMAGE = 1;
	public static final int SHARE_WEBPAGE = 2;

	public static class ShareParams {
		public String text;
		public String imagePath;
		public String imageUrl;
		public String title;
		public String url;
		public String titleUrl;
		public String site;
		public String siteUrl;
		public Bitmap imageData;
		public int shareType;

		public void setSite(String site) {
			this.site = site;
		}
	}

	protected final Context context;
	private PlatformActionListener listener;
	public ShareParams lastShareParams;

	public Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		lastShareParams = params;
		System.out.println("ShareSDK <- share to " + getName());
		if (listener != null) {
			listener.onComplete(this, 9, new HashMap<String, Object>());
		}
	}
}
