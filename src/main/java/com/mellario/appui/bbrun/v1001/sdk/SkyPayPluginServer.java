/*
 * Shows a purchase confirmation screen for one pay point of an order. startAppUI accepts the order
 * only when the host package name is null or equals PACKAGENAME. It pulls the payPointNum value
 * out of the order string and hands it to payRelative, which loads one of three layouts through
 * XMLLoader into the shared mainView field and fills in its artwork or hint text. startAppUI then
 * styles that view, attaches the caller's listeners to its close and confirm buttons and makes it
 * the activity's content. The method is synchronized because mainView and the button fields are
 * instance state written by both methods.
 */
package com.mellario.appui.bbrun.v1001.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mellario.appui.bbrun.v1001.common.MyLogger;
import com.mellario.appui.bbrun.v1001.common.XMLLoader;

/**
 *宣布要叫用手机支付的类，这个类作为手机支付的启动接口。
 */
public class SkyPayPluginServer
{
  /**
   * Tag given to MyLogger so this class's log lines can be told apart.
   */
  private static final String CLASS_NAME = "[SkyPayPluginServer]";
  private static MyLogger logger = MyLogger.getLogger(CLASS_NAME);
  /**
   * An activity whose package name equals this value, or is null, gets the pay screen; any other
   * gets -1 from startAppUI.
   */
  public static final String PACKAGENAME = "com.raldato.bbrun";
  private Activity mActivity;
  private String mOrderInfo;
  /**
   * Root of the layout chosen by payRelative. It stays null until a known pay point is seen, and a
   * later call with an unknown pay point leaves the previous layout in place.
   */
  private View mainView;
  private ImageButton mConfirmBtn;
  private ImageButton mCancelBtn;
  private XMLLoader loader;
  /**
   * Hint and service-text labels, set only for pay points that use the game_dialog_charge_confirm
   * layout.
   */
  private TextView View_buy_info = null;
  private TextView View_sky_info = null;
  
   /**
   * 开始支付界面
   * @param context
   * @param handler
   * @param orderInfo
   * @param confrimBtn
   * @param cancelBtn
   * @return 包名不匹配返回-1;否则返回0
   */
  public synchronized int startAppUI(Activity context, Handler handler, String orderInfo, OnClickListener confrimBtn, OnClickListener cancelBtn) {
    logger.info("start app ui");
    mOrderInfo = orderInfo;
    mActivity = context;
    String packname = mActivity.getPackageName();
    if ((packname == null)	|| (packname.equals(PACKAGENAME)))
    {
    	// Keeps the display awake while this activity's window shows the pay screen.
    	mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	loader = XMLLoader.getInstance(context);
    	//得到付费点信息
    	String orderId = mOrderInfo.substring(mOrderInfo.indexOf("payPointNum=")+("payPointNum=").length());
    	orderId=orderId.substring(0, orderId.indexOf("&"));
    	logger.info("payPointNum is " + orderId);
    	
    	// Must run before the null check below, since payRelative is the only place mainView is
    	// assigned.
    	payRelative(loader,orderId);
    	if (mainView != null)
    	{
    		// These three tags are styled on whichever layout was loaded, after payRelative has
    		// applied the tags specific to that layout.
    		loader.setBackgroundByTag(mainView, "background");
    		loader.setBackgroundByTag(mainView, "image_view_pay_dialog_close");
    		loader.setBackgroundByTag(mainView, "image_view_pay_dialog_confirm");
    		// The close and confirm buttons are looked up by id name in whichever layout was loaded, so
    		// every layout must carry both ids.
    		mCancelBtn = (ImageButton)loader.findViewById(mainView, "image_view_pay_dialog_close");
    		mCancelBtn.setOnClickListener(cancelBtn);
    		mConfirmBtn = (ImageButton)loader.findViewById(mainView, "image_view_pay_dialog_confirm");
    		mConfirmBtn.setOnClickListener(confrimBtn);
    		logger.info("set Content View");
    		// Replaces the activity's whole content with the pay screen rather than overlaying it.
    		mActivity.setContentView(mainView);
    	}
    	else
    	{
    		// Reached only when no call so far has passed a pay point that payRelative knows; 0 is
    		// still returned in that case.
    		logger.info("mainView = null");
    	}
    	return 0;
    }
    else
		return -1;
  }
  
