/*
 * Bridges Unity scripts to SohaSDK login, logout, payment and SMS billing, while driving Flurry
 * sessions and the GameGuardClient through the activity lifecycle. Unity calls methods such as
 * sohaLogin and sohaPay, which post a message code to handler so the SDK call runs on the thread
 * that constructed the activity; the SDK listeners reply through UnityPlayer.UnitySendMessage to
 * the object MsgObjForSH. SohaSDK is created in onCreate and must exist before onResume, onPause
 * and onDestroy, which call it without a null check.
 */
package com.fennotia.gogoonline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.callebex.security.GameGuard.GameGuardClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import vn.tormerex.game.sdk.DialogLogin;
import vn.tormerex.game.sdk.DialogPayment;
import vn.tormerex.game.sdk.SohaSDK;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * The anonymous listeners below use this field to pass the activity, because this inside them
	 * refers to the listener.
	 */
	MainActivity activity = this;
	
	public static String AndUUID;
	private Context mInstance;


	/**
	 * Stays null if the GameGuardClient constructor throws; each lifecycle method checks for that
	 * before calling it.
	 */
	private GameGuardClient mGameGuardClient = null;
	public boolean issoha ;
	
	// Flurry API key
	private static final String apiKey = "YOUR_FLURRY_API_KEY";
	
	private static final int SOHALOGIN = 0x0001;
	private static final int SOHAPAY = 0x0002;
	private static final int SOHALOGOUT = 0x0003;
	private String mAreaId;
	private String mRoleId;
	public String mchracterid;
	public String muserid;
	SohaSDK mSohaSDKNew;

	/**
	 * Reset to "-1" on login failure, the same value sent to Unity as the failure result.
	 */
	public static String sohaUid = "-1";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		
		AndUUID=AndUtility.id(mInstance);
		
		// 初始化sohasdk
		mSohaSDKNew = new SohaSDK(this);
		
		try
		{
			// A failure here is only printed, so the game keeps running without the client.
			mGameGuardClient = new GameGuardClient(mInstance, new MyGameGuardEventListener());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		Log.i("kk", AndUUID);
        
	}
	
	/**
	 * Sends the ID stored in onCreate to the System object's AndroidSDKUUID method; before
	 * onCreate has run it is null.
	 */
	public void getUUID(){
		UnityPlayer.UnitySendMessage("System","AndroidSDKUUID", AndUUID);
	}
	
	 public void setGameGuardUserId(String userid)
	{
       GameGuardClient.setUserId(userid);
	}
	 
	 
	//发送短信计费
	 public void sendDaySms(){
			//参数2：短信服务器number,发短信给这个号码进行计费
			//参数3：extrainfor 是自定义额外信息
			
			SohaSDK.sendSMS(activity, "5005", "CP1GOGO");
		}
		
		public void sendweekSms(){
			//参数2：短信服务器number,发短信给这个号码进行计费
			//参数3：extrainfor 是自定义额外信息
			SohaSDK.sendSMS(activity, "5005", "CP1GOGO1");
		}
		
	  /**
	   * Stores the four IDs and joins them with commas as the SMS extra info, so "1", "2", "3",
	   * "4" becomes "1,2,3,4".
	   */
	  public void sendSms(String sAreaId, String sRoleId ,String schracterid, String suserid)
	  {
		  
		  this.mAreaId = sAreaId;
		  this.mRoleId = sRoleId;
		  this.mchracterid = schracterid;
		  this.muserid = suserid;
		  
			//参数2：短信服务器number,发短信给这个号码进行计费
			//参数3：extrainfor 是自定义额外信息
			SohaSDK.sendSMS(activity, "5005", mAreaId + "," + mRoleId +","+ mchracterid +","+ muserid);
	  }
		
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Parameter 2 is the Flurry API key.
		FlurryAgent.onStartSession(this,apiKey);
	}
	
	@Override
	public void onResume()
	{
		// The client is resumed, and in onPause paused, before the superclass call, while SohaSDK
		// is forwarded after it in both.
		if(mGameGuardClient != null)
		{
			mGameGuardClient.resume();
		}
		super.onResume();
		mSohaSDKNew.onResume();
	}

	@Override
	public void onPause()
	{
		if(mGameGuardClient != null)
		{
			mGameGuardClient.pause();
		}
		super.onPause();
		mSohaSDKNew.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy()
	{
		if(mGameGuardClient != null)
		{
			mGameGuardClient.cleanup();
		}
		super.onDestroy();
		mSohaSDKNew.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String accessToken = null;
		
		mSohaSDKNew.onNewIntent(intent);
		
		// The token is read only to log whether it is present.
		if (intent.getExtras() != null) {
			accessToken = intent.getExtras().getString(
					"vcc.com.sohagame.EXTRA_TOKEN");
			// the token itself is not written to the log
			Log.e("stk", "accesstoken=" + (accessToken == null ? "null" : "***"));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		mSohaSDKNew.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps SOHALOGIN, SOHAPAY and SOHALOGOUT to the matching SohaSDK call; other codes are
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SOHALOGIN:
				Log.e("登陆", "被调用3");
				mSohaSDKNew.login(
						mOnLoginListener);
				
				break;
			case SOHAPAY:
				mSohaSDKNew.pay(payListener);
				break;
			case SOHALOGOUT:
				mSohaSDKNew.logout(
						mOnLogoutListener);
				break;

			default:
				break;
			}
		}
	};


	// 登陆事件
	DialogLogin.OnLoginListener mOnLoginListener = new DialogLogin.OnLoginListener() {
		// Joins both values with a comma, so "42" and "abc" arrive as "42,abc"; the button shown
		// here is hidden again after logout.
		@Override
		public void onLoginSuccessful(String accountId, String accessToken) {
			//登陆成功 拿到 accountId 和 accesstoken

			
			UnityPlayer.UnitySendMessage("MsgObjForSH", "AndroidLoginReturnData", accountId+","+accessToken);
			SohaSDK.showMysohaButton(activity);
		}

		@Override
		public void onLoginFailed() {
			Log.e("stk", "login Failed!");
			sohaUid = "-1";
			UnityPlayer.UnitySendMessage("MsgObjForSH", "AndroidLoginReturnData", "-1");
		}
	};
	// 退登事件
	DialogLogin.OnLogoutListener mOnLogoutListener = new DialogLogin.OnLogoutListener() {
		// Logging out starts a new login at once with the same login listener.
		@Override
		public void onLogoutSuccessful() {
			//注销成功 从新登录
			mSohaSDKNew.login(mOnLoginListener);
			
			SohaSDK.hideMysohaButton();
		}
	};


	// 支付事件
	DialogPayment.OnPayServerSideListener payListener = new DialogPayment.OnPayServerSideListener() {
		// Unity gets the order ID at once, while the SDK is told the transaction finished only
		// after a 3000 ms delay, on a Handler bound to the thread delivering this callback.
		@Override
		public void onPaySuccessful(final String orderId,
				final DialogPayment.OnTransactInGameListener onTransactInGameListener) {
			Log.e("stk", "paysucessful:" + orderId);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onTransactInGameListener.onFinished(orderId);
				}
			}, 3000);
			
			UnityPlayer.UnitySendMessage("MsgObjForSH", "PFSHBuySohaResultAndroid", orderId);	
		}

		// Uses the same Unity method as success, with "-1" in place of an order ID.
		@Override
		public void onPayFailed() {
			//付款失败 执行
			UnityPlayer.UnitySendMessage("MsgObjForSH", "PFSHBuySohaResultAndroid", "-1");
		}



		@Override
		public void onDismissDialog() {
		}
	};



	// unity 调取 登陆事件
	public void sohaLogin() {
		//调用登陆事件
		handler.sendEmptyMessage(SOHALOGIN);
	}

	// unity 调取 退登事件
	public void sohaLogout() {
		//调用退登事件
		handler.sendEmptyMessage(SOHALOGOUT);
	}

	// unity 调取 设置服务器id 还有角色id
	public void sohaSetAreaAndRoleId(String aAreaId,  String aRoleId) {
		// These overwrite the IDs that sendSms also sets, so whichever runs last decides the
		// stored values.
		this.mAreaId = aAreaId;
		this.mRoleId = aRoleId;
		// 调用设置服务器id 以及角色id
		mSohaSDKNew.setUserConfig(mAreaId,mRoleId);
	}

	// unity 调取 支付事件
	public void sohaPay() {
		// 调用支付
		handler.sendEmptyMessage(SOHAPAY);
	}
}
