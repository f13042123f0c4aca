/*
 * Connects a cocos2d-x game's native code to the Matrix game-center SDK for login, account
 * switching, payment, player statistics and exit. The static entry points store their arguments in
 * static fields and post a message code to the inherited handler. myhandleMessage switches on
 * those codes, builds an Intent or event map from the stored fields and passes it to Matrix. SDK
 * replies arrive in IDispatcherCallback objects that update the same fields and raise boolean
 * flags, which myGlThread drains by calling native methods. The start, restart, resume, pause,
 * stop and destroy steps are forwarded to Matrix after the base class runs them.
 */
package org.cocos2dx.tests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class TestsDemo extends Cocos2dxActivity {
	private static final String TAG = "360New";
	static final int HANDLE_ALI_PAY = 10000;
	static String g_appId = "YOUR_APP_ID";
	
	/**
	 * These are the message codes posted to the inherited handler and matched in myhandleMessage;
	 * the Alipay, platform and client-version codes reach cases that take no action.
	 */
	private static final int HANDLE_openQudaoLoginWindow = -2;
	private static final int HANDLE_openQudaoChongzhi = -3;
	private static final int HANDLE_openQudaoError = -4;
	private static final int HANDLE_openQudaoLogout = -5;
	private static final int HANDLE_openQudaoPlatForm = -7;
	private static final int HANDLE_openQudaoExitPage = -8;
        private static final int HANDLE_openQudaoExitPage_force=-9;
	private static final int HANDLE_CHECK_CLIENT_VRSION = -1;
        private static final int HANDLE_openQudaoChongzhiError=-6;
        private static final int HANDLE_openQudaoSubmit_Info=-10;
	static final int HANDLE_ALI_PAY_AGUS = 10001;
	/**
	 * Set in onCreate, and used by the SDK callbacks to reach the activity from anonymous classes.
	 */
	public static TestsDemo mDemo;
	/**
	 * g_sid receives the access token after an SDK login, g_uid comes from setParms and is cleared
	 * on login, and g_token is used for payment; myGlThread passes g_sid, g_uid and g_nick to
	 * native code.
	 */
	static String g_sid = "";
	static String g_uid = "";
	static String g_nick = "";
	static String g_token = "";
	/**
	 * Payment request stored by openQudaoChongzhi. The recharge case decodes it as UTF-8 in the
	 * form orderId@notifyUrl, optionally followed by ##productName.
	 */
	static byte[] g_serial = null;
	static String g_91SerialStr = null;
	static int payCode = -1;

	/**
	 * Player profile filled by openQudaoChongzhi (decoded strings) and by sendUSERInfos (parsed
	 * numbers); the pay and submit-info code reads whatever the latest of those calls left.
	 */
	static String g_userId;
	static String g_userName;
	static String g_partyname;
	static int g_count;
	static String g_lv;
	static String g_servername;
	static String g_balance;
	static String g_vip;
	static int g_carrer;
	static int g_level;
	static int g_power;
	static String g_carrer_str;
	static String g_sex;
	static int g_balancenum;
	static String g_jiazuTitle_str;
	static int g_jiazuId;
	static int g_jiazuTitle;
	static String upLoadInfoType;
    /**
     * Rebuilt on each sendUSERInfos call.
     */
    static Vector<PlayerReleation> playerReleations = new Vector<PlayerReleation>();

	static byte[] g_orderIdBytes = null;
	public static int ALIPAY_RESULT_ERROR = 1;
	public static int ALIPAY_RESULT_NOT_INSTALL = 2;

	/**
	 * Set by callbacks and handler cases and consumed by myGlThread, which clears each flag before
	 * the matching native call, so each raise leads to one call.
	 */
	private static boolean isNeedqudaoSdkCheckClientVersionFinish = false;
	private static boolean isNeedqudaoSdkLoginSuccess = false;
	private static boolean isNeedqudaoSdkQudaoChongzhiFinish = false;
	static String payDes;

	static {
		// The libraries load when the class initializes, so the native methods below can resolve
		// before any of them is called; a missing library throws UnsatisfiedLinkError and the
		// class cannot initialize.
		System.out.println("==========find library===============");

		System.loadLibrary("cocos2d");
		System.out.println("==========find cocos2d===============");

		System.loadLibrary("cocosdenshion");
		System.out.println("==========find cocosdenshion===============");


		System.loadLibrary("tests");
		System.out.println("==========find test===============");
	}

	public static native void sqageAlipayResult(int result);

	private static native void leaveThirdPlatform();

	private static native void setAlipayInstall(int intall);

	private static native void qudaoSdkCheckClientVersionFinish();

	private static native void qudaoSdkQudaoChongzhiFinish();

	/**
	 * Called from myGlThread with g_sid, g_uid and g_nick as they stand when the flag is drained.
	 */
	private static native void qudaoSdkLoginSuccess(String sid, String uid,
			String nick);

	private static native void qudaoSdkQudaoChongzhiState(String access_token,
			String qihoo_user_id, int result);

	/**
	 * Receives an empty string before the login and switch screens open, and the error code string
	 * for HANDLE_openQudaoError.
	 */
	private static native void enterMieshiLogin(String data);

	/**
	 * Only message 1 is handled. The memo text is located between "memo=" and ";result=", but the
	 * substring is thrown away. A reply without those markers gives a bad index, and the exception
	 * is caught and printed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// A payload that is not a String throws ClassCastException here and is caught by
				// the outer try; a null payload makes indexOf throw inside case 1, and the inner
				// catch handles it.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1:
					try {
						String memo = "memo=";
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						int imemoEnd = strRet.indexOf(";result=");
						strRet.substring(imemoStart, imemoEnd);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Nothing is posted while g_context is null.
	 */
	public static void installAlipay() {
		if (g_context != null) {
			System.out.println("------installAlipay------");
			Message msg = new Message();
			msg.what = HANDLE_ALI_PAY_AGUS;
			handler.sendMessage(msg);
		}
	}

        /**
         * Matrix.destroy runs after the base teardown; myDestroy repeats the same two steps.
         */
        @Override
	protected void onDestroy() {
		super.onDestroy();
		Matrix.destroy(this);
	}
        
    @Override
    protected void myDestroy() {
          super.onDestroy();
          Matrix.destroy(this);
	}

        @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("================TestsDemo::onCreate() =============");
		// mDemo is set before Matrix.setActivity because mSDKCallback, registered by that call,
		// reaches the activity through mDemo.
		mDemo = this;

		Matrix.setActivity(this, mSDKCallback,false);
	}

	/**
	 * Stores the order bytes and posts only when g_context is set; otherwise g_orderIdBytes keeps
	 * its old value.
	 */
	public static void sqageAlipay(final byte[] orderIdBytes) {

			if (g_context != null) {
				g_orderIdBytes = orderIdBytes;
				Message msg = new Message();
				msg.what = HANDLE_ALI_PAY;
				handler.sendMessage(msg);
				
			}
		
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The inherited GL view is paused together with Matrix, and onResume resumes both in the
		// same order.
		mGLView.onPause();
		Matrix.onPause(this);
		System.out.println("================TestsDemo::onPause() =============");
	}

	@Override
	protected void onResume() {
		super.onResume();

		mGLView.onResume();
		Matrix.onResume(this);
		System.out.println("================TestsDemo::onResume() =============");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Matrix.onRestart(this);
		System.out.println("================TestsDemo::onRestart() =============");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Matrix.onStart(this);
		System.out.println("================TestsDemo::onStart() =============");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Matrix.onStop(this);
		System.out.println("================TestsDemo::onStop() =============");
	
	}

	/**
	 * Flags are drained in a fixed order: version check, then login, then recharge finish. Login
	 * uses the field values at drain time, so a callback that overwrites them before this runs
	 * wins.
	 */
	@Override
	public void myGlThread() {
		if (isNeedqudaoSdkCheckClientVersionFinish == true) {
			isNeedqudaoSdkCheckClientVersionFinish = false;
			qudaoSdkCheckClientVersionFinish();
		}
		if (isNeedqudaoSdkLoginSuccess == true) {
			isNeedqudaoSdkLoginSuccess = false;
			qudaoSdkLoginSuccess(g_sid, g_uid, g_nick);
			System.out.println("[myGlThread]g_uid="
					+ g_uid + " nick=" + g_nick);
		}

		if (isNeedqudaoSdkQudaoChongzhiFinish == true) {
			isNeedqudaoSdkQudaoChongzhiFinish = false;
			qudaoSdkQudaoChongzhiFinish();
		}

	}

	/**
	 * Opens the SDK screen with function code 2050 and an empty background picture; the button the
	 * user picks is reported to mQuitCallback.
	 */
	protected void doSdkQuit(boolean isLandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putInt("function_code", 2050);
		bundle.putString("ui_background_pictrue", "");
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(this, intent, mQuitCallback);
	}

	/**
	 * Requests the login screen with code 257. getSwitchAccountIntent differs only by using code
	 * 258 and by leaving out show_autologin_switch.
	 */
	private Intent getLoginIntent(boolean isLandscape) {
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandscape);
		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", false);
		return intent;
	}

	private Intent getSwitchAccountIntent(boolean isLandscape) {
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandscape);
		intent.putExtra("function_code", 258);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("hide_wellcom", false);
		return intent;
	}

	/**
	 * Runs the action for each posted code, reading the static fields that the posting entry point
	 * stored just before. Parse errors in these cases are not caught here.
	 */
	@Override
	protected void myhandleMessage(Message msg) {
		switch (msg.what) {
               case HANDLE_openQudaoSubmit_Info:{
               // Builds the statistics event from the fields sendUSERInfos just parsed. zoneid is
               // always 0 and balanceid 1, and g_vip must be a decimal string, or Integer.parseInt
               // throws out of the handler.
               HashMap<String, Object> eventParams = new HashMap<String, Object>();  
               eventParams.put("type", upLoadInfoType);  
            eventParams.put("zoneid", 0);    
            eventParams.put("zonename", g_servername);  
            eventParams.put("roleid", g_userId);  
            eventParams.put("rolename", g_userName); 
            eventParams.put("professionid", g_carrer);  
            eventParams.put("professinon", g_carrer_str); 
            eventParams.put("gender", g_sex);
            eventParams.put("rolelevel", g_level);
            eventParams.put("power", g_power);
            eventParams.put("vip", Integer.parseInt(g_vip));
            eventParams.put("balanceid", 1);
            eventParams.put("balancename", "银两");
            eventParams.put("balancenum", g_balancenum);    
            eventParams.put("partyid", g_jiazuId);   
            eventParams.put("partyname", g_partyname);  
            eventParams.put("partyroleid", g_jiazuTitle);  
            eventParams.put("partyrolename", g_jiazuTitle_str);  
	
            // Each relation goes into the event's "relations" list, read from a copy of the list
            // as sendUSERInfos may refill it meanwhile. nexusid is never filled in by
            // sendUSERInfos, so it keeps the default 0.
            ArrayList<HashMap<String, Object>> relations = new ArrayList<HashMap<String, Object>>();
            for(Object o : playerReleations.toArray()){
                PlayerReleation tmp = (PlayerReleation)o;
                HashMap<String, Object> relation = new HashMap<String, Object>();
                relation.put("roleid", tmp.playerId);
                relation.put("intimacy", tmp.intimacy);
                relation.put("nexusid", tmp.nexusid);
                relation.put("nexusname", tmp.nexusname);
                relations.add(relation);
            }
            eventParams.put("relations", relations);
            Matrix.statEventInfo(this, eventParams) ;
		}
			break;
                case HANDLE_openQudaoExitPage_force:{
                    this.exitMyApp(false);
                }
                break;
                case HANDLE_openQudaoExitPage:{
                    System.out.println("-----HANDLE_openQudaoExitPage------");
                    this.doSdkQuit(true);
                }
			break;

		case HANDLE_ALI_PAY:

			break;
		case HANDLE_ALI_PAY_AGUS:

			break;
                case HANDLE_openQudaoLogout:{
                // The switch-account result goes to the same callback that mSDKCallback uses when
                // the SDK starts a switch itself.
                this.enterMieshiLogin("");
                Intent intent = getSwitchAccountIntent(true);
                Matrix.invokeActivity(this, intent, mAccountSwitchCallback);

        }
			break;
		case HANDLE_openQudaoError:{
                    // msg.obj must be a String; the cast throws ClassCastException otherwise.
                    String code = (String) (msg.obj);
                    this.enterMieshiLogin(code);
                  }
			break;

		case HANDLE_openQudaoChongzhi: {
			String orderIdAndUrl = "";

			try {
				// If g_serial is null the String constructor throws, and the empty catch leaves
				// orderIdAndUrl empty, so the early return below runs.
				orderIdAndUrl = new String(g_serial, "UTF-8");

			} catch (Exception e) {
			}
			System.out
					.println("--HANDLE_openQudaoChongzhi--orderIdAndUrl=" + orderIdAndUrl);

			if (orderIdAndUrl == null || orderIdAndUrl.equals("")) {
				System.out.println("-----myhandleMessage[orderIdAndUrl==null]------");
				return;
			}

			// g_serial must contain '@'. For A1@u##P, orderId is A1 and url is u. Without '@',
			// indexOf gives -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
			String orderId = orderIdAndUrl.substring(0,
					orderIdAndUrl.indexOf("@"));
			String url = orderIdAndUrl.substring(
					orderIdAndUrl.indexOf("@") + 1).split("##")[0];
			System.out.println("--HANDLE_openQudaoChongzhi--orderId=" + orderId
					+ ",url=" + url + "g_userName=" + g_userName + ",g_userId="
					+ g_userId);
                      // args splits the whole string, so A1@u##P gives [A1@u, P]: a second part
                      // sets rate 1 and product_name P. With no ## there is a single element, rate
                      // is 50 and the default product name is used.
                      String[] args = orderIdAndUrl.split("##");

			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", true);
                        // access_token and qihoo_user_id carry g_token and g_uid as last set by
                        // setParms or by the login callbacks, which clear g_uid; amount is g_count
                        // as a decimal string.
                        bundle.putString("access_token", g_token);
			bundle.putString("qihoo_user_id", g_uid);
			bundle.putString("amount", Integer.toString(g_count));
                        if(args.length > 1){
                            bundle.putString("rate", "1");
                        }
                        else{
                          bundle.putString("rate", "50");
                        }
			bundle.putString("product_name", args.length > 1 ? args[1] :"忘仙银两");
			bundle.putString("product_id", g_appId);
			bundle.putString("notify_uri", url);
			bundle.putString("app_name", "忘仙OL");
			bundle.putString("app_user_name", g_userName);
			bundle.putString("app_user_id",  g_userId);
			bundle.putString("app_order_id", orderId);
                        // The order id goes into both app_order_id and app_ext_1; the result is
                        // reported to mPayCallback.
                        bundle.putString("app_ext_1",orderId);
			bundle.putString("pay_type_default", "支付宝");

			bundle.putInt("function_code", 1025);
			
			Intent intentPay = new Intent(this, ContainerActivity.class);
			intentPay.putExtras(bundle);
                        
  		Matrix.invokeActivity(this, intentPay, mPayCallback);
                       	
		}
			break;
              case HANDLE_openQudaoChongzhiError:{
                  // Only the flag is raised, so qudaoSdkQudaoChongzhiFinish is called on the next
                  // myGlThread pass.
                  isNeedqudaoSdkQudaoChongzhiFinish = true;
             }
                        break;
		case HANDLE_openQudaoLoginWindow: {
			System.out.println("--HANDLE_openQudaoLoginWindow=");
			   this.enterMieshiLogin("");
                           Intent intent = getLoginIntent(true);
                           // The login result is reported to mLoginCallback.
                           Matrix.execute(this, intent, mLoginCallback);	
		}
			break;
		case HANDLE_openQudaoPlatForm:

			break;
		case HANDLE_CHECK_CLIENT_VRSION:
			break;
		
		default:
			break;
		}

	}

	/**
	 * Adds role and server fields to the pay request that the recharge case sends. g_lv must parse
	 * as int, and g_balance as long, which is then cast to int (4294967297 becomes 1); a null or
	 * non-numeric value throws NumberFormatException.
	 */
	protected Intent getPayIntent(String orderId, String url) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", true);
		bundle.putString("qihoo_user_id", g_uid);
		bundle.putString("amount", Integer.toString(g_count));
		bundle.putString("product_name", "忘仙银两");
		bundle.putString("product_id", g_appId);
		bundle.putString("notify_uri", url);
		bundle.putString("app_name", "忘仙OL");
		bundle.putString("app_user_name", g_userName);
		bundle.putString("app_user_id", g_userId);
		bundle.putString("app_order_id", orderId);
		bundle.putString("pay_type_default", "支付宝");
		bundle.putInt("function_code", 1025);

		bundle.putInt("PRODUCT_COUNT", 1);
		bundle.putString("SERVER_ID", "1");
		bundle.putString("SERVER_NAME", g_servername);
		bundle.putInt("EXCHANGE_RATE", 50);
		bundle.putString("GAMEMONEY_NAME", "银两");
		bundle.putString("ROLE_ID", g_userId);
		bundle.putString("ROLE_NAME", g_userName);
		bundle.putInt("ROLE_GRADE", Integer.parseInt(g_lv));
		bundle.putInt("ROLE_BALANCE", (int) Long.parseLong(g_balance));
		bundle.putString("ROLE_VIP", g_vip);
		bundle.putString("ROLE_USERPARTY", g_partyname);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	static void qudaoSdkCheckClientVersion() {
		if (g_context != null) {
			Message msg = new Message();
			msg.what = HANDLE_CHECK_CLIENT_VRSION;
			handler.sendMessage(msg);
		}
	}
        
        /**
         * Reads a flat array in fixed order: 14 entries for g_servername through g_jiazuTitle_str
         * as assigned below, then a group count. Each group is a size followed by that many
         * (player id, intimacy, nexusname) triples, and the upload type comes last. One group of
         * two relations needs 14 + 1 + 1 + 6 + 1 = 23 entries. An empty array changes nothing. A
         * short array or a bad number throws out of the method, leaving the fields partly updated
         * and nothing posted.
         */
        static void sendUSERInfos(String[] infos){
            if(infos.length > 0){
                int index =0;
                
                g_servername = infos[index ++];
                g_userId = infos[index ++];
                g_userName = infos[index ++];
                g_carrer = Integer.parseInt(infos[index ++]);
                g_carrer_str = infos[index ++];
                g_sex = infos[index ++];
                // Old relations are removed before any new one is read, so they are gone even if
                // parsing fails later.
                playerReleations.removeAllElements();
                g_level = Integer.parseInt(infos[index ++]);
                g_power = Integer.parseInt(infos[index ++]);
                g_vip = infos[index++];
                g_balancenum = Integer.parseInt(infos[index++]);
                // The id is read as long and cast to int, which keeps only the low 32 bits:
                // 4294967297 becomes 1. Player ids below are handled the same way.
                g_jiazuId = (int) Long.parseLong(infos[index++]);
                g_partyname = infos[index++];
                g_jiazuTitle = Integer.parseInt(infos[index++]);
                g_jiazuTitle_str = infos[index++];
                int relationsize = Integer.parseInt(infos[index++]);
                PlayerReleation tmp;
		for(int i = 0;i < relationsize;++i){
                    int tmpSize  = Integer.parseInt(infos[index++]);
                    for(int j = 0;j < tmpSize;++j){
                         tmp = new PlayerReleation();
                         tmp.playerId  = (int) Long.parseLong(infos[index++]);
                         tmp.intimacy  = Integer.parseInt(infos[index++]);
                         tmp.nexusname = infos[index++];
                         playerReleations.add(tmp);
                    }
                }
		upLoadInfoType = infos[index++];                
		// The message is posted only after the whole array has parsed. Unlike the other entry
		// points, this one posts without checking g_context.
		Message msg = new Message();
		msg.what = HANDLE_openQudaoSubmit_Info;
		handler.sendMessage(msg);
            }
        }
        
	static void openQudaoLoginWindow() {
		if (g_context != null) {
			Message msg = new Message();
			msg.what = HANDLE_openQudaoLoginWindow;
			handler.sendMessage(msg);
		}
	}
	
        static void openPlatForm() {
		if (g_context != null) {
			Message msg = new Message();
			msg.what = HANDLE_openQudaoPlatForm;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Decodes the seven profile arrays as UTF-8, then stores serial and count and posts the
	 * recharge message. Only UnsupportedEncodingException is caught, so a null array throws
	 * NullPointerException before anything is posted. When g_context is null, nothing is stored.
	 */
	static void openQudaoChongzhi(final byte[] serial, int count,
			byte[] userId, byte[] userName,byte[] balance,byte[] vip,byte[] lv,byte []partyname,byte[] servername) {
		if (g_context != null) {
                            try{
			    String userIdStr ;
			    String userNameStr ;
			    String  balanceStr;
			    String  vipStr ;
                            String lvStr ;
                            String partynameS;
                            String servernameS;
			    userIdStr = new String(userId, "UTF-8");
			    userNameStr = new String(userName, "UTF-8");
                            balanceStr = new String (balance,"UTF-8");
                            vipStr = new String( vip,"UTF-8");
                            lvStr = new String(lv, "UTF-8");
			    partynameS = new String(partyname, "UTF-8");
			    servernameS = new String(servername, "UTF-8");
			   
			    g_userId = userIdStr;
			    g_userName = userNameStr;
                            g_balance = balanceStr;
                            g_vip = vipStr;
                            g_lv = lvStr;
                            g_partyname = partynameS;
                            g_servername = servernameS;
		        } 
                        catch (UnsupportedEncodingException e) {
			System.out.println("TestsDemo --setParms exception="
					+ e.toString());
			e.printStackTrace();

                       } 
                        System.out.println("TestsDemo --openQudaoChongzhi[g_userId="
		                                + g_userId + "g_userName=" + g_userName);
		     // The array reference is kept and decoded later by the handler, so its contents at
		     // handling time are what is used.
		     g_serial = serial;
	             g_count = count;
		    Message msg = new Message();
                    msg.what = HANDLE_openQudaoChongzhi;
                    handler.sendMessage(msg);
                   System.out.println("----openQudaoChongzhi---");

		}
	}

	static void openQudaoLogout() {
		if (g_context != null) {
			Message msg = new Message();
			msg.what = HANDLE_openQudaoLogout;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Works without g_context, unlike the posting entry points. A null array throws
	 * NullPointerException, which is not caught.
	 */
	static void setParms(byte[] qihooId, byte[] token) {
		
		try {
			g_uid = new String(qihooId, "UTF-8");
                        g_token = new String(token,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("TestsDemo --setParms exception="
					+ e.toString());
			e.printStackTrace();
		}

		System.out.println("TestsDemo --setParms[g_uid=" + g_uid + " g_userId="
				+ g_userName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * getString throws JSONException for a missing key. The flag is raised before avatar is read,
	 * so a result that lacks only avatar still throws but leaves the flag raised.
	 */
	private void getTrialsInfo(JSONObject resultJson) throws JSONException {
		g_nick = resultJson.getString("name");
		g_uid = resultJson.getString("id");
		g_sid = "";
		isNeedqudaoSdkLoginSuccess = true;
		resultJson.getString("avatar");
	}

	/**
	 * A reply is skipped when isCancelLogin reports a cancel. Otherwise g_sid takes the token even
	 * when it is null. g_nick is not changed, so myGlThread passes the earlier nickname.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			/** 确定用户是否取消登录 */
			if(!isCancelLogin(data)) {
				String accessToken = parseAccessTokenFromLoginResult(data);
				g_sid = accessToken;
				if(!TextUtils.isEmpty(accessToken)) {
					/** access_token不为空，证明使用的是游戏帐号登录， gameUid使用空字符串 */
					g_uid = "";
					isNeedqudaoSdkLoginSuccess = true;
				} else {
					Toast.makeText(TestsDemo.g_context, "get access_token failed!", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
        
    /**
     * Handled the same way as mLoginCallback, so a successful switch reaches native code through
     * the same qudaoSdkLoginSuccess call as a first login.
     */
    private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        	if(!isCancelLogin(data)) {
				String accessToken = parseAccessTokenFromLoginResult(data);
				g_sid = accessToken;
				if(!TextUtils.isEmpty(accessToken)) {
					/** access_token不为空，证明使用的是游戏帐号登录， gameUid使用空字符串 */
					g_uid = "";
					isNeedqudaoSdkLoginSuccess = true;
				} else {
					Toast.makeText(TestsDemo.g_context, "get access_token failed!", Toast.LENGTH_LONG).show();
				}
			}
        }
    };

	/**
	 * Acts only on code 258 and ignores other codes. It opens the same switch-account screen as
	 * HANDLE_openQudaoLogout, and goes through mDemo instead of the context argument.
	 */
	protected CPCallBackMgr.MatrixCallBack  mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
		@Override
		public void execute(Context  context , int functionCode, String functionParams) {
			switch (functionCode) {
				// switch-account event
				case 258:
				{
					Intent intent = getSwitchAccountIntent(true);
					Matrix.invokeActivity(mDemo, intent, mAccountSwitchCallback);
				}
				break;
			}
		}
	};

	/**
	 * which defaults to -1 when the reply lacks it, so it falls into the default branch and the
	 * process exits; 0 and 1 keep the game running, and unparsable JSON is only printed.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
                     Log.d(TAG, "mQuitCallback, data is " + data);
         	
                     try {
			JSONObject json = new JSONObject(data);
			final int which = json.optInt("which", -1);
			String label = json.optString("label");
			/*
			 * 360游戏SDK会返回用户点击的按钮信息。
			 */
			System.out.println("按钮标识："+which+"，按钮描述:"+label);
			switch(which) {
			case 0:	//只是关闭退出窗界面，并没有退出游戏
				break;
			case 1:
				break;
			case 2:	//退出当前游戏窗口
				mDemo.finish();
				System.exit(0);
				break;
			default:	//游戏默认执行退出游戏的处理方式
				mDemo.finish();
				System.exit(0);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
};

	/**
	 * Empty or null data is skipped; otherwise the reply must be a JSON object, or the
	 * JSONException is printed.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			try {
			if (!TextUtils.isEmpty(data)) {
				JSONObject payResult = new JSONObject(data);
				payResult.optInt("error_code");
                    }

		              } catch (JSONException e) {
			           e.printStackTrace();
			               }
		
		}
	};
	
	/**
	 * Counts as cancelled only when the reply parses and errno is missing or -1. {} gives true and
	 * {"errno":0} gives false. Text that is not JSON also gives false, and
	 * parseAccessTokenFromLoginResult then returns null.
	 */
	private boolean isCancelLogin(String data) {
		try {
			JSONObject json = new JSONObject(data);
			int errno = json.optInt("errno", -1);
			if(-1 == errno)
				return true;
		}catch(Exception e) {}
	
		return false;
	}
        
	/**
	 * Expects {"data":{"access_token":...}}. Any parse failure or missing key is printed and null
	 * is returned, which the callers treat as a failed login with a toast.
	 */
	private String parseAccessTokenFromLoginResult(String loginRes) {
		String access_token = null;
		try{
			JSONObject jsNew = new JSONObject(loginRes);
			JSONObject obj = jsNew.getJSONObject("data");
			access_token = obj.getString("access_token");
		}catch(Exception e){
			e.printStackTrace();
		}
		return access_token;
	}
	
	/**
	 * This method shows the SDK exit screen through doSdkQuit(true). a360SDKexit skips that screen
	 * and calls exitMyApp(false) directly.
	 */
	public void exit360SDK() {

		Message msg = new Message();
		msg.what = HANDLE_openQudaoExitPage;
		handler.sendMessage(msg);
		System.out.println("---------exit360SDK----------");
	}
      
        public void a360SDKexit(){
            Message msg = new Message();
            msg.what = HANDLE_openQudaoExitPage_force;
            handler.sendMessage(msg);
            System.out.println("---------a360SDKexit----------");
        }
        
        private Intent getSettingIntent(boolean isLandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putInt("function_code", 2053);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Opens the SDK screen with code 2053 and calls the inherited hideSystemUI on mDemo when it
	 * reports back, whatever the reply.
	 */
	protected void doSdkSettings(boolean isLandscape) {
		Intent intent = getSettingIntent(isLandscape);
		Matrix.execute(this, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
                            System.out.println("Matrix.execute--onFinished");
                            mDemo.hideSystemUI();
			}
		});
	}
        
        /**
         * Starts an explicit activity in another installed package and passes it the decoded
         * token. The cast selects the putExtra(String, Serializable) overload over
         * putExtra(String, String). ActivityNotFoundException, thrown when that activity is
         * absent, is not caught.
         */
        static void  jumpToMiguTrade(byte[] tk){
            try {
                    String token =new String(tk, "UTF-8");
                    
                    Intent it = new Intent();
                    it.setClassName("com.migu.wangx", "com.migu.wangx.EntryActivity");
                    it.putExtra("token", (Serializable)token);
                    g_context.startActivity(it);
                }
                catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }

	}
      
}