  /**
   * Picks a layout by pay point number using string equality, so "016" or " 16" matches nothing.
   * Numbers 15 and 19 use the gift layout and 20 to 25 the stage layout, and those branches differ
   * only in which tagged backgrounds are set. Numbers 16 to 18, 26 to 29 and 31 use the game
   * layout and write its hint and service texts directly. Any other number leaves mainView
   * untouched.
   */
  private void payRelative(XMLLoader loader, String Num){
	  if (Num.equals("15")){
		  	mainView = loader.loadXmlLayout("gift_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_advanced");
			loader.setBackgroundByTag(mainView, "hint_advanced");
	  } else if (Num.equals("19")) {
		  	mainView = loader.loadXmlLayout("gift_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_brilliant");
			loader.setBackgroundByTag(mainView, "hint_brilliant");
	  } else if (Num.equals("16")){
		  	mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	// Both labels are looked up again in the newly loaded layout, so on this branch the
		  	// fields point into the current mainView.
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("体力不够需要消耗1颗心心本次将获得60颗心心一次收取6元信息费（不含通信费）。");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  } else if (Num.equals("17")){
		  	mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("升级技能需要消耗钻石本次将获得60颗钻石一次收取6元信息费（不含通信费）。");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  } else if (Num.equals("18")){
		  	mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("升级装备需要消耗金币本次将获得60000金币一次收取6元信息费（不含通信费）。");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  } else if (Num.equals("20")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "titile_comment");
			loader.setBackgroundByTag(mainView, "hint_comment");
	  } else if (Num.equals("21")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_summer");
			loader.setBackgroundByTag(mainView, "hint_summer");
	  } else if (Num.equals("22")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_autumn");
			loader.setBackgroundByTag(mainView, "hint_autumn");
	  } else if (Num.equals("23")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_winter");
			loader.setBackgroundByTag(mainView, "hint_winter");
	  } else if (Num.equals("24")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_share");
			loader.setBackgroundByTag(mainView, "hint_share");
	  } else if (Num.equals("25")){
		  	mainView = loader.loadXmlLayout("stage_dialog_charge_confirm", "layout");
		  	loader.setBackgroundByTag(mainView, "title_reborn");
		  	loader.setBackgroundByTag(mainView, "hint_reborn");
	  }
	  else if (Num.equals("26")){
		    mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	// Pay points 26 to 29 show a fixed promotional price-and-amount sentence instead of
		  	// the consumption hint used by 16 to 18.
		  	View_buy_info.setText("限时促销期间，您仅需支付4.0元便可立刻获得40颗钻石！");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  }else if (Num.equals("27")){
		    mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("限时促销期间，您仅需支付6.0元便可立刻获得70颗钻石！");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  }else if (Num.equals("28")){
		    mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("限时促销期间，您仅需支付8.0元便可立刻获得110颗钻石！");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  }else if (Num.equals("29")){
		    mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	View_buy_info.setText("限时促销期间，您仅需支付10.0元便可立刻获得160颗钻石！");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  }else if (Num.equals("31")){
		    mainView = loader.loadXmlLayout("game_dialog_charge_confirm", "layout");
		  	View_buy_info = ((TextView)loader.findViewById(mainView, "text_view_charge_hint"));
		  	View_sky_info = ((TextView)loader.findViewById(mainView, "text_view_tel"));
		  	// Pay point 31 shows a one-yuan test charge message.
		  	View_buy_info.setText("测试支付，仅需1元！");
		  	View_sky_info.setText("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ");
	  }
  }
}
