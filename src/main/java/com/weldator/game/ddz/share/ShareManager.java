/*
 * Shares game content through ShareSDK to Weibo, WeChat chats and Moments, QZone and QQ. init must
 * be called first. It stores the context and app name, writes the given bitmap to a timestamped
 * JPEG, and writes a bundled default image to defaultsi.jpg, using external storage when mounted
 * and otherwise the app's files directory. Each shareTo method fills platform parameters, falling
 * back to a download link and the default image when arguments are empty, then doShare sends them
 * with this object as listener. Listener callbacks post messages that handleMessage turns into
 * toasts and game callbacks.
 */
package com.weldator.game.ddz.share;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.weldator.game.net.AppUtil;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.ddz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class ShareManager implements Handler.Callback,PlatformActionListener{
	
	private static Context context;
	private static String appName;	
	private static ShareManager instance;
	private static String defaultImagePath;
	/**
	 * Decoded from the bundled drawable; WeChat chat shares use it as in-memory image data.
	 */
	private static Bitmap defaultBitmap;
	/**
	 * Last bitmap passed to saveShareImage, kept so doShare can write it again.
	 */
	private static Bitmap shareBitmap;
	public static String shareImagePath;
	
	/**
	 * Each call replaces the singleton and rewrites both image files. A failed write of the
	 * default image leaves defaultImagePath null, so shares that fall back to it carry a null
	 * path.
	 */
	public static ShareManager init(Context context, Bitmap bitmap) {
		
		instance = new ShareManager();
		
		saveShareImage(context, bitmap);
		
		Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ddz_default_share_image);
		try { 
			defaultBitmap = mBitmap;
			String strimagepath = null;
			// The file name is appended directly to the directory string, so any separator must
			// come from that string.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
				strimagepath = MainActivity.getSDCardDirectory();
				defaultImagePath = strimagepath + "defaultsi.jpg";
			} else {
				strimagepath = context.getFilesDir().getAbsolutePath();				
				defaultImagePath = strimagepath + "defaultsi.jpg";
			}
			if (strimagepath != null) {
				File pathfile = new File(strimagepath);
				pathfile.mkdirs();
			}
			File file = new File(defaultImagePath);
			// An old copy is removed so the file is recreated with the freshly compressed JPEG at
			// quality 70.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			fOut.flush();
			fOut.close();		
		} catch(Throwable e) {
			e.printStackTrace();
			defaultImagePath = null;
		}
		
		// context is stored only after the image files are written; saveShareImage uses its own
		// parameter instead.
		ShareManager.context = context;
		appName = context.getString(R.string.app_name);
		
		return instance;
	}
	
	/**
	 * Uses the application context, and any exception is printed rather than thrown.
	 */
	private static void showToast(String content) {
		try {
			Context mcontext = context.getApplicationContext();
			Toast.makeText(mcontext, content, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doShare(String platName, Platform.ShareParams sp) {
		Platform plat = ShareSDK.getPlatform(context, platName); 
		// If the local image path no longer has a file, the last share bitmap is saved again under
		// a new timestamped name and that path is used. This happens even when the missing file
		// was the default image.
		if (sp.imagePath != null) {
			if (!new File(sp.imagePath).exists()) {
				saveShareImage(context, shareBitmap);
				sp.imagePath = shareImagePath;
			}
		}
		showToast(context.getString(R.string.sharing));
		plat.setPlatformActionListener(this);		
		plat.share(sp);
	}
	
	private static void saveShareImage(Context context, Bitmap bitmap) {
		try {
			// The millisecond timestamp gives each save a fresh name ending in _sharenew.jpg.
			String strimagename = String.valueOf(System.currentTimeMillis()) + "_sharenew.jpg";						
			String strimagepath = null;
			shareBitmap =  bitmap;
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) && android.os.Environment.getExternalStorageDirectory().exists()) {					
				strimagepath = MainActivity.getSDCardDirectory();
				shareImagePath = strimagepath + strimagename;
			} else {
				strimagepath = context.getFilesDir().getAbsolutePath();				
				shareImagePath = strimagepath + strimagename;
			}
			if (strimagepath != null) {
				File pathfile = new File(strimagepath);
				pathfile.mkdirs();
			}	
			File file = new File(shareImagePath);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			fOut.flush();
			fOut.close();
		}catch (Throwable e) {
			AppUtil.logError();
			e.printStackTrace();
			shareImagePath = null;
		}
	}
	
    // extraText and remoteResPath is for WeiBo share
    public final void shareToWeibo(String extraText, String remoteResUrl, String remoteResPath) {
    	
    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
    	
        // An empty link falls back to the bundled download URL, which is also appended to the
        // default text.
        if (TextUtils.isEmpty(remoteResUrl)) {
        	remoteResUrl = "http://downloads.example/ddz/app.apk?share=1";
        }
        // A remote image URL takes priority over the local default image.
        if (!TextUtils.isEmpty(remoteResPath)) {		       
        	sp.imageUrl = remoteResPath;
        } else {
			sp.imagePath = defaultImagePath;
        }
        
		if (TextUtils.isEmpty(extraText)) {
			sp.text = context.getResources().getString(R.string.share_text) + remoteResUrl;
		} else {
			// Custom text gets a label and the link appended.
			sp.text = extraText + "地址：" + remoteResUrl;
		}
        
    	doShare(SinaWeibo.NAME, sp);
    }
        
    public final void shareToWechatMoments(String title,String extraText, String remoteResUrl, String remoteResPath) {
    	    	
    	WechatMoments.ShareParams sp = new WechatMoments.ShareParams();  
    	// Starts as an image-only share; a remote image switches it to a web-page share pointing
    	// at the link.
    	sp.shareType = Platform.SHARE_IMAGE; 
    	
        if (TextUtils.isEmpty(remoteResUrl)) {
        	remoteResUrl = "http://downloads.example/ddz/app.apk?share=1";
        }
        if (!TextUtils.isEmpty(remoteResPath)) {
			sp.shareType = Platform.SHARE_WEBPAGE;
			sp.imageUrl = remoteResPath;
			sp.url = remoteResUrl;
        } else {
			sp.imagePath = defaultImagePath;
        }
        
		if (TextUtils.isEmpty(extraText)) {
			sp.text = context.getResources().getString(R.string.share_text) + remoteResUrl;
		} else {
			sp.text = extraText;
		}
		
		if (TextUtils.isEmpty(title)) {
			// Without a title, the share text plus the link is used as the title.
			sp.title = context.getResources().getString(R.string.share_text) + remoteResUrl;
		} else {
			sp.title = title;
		}
        
        doShare("WechatMoments", sp);
    }
    
    public final void shareToWechat(String title, String extraText, String remoteResUrl, String remoteResPath) {
    	
    	Wechat.ShareParams sp = new Wechat.ShareParams();
				
		if (TextUtils.isEmpty(remoteResUrl)) {
			remoteResUrl = "http://downloads.example/ddz/app.apk?share=1";
		}
		
		if (TextUtils.isEmpty(title)) {
			sp.title = appName;
		} else {
			sp.title = title;
		}
		AppUtil.logInfo();
		if (TextUtils.isEmpty(extraText)) {
			sp.text = context.getResources().getString(R.string.share_text) + remoteResUrl;
		} else {
			sp.text = extraText;
		}
        sp.url = remoteResUrl;

        // Always a web-page share; the default image is passed as in-memory bitmap data, not as a
        // file path.
        sp.shareType = Platform.SHARE_WEBPAGE;
		if (TextUtils.isEmpty(remoteResPath)) {
			sp.imageData = defaultBitmap;
		} else {
			sp.imageUrl = remoteResPath;
		}
   	
       doShare(Wechat.NAME, sp);
    }


    public final void shareToQZone(String site, String extraText, String remoteResUrl, String remoteResPath) {
    	
    	QZone.ShareParams sp = new QZone.ShareParams();
        // This site value is replaced below by site or the app name, and that value also becomes
        // the title.
        sp.setSite(context.getString(R.string.app_name));
		if (TextUtils.isEmpty(remoteResUrl)) {
			remoteResUrl = "http://downloads.example/ddz/app.apk?share=1";
		}
        sp.titleUrl = remoteResUrl;
        if (!TextUtils.isEmpty(remoteResPath)) {		  
        	sp.imageUrl = remoteResPath;
        } else {
        	sp.imagePath = defaultImagePath;
        }
        
		if (TextUtils.isEmpty(site)) {
				site = appName;
		}
		sp.site = site;
        sp.siteUrl = remoteResUrl;

		if (TextUtils.isEmpty(extraText)) {
			sp.text = context.getResources().getString(R.string.share_text) + remoteResUrl;
		} else {
			sp.text = extraText;
		}
        sp.title = site;
        
        doShare(QZone.NAME, sp);
    }

    public final void shareToQQ(String title,String extraText, String remoteResUrl, String remoteResPath) {
        
		QQ.ShareParams sp = new QQ.ShareParams();
		if (TextUtils.isEmpty(remoteResUrl)) {
			remoteResUrl = "http://downloads.example/ddz/app.apk?share=1";
		}
		
		if (TextUtils.isEmpty(remoteResPath)) {
			sp.imagePath = defaultImagePath;
		} else {
			sp.imageUrl = remoteResPath;
		}
		
		if (TextUtils.isEmpty(extraText)) {
			 sp.text = context.getResources().getString(R.string.share_text)+remoteResUrl;
		} else {
			 sp.text = extraText;
		}
		
		if (TextUtils.isEmpty(title)) {
			 sp.title = appName;
		} else {
			 sp.title = title;
		}
		
		// The link is attached as the clickable target of the title.
		sp.titleUrl = remoteResUrl;
        
        doShare(QQ.NAME, sp);    
    }
        
    @Override
    public final boolean handleMessage(Message msg) {
        // what 1 shows msg.obj as a toast. what 2 reports a share result by arg1 (1 done, 2
        // failed, 3 cancelled). what 3 cancels notification arg1 on the NotificationManager held
        // in obj.
        switch(msg.what) {
	        case 1: {
	        	String text = String.valueOf(msg.obj);	    
	    		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	        } break;
	        case 2: {
	            switch(msg.arg1) {
		            case 1: {
		                // 成功
		            	showToast(context.getString(R.string.share_completed));
		        		// Only a successful Weibo share triggers the game's share callback.
		        		if ( ((Platform)msg.obj).getName().equals( SinaWeibo.NAME)) {
		        			MainActivity.toShareCallback();
		        		}
		            } break;
		            case 2: {
		                // 失败
		            	String expName = msg.obj.getClass().getSimpleName();
		            	if ("WechatClientNotExistException".equals(expName)
		    					|| "WechatTimelineNotSupportedException".equals(expName)) {
		            		showToast(context.getString(R.string.wechat_client_inavailable));
		            	} else if ("GooglePlusClientNotExistException".equals(expName)) {
		            		showToast(context.getString(R.string.google_plus_client_inavailable));
		            	} else if ("QQClientNotExistException".equals(expName)) {
		            		showToast(context.getString(R.string.qq_client_inavailable));
		            	} else {
		            		showToast(context.getString(R.string.share_failed));
		            	}
		            } break;
		            case 3: {
		                // 取消
		            	showToast(context.getString(R.string.share_canceled));            
		            } break;
	            }
	        } break;
	        case 3: {
                // 移除通知
                NotificationManager nm = (NotificationManager) msg.obj;
                if(nm != null) {
                    nm.cancel(msg.arg1);
                }
            } break;
        }
        // Returning false reports the message as not consumed.
        return false;
    }

    @Override
    public final void onCancel(Platform platform, int action) {
        // Posting through ShareSDK's UIHandler routes the result to handleMessage, with arg1 3
        // marking a cancel.
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;    
        UIHandler.sendMessage(msg, this);
        
        // Cancel and error both reset the game's pending share callback; completion does not.
        MainActivity.resetToShareCallback();
        Log.d("SHARE", "SHARE onCancel");
    }
    
    @Override
    public final void onComplete(Platform platform, int action,
            HashMap<String, Object> res) {
    	
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);

        Log.d("SHARE", "SHARE onComplete");
    }
    

    @Override
    public final void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();
        	Message msg = new Message();
        	msg.what = 2;
        	msg.arg1 = 2;
        	msg.arg2 = action;
        	// The error itself, not the platform, travels in obj for handleMessage to inspect.
        	msg.obj = t;
        	UIHandler.sendMessage(msg, this);
        	
        ShareSDK.logDemoEvent(4, platform);
        
        MainActivity.resetToShareCallback();

        Log.d("SHARE", "SHARE onError");
    }
    
}
