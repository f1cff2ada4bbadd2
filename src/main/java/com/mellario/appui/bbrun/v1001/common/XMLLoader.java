/*
 * Loads layouts, views and drawables by name from a separate plugin APK. The single instance picks
 * the APK when it is created. It takes the lexicographically last matching .apk in a plugins
 * folder on external storage when that file's signatures equal the host app's, and otherwise the
 * last match in the app's files directory. A Resources object is then built over that file by
 * reflection, and every lookup resolves names against the package derived from this class's own
 * name. When no Resources could be built, lookups return null or do nothing.
 */
package com.mellario.appui.bbrun.v1001.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mellario.appui.bbrun.v1001.sdk.SkyPayPluginServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLLoader
{
    /**
     * Joined to the storage root, which ends in "/", so the folder path also ends in "/", as
     * getLatestFileFullPath requires.
     */
    public static final String APK_DIR = "/Android/data/com.mellario.pay.app/plugins/";
    private static final String CLASS_NAME = "[XMLLoader]";
    private static final MyLogger logger = MyLogger.getLogger(CLASS_NAME);
    private static XMLLoader mXmlLoader=null;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Resources mResources;
    /**
     * Empty when the class name has no version segment; all name lookups below use it.
     */
    private String PackageName="";
    private String apkPath = null;

    private XMLLoader(Context ctx)
    {
        mContext = ctx;
        PackageName = this.Get_JAR_PACKAGE_NAME();
    	apkPath = getAPKFullPath(ctx);
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        logger.info("apkPath = " + apkPath);
        // Needs apkPath, so it runs last; on failure mResources stays null and every lookup below
        // returns null or does nothing.
        mResources = getAPKResources(mContext, apkPath);
        logger.info("mResources = " + mResources);
    }
    
    /**
     * Only the first context is kept; later calls return that instance whatever ctx they pass.
     */
    public static XMLLoader getInstance(Context ctx){
        if(mXmlLoader == null)
            mXmlLoader = new XMLLoader(ctx);
        return mXmlLoader;
    }

	public View loadXmlLayout(String xmlName,String typeDef)
    {
        View v = null;
        if(null == mResources || null == mLayoutInflater)
        {
            return v ;
        }
        
        
        // Drops the first two dot-separated segments: for PACKAGENAME "a.b.c.d", prefix becomes
        // "c.d" and compare becomes "com.mellario.appui.c.d". With no dot, indexOf gives -1 and
        // substring(0) keeps the whole string.
        int dotIndex = SkyPayPluginServer.PACKAGENAME.indexOf(".");
        String prefix = SkyPayPluginServer.PACKAGENAME.substring(dotIndex+1);
        dotIndex = prefix.indexOf(".");
        prefix = prefix.substring(dotIndex+1);
        
        
        String compare = "com.mellario.appui." + prefix;

        logger.info("PackageName is " + PackageName);
        logger.info("compare is " + compare);

        if(!PackageName.startsWith(compare))
        {
            return v ;
        }
        
        try
        {
            logger.info("xmlName = " + xmlName);
            logger.info("typeDef = " + typeDef);
            logger.info("PackageName = " + PackageName);
            // An unknown name gives id 0, so getLayout throws, the exception is caught and null is
            // returned.
            int layoutId = mResources.getIdentifier(xmlName, typeDef, PackageName);
            logger.info("layoutId = " + layoutId);
            XmlResourceParser xrp = mResources.getLayout(layoutId);
            v = mLayoutInflater.inflate(xrp, null, false);
            logger.info("v is " + v);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return v;
    }
    
    public void setBackgroundByTag(View v,String childView)
    {
        View vll = findViewById( v, childView);
        logger.info("v is " + v);
        logger.info("childView is " + childView);
        logger.info("vll is " + vll);
        
        
        if( vll == null )
        {
            return ;
        }
        
        try
        {
            String backResource = (String) vll.getTag();
            logger.info("backResource = " + backResource);
            // The tag must be "bg=" plus a non-empty drawable name, so "bg=panel" loads drawable
            // "panel". A non-String tag throws ClassCastException, which is caught below.
            if(backResource!=null && backResource.startsWith("bg=") && backResource.length()>3)
            {
                logger.info("backResource change to " + backResource);
                setBackgroundDrawable(vll,backResource.replace("bg=", ""));
            }
        }
        catch(Exception e)
        {
            logger.info("set back ground by tag exception");
        }
        
    }

    /**
     * Same tag rule as the overload above, applied to the given view itself and without logging.
     */
    public void setBackgroundByTag(View childView)
    {
        if( childView == null )
        {
            return ;
        }
        
        try
        {
            String backResource = (String) childView.getTag();
            if(null != backResource 
                    && backResource.startsWith("bg=")
                    && backResource.length() > 3)
            {
                setBackgroundDrawable(childView, backResource.replace("bg=", ""));
            }
        }
        catch(Exception e)
        {
        }
    }
    
    public View findViewById(View v,String viewName)
    {    
        if(mResources!=null)
        {
            // Id 0 means no such name exists in the plugin package, and null is returned.
            int realId = mResources.getIdentifier(viewName, "id", PackageName);
            if(realId!=0)
            {
                return v.findViewById(realId);
            }
        }
        
        return null;
    }
    
    public void setBackgroundDrawable(View v,String resName)
    {
        if(mResources!=null)
        {
            try
            {
                // A missing name gives id 0; getDrawable then throws, which is caught and logged,
                // leaving the background unchanged.
                int resId = mResources.getIdentifier(resName, "drawable", PackageName);
                logger.info("resId = " + resId);
                Drawable drawable = mResources.getDrawable(resId);
                v.setBackgroundDrawable(drawable);
            }
            catch(Exception e)
            {
                logger.info("set back ground Drawable exception");
            }
        }
    }

    public Drawable getDrawable(String resName)
    {
        if(mResources!=null)
        {
            try
            {
                int resId = mResources.getIdentifier(resName, "drawable", PackageName);
                return mResources.getDrawable(resId);
            }
            catch(Exception e)
            {
            }
        }
        return null;
    }
    /**
     * Failures are silent and leave the image as it was.
     */
    public void setImageDrawable(ImageView v,String resName)
    {

        if(mResources!=null)
        {
            try
            {
                int resId = mResources.getIdentifier(resName, "drawable", PackageName);
                Drawable drawable = mResources.getDrawable(resId);
                v.setImageDrawable(drawable);
            }
            catch(Exception e)
            {
            }
        }
        
    }
    
    /**
     * The pattern's dots match any character, and its greedy start reaches the last "v"/"V" plus
     * four digits. This class gives "com.mellario.appui.bbrun.v1001", and replaceAll strips
     * ".v1001" to leave "com.mellario.appui.bbrun". No match gives "".
     */
    public static String Get_JAR_PACKAGE_NAME()
    {
        String packageName = null;
        Pattern pn = Pattern.compile(".*.(v|V)[0-9]{4}");
        Matcher matcher = pn.matcher(XMLLoader.class.getName());
        
        if(matcher.find()) {
            packageName = matcher.group(0);
        }
        if(packageName == null || packageName.length() <= 0)
        {
            return "";
        }
        return packageName.replaceAll(".(v|V)[0-9]{4}", "");
        
    }
    
    private String getAPKFullPath(Context context)
    {
        String sdCardFullPath = this.getSd_CardPath();
        
        String GameInstallPath = context.getFilesDir()
            .getAbsolutePath() + File.separator;
        
        String packageFullPath = GameInstallPath;
        
        // Tried only when external storage is mounted; an APK there that fails the signature check
        // falls through to the search below.
        if (sdCardFullPath != null)
        {
            packageFullPath = sdCardFullPath + APK_DIR;
            packageFullPath = getLatestFileFullPath(packageFullPath, Get_JAR_PACKAGE_NAME());
            // Any app may write to the sd card: an APK there is taken only when the game's key signed it.
            if (packageFullPath != null && isSignedByGame(context, packageFullPath))
            {
                return packageFullPath;
            }
        }

        if (context != null && GameInstallPath != null)
        {
            // The files directory is searched with the same name rule; the result is null when
            // nothing there matches.
            packageFullPath = getLatestFileFullPath(GameInstallPath, Get_JAR_PACKAGE_NAME());
        }
        else
        {
            packageFullPath = null;
        }
        return packageFullPath;
    }

    /**
     * Returns dirPath plus the lexicographically last name that starts with fileName and ends in
     * ".apk". For example, "x_2.apk" beats "x_10.apk" because '2' sorts after '1'. The result is
     * null when the folder is missing, empty or has no match.
     */
    private String getLatestFileFullPath(String dirPath, String fileName)
    {
        String s = null;
        File dirFile = new File(dirPath);
        String[] files = dirFile.list();
        String latestFileName = null;
        if(files == null || files.length == 0)return s;
        Arrays.sort(files);
        for (String string : files)
        {
            if (string.startsWith(fileName) && string.endsWith(".apk"))
            {
                latestFileName = string;
            }
        }
        if (latestFileName != null)
        {
            s = dirPath + latestFileName;
        }
        return s;
    }

    /**
     * True only when the archive has at least one signature and its array equals the host
     * package's element by element, in order; any exception gives false.
     */
    private boolean isSignedByGame(Context context, String apkPath)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo game = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return apk != null && apk.signatures != null && apk.signatures.length > 0
                    && Arrays.equals(apk.signatures, game.signatures);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    private String getSd_CardPath()
    {
        String sdCardPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            sdCardPath = Environment.getExternalStorageDirectory() + "/";
        }
        return sdCardPath;
    }
    
    /**
     * Creates an AssetManager by reflection and calls its hidden addAssetPath with the APK path.
     * It then builds Resources with the host's display metrics and configuration, so qualifiers
     * such as density resolve as they do for the host. Any failure prints the trace and returns
     * null.
     */
    private Resources getAPKResources(Context context, String apkPath)
    {
    	Resources res = null;
    	
        try
        {
            Class<?> class_AssetManager = Class.forName("android.content.res.AssetManager");
            Object assetMag = class_AssetManager.newInstance();

            Method method_addAssetPath = class_AssetManager.getDeclaredMethod("addAssetPath", String.class);
            method_addAssetPath.invoke(assetMag, apkPath);

            Class<?> class_Resources = Resources.class;
            Resources res0 = context.getResources();
            Constructor<?> constructor_Resources = class_Resources.getConstructor(class_AssetManager,
                        res0.getDisplayMetrics().getClass(), res0.getConfiguration().getClass());
            res = (Resources) constructor_Resources.newInstance(assetMag,
                        res0.getDisplayMetrics(), res0.getConfiguration());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }
    
    /**
     * 从assets里面读取apk包
     * @param fileName
     * @param path
     */
    public boolean retrieveApkFromAssets(String fileName, String path) 
    {
		boolean bRet = false;

		// Reads from the plugin APK's assets, so mResources must be non-null.
		try (InputStream is = mResources.getAssets().open(fileName)) {
			File file = new File(path);
			file.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				byte[] temp = new byte[1024];
				int i = 0;
				// Copies in 1 KB chunks until read reports end of stream.
				while ((i = is.read(temp)) > 0) {
					fos.write(temp, 0, i);
				}
			}
			// Reached only once the whole asset is written; any IOException, such as a missing
			// asset, leaves the result false.
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
}
