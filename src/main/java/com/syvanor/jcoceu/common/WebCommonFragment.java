/*
 * Shows a web page in a WebView inside a fragment and connects that page to the app: JavaScript
 * alerts and confirms, a progress dialog, tel and mailto links, and calls from the page's script.
 * onCreate keeps the fragment arguments in p_bundle, which all later code reads and writes as
 * shared state (title, uri, car sequence numbers). onCreateView configures the WebView and starts
 * a background thread. That thread stores the URL to open in p_bundle and posts a result to
 * ResultHandler, which loads the URL on the handler's thread. The page callbacks share one
 * progress dialog field, and the JavaScript bridge can start a new WebCommon activity for car
 * history or check pages.
 */
package com.syvanor.jcoceu.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.jcoceu.R;

import java.lang.ref.WeakReference;

public class WebCommonFragment extends Fragment {

	private static final String TAG = "WebCommonFragment";
	private AppCompatActivity mActivity;
	private Toolbar mToolbar;
	
	private SessionManager session;
	
	/**
	 * Holds the fragment's arguments once onCreate runs; "title" selects zoom, touch and
	 * dialog-title behaviour, and "uri" is filled in by getWebDetail before any load.
	 */
	private Bundle p_bundle = new Bundle();
	/**
	 * Created when the fragment object is constructed, so the no-argument Handler binds to the
	 * looper of the constructing thread, and the background result is handled there.
	 */
	private ResultHandler returnResHandler = new ResultHandler(this);
	/**
	 * One progress dialog shared by onPageStarted, onProgressChanged, onPageFinished,
	 * handleMessage and onDestroyView; each checks isShowing before creating or dismissing it, so
	 * a second dialog is not stacked on a showing one.
	 */
	private ProgressDialog my_dialog = null;
	
	private WebView webviewMnCommon_Html;
	
	// ===========================================================
	// # Life Cycle
	// ===========================================================
	@Override
	public void onResume() {
		super.onResume();
		
		// Forwards the fragment's resume and pause to the WebView so it pauses and resumes its own
		// processing along with the screen.
		webviewMnCommon_Html.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		webviewMnCommon_Html.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces the empty default bundle with the arguments; from here on every read of title
		// or uri goes through this object.
		this.p_bundle = this.getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.co_webcommon, container, false);
		
		this.mActivity  = (AppCompatActivity) getActivity();
		this.mToolbar = this.mActivity.findViewById(R.id.action_bar);
		
		this.session = new SessionManager(this.mActivity.getApplicationContext());
		
		this.webviewMnCommon_Html = v.findViewById(R.id.webview_MnCommon_Html); 
		this.setupWebView(webviewMnCommon_Html);
		webviewMnCommon_Html.setWebChromeClient(new mWebViewChromeClient());
		webviewMnCommon_Html.setWebViewClient(new mWebViewWebClient());

		// Only on the "메인" screen does the WebView ask its parents not to intercept touches, so
		// enclosing scrolling views do not take its gestures; returning false still lets the
		// WebView handle each touch normally.
		webviewMnCommon_Html.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (CommonLib.getNullCheck(p_bundle.getString("title")).matches("메인"))
				{
					WebView mWebView = (WebView)v;
					mWebView.requestDisallowInterceptTouchEvent(true);
				}
				
				return false;
			}
		});
		
		// Runs after the WebView and its clients are set, because the background result ends in a
		// loadUrl on this WebView.
		setWebDetail();
		
		return v;
	}
	
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		if (my_dialog != null && my_dialog.isShowing()) 
		{
			my_dialog.dismiss();
			my_dialog = null;
		}
		
		// For a retained fragment, the WebView is detached from its old parent so the destroyed
		// view hierarchy no longer holds it.
		if (this.getRetainInstance()&&this.webviewMnCommon_Html.getParent() instanceof ViewGroup) {
			((ViewGroup) this.webviewMnCommon_Html.getParent()).removeView(this.webviewMnCommon_Html);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	// ===========================================================
	// # Custom Method
	// ===========================================================
	
	// 웹 상세 조회 Thread
	private Runnable viewWebDetail;
	private void setWebDetail() {
		/* viewDetail runnable 선언 */
		this.viewWebDetail = new Runnable() {
			@Override
			public void run() {
				
				try {
					//오류코드를 받는다.
					int chkFlag = getWebDetail();
					
					Message msg = Message.obtain();
					msg.arg1 = chkFlag;
					msg.arg2 = 1;
					returnResHandler.sendMessage(msg);
				} 
				catch (Exception e) 
				{
					Message msg = Message.obtain();
					msg.arg1 = -1;
					msg.arg2 = 1;
					msg.obj = e.getMessage();
					returnResHandler.sendMessage(msg);
				}
			}
		};

		// 보여주기 thread 생성 및 시작
		new Thread(null, viewWebDetail, "viewWebDetail_Background").start();
	}
	
	private int getWebDetail() throws Exception
	{
		// Puts the base address in Manager.HTTP_Jcoceu plus the logout path into "uri" and returns
		// 1, so handleMessage loads that page.
		p_bundle.putString("uri", Manager.HTTP_Jcoceu +  "/Login/Logout.asp");					// 로그아웃
		return 1;
	}
	
	
	
	// 핸들러 메세지 처리
	private void handleMessage(Message msg) 
	{
		//Progress 해제
		if (this.my_dialog != null && this.my_dialog.isShowing()) 
		{
			this.my_dialog.dismiss();
			this.my_dialog = null;
		}

		// Only a result of 1 leads to a load; -1 from a failed lookup, or any other value, just
		// ends with the progress dialog dismissed above.
		if(msg.arg1 == 1) 
		{
			if (msg.arg1 < 0 )
			{
				Toast.makeText(this.mActivity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다.", Toast.LENGTH_LONG).show();
			} 
			else 
			{
				Log.e("****url****", p_bundle.getString("uri"));
				webviewMnCommon_Html.loadUrl(p_bundle.getString("uri"));
			}
		} 
	}
	
	 
	// ===========================================================
	// # Public Method
	// ===========================================================
	/**
	 * 부모 화면 소환!!
	 * @category :default
	 * @return p_bundle
	 * @description <br>
	 * 01.부모 화면 소환시 데이터를 처리한다.
	 */
	public Bundle getFragmentBundle() {
		// Returns the same bundle object the fragment uses, so a caller's changes to it are seen
		// by this fragment.
		return p_bundle;
	}
	
	/**
	 * 부모 화면 소환!!
	 * @category :default
	 * @return String
	 * @description <br>
	 * 01.키값에 해당된 데이터 처리한다.
	 */
	public String getFragmentBundleValue(String key) {
		return p_bundle.getString(key);
	}
	
	/**
	 * 뒤로가도록 처리!!!
	 * @category :default
	 * @return boolean
	 * @description <br>
	 * 01.웹 히스토리시 뒤로가기 체크
	 */
	public boolean canGoBack() {
		return (this.webviewMnCommon_Html != null && this.webviewMnCommon_Html.canGoBack());
	}
	
	
	/**
	 * 뒤로가도록 처리!!!
	 * @category :default
	 * @return void
	 * @description <br>
	 * 01.웹 뒤로가기 
	 */
	public void goBack() {
		if (this.webviewMnCommon_Html != null ) {
			this.webviewMnCommon_Html.goBack();
		}
	}
	
	
	/**
	 * 새로고침!!!
	 * @category :default
	 * @return void
	 * @description <br>
	 * 01.새고침 기능
	 */
	public void refresh() 
	{
		// Runs only when a WebView exists and a non-empty uri has been stored.
		if (this.webviewMnCommon_Html != null && !CommonLib.getNullCheck(p_bundle.getString("uri")).matches("")) 
		{
			try{
				// String.matches treats the stored uri as a regular expression that must match the
				// whole current URL; on a match the page reloads, otherwise the stored uri is
				// loaded. Any exception, including the one when no page has loaded and getUrl() is
				// null, is caught and ignored.
				if(webviewMnCommon_Html.getUrl().matches(p_bundle.getString("uri"))){
					webviewMnCommon_Html.reload();
				} else {
					this.webviewMnCommon_Html.loadUrl(p_bundle.getString("uri"));
				}
			}catch(Exception e) {
				
			}
		}
	}
	
	public String getUrl() {
		// A WebView that has not loaded a page yet returns null from getUrl(), which answers "" too.
		return this.webviewMnCommon_Html != null && this.webviewMnCommon_Html.getUrl() != null ? this.webviewMnCommon_Html.getUrl() : "";
	}
	
	public void setUrl(String s) {
		webviewMnCommon_Html.loadUrl(s);		
		
	}

	// ===========================================================
	// # Private Method
	// ===========================================================
	// 웹세팅
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(WebView webview) 
	{
		
		// Zoom is turned on only for the "사진보기" and "성능점검기록" screens; every other title keeps the
		// WebView defaults.
		if (CommonLib.getNullCheck(p_bundle.getString("title")).matches("사진보기") 
		|| CommonLib.getNullCheck(p_bundle.getString("title")).matches("성능점검기록")
		)
		{
			webview.getSettings().setBuiltInZoomControls(true);		//Zoom 사용.
			webview.getSettings().setSupportZoom(true);					
		}
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// From API 21, compatibility mode lets an https page load some http content instead of
			// blocking all of it.
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		// Exposes AndroidBridge to page scripts as window.PBApp; mActivity is already set in
		// onCreateView before this runs.
		webview.addJavascriptInterface(new AndroidBridge(mActivity), "PBApp");
	}
	
	//웹세팅 추가
	@SuppressLint("InlinedApi")
	@SuppressWarnings("unused")
	private void setupWebViewAdd(WebView webview) 
	{
		//하드웨어 가속 대신 소프트웨어 레이어 사용
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	//사고이력정보
	private void createCarHistory() {
		// Reads "carhistory", which setMessage stores just before calling this, and starts a
		// WebCommon activity with it; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
		// existing WebCommon in the task.
		Bundle bundle = new Bundle();
		
		bundle.putString("menutitle", "사고이력정보");
		bundle.putString("title", "사고이력정보");
		bundle.putString("carhistory", p_bundle.getString("carhistory"));
		
		Intent intent = new Intent(getActivity(), WebCommon.class);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}
	
	//성능기록부
	private void createCarCheck() {
		Bundle bundle = new Bundle();
		
		bundle.putString("menutitle", "성능점검기록");
		bundle.putString("title", "성능점검기록");
		bundle.putString("carcheck", p_bundle.getString("carcheck"));
		
		Intent intent = new Intent(getActivity(), WebCommon.class);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}
	
	public class AndroidBridge {
	    Context mContext;
	    AndroidBridge(Context context) {
	        mContext = context;
	    }
	    
	    @JavascriptInterface
	    public void setMessage(final String str) {
	    	// The appended "|@|end|@|" pads the array, and the split keeps its trailing empty piece,
	    	// so arr[1] and arr[2] exist even for input like "jscall". For example,
	    	// "jscall|@|CarCheck|@|12" gives type "jscall", action "CarCheck" and seq "12".
	    	String arr[] = (str+"|@|end|@|").split("\\|@\\|", -1);
	    	String type = arr[0];
	    	String actionName = arr[1];
	    	String carSeq = arr[2];
	    	
	    	// Only the "jscall" type and the CarHistory and CarCheck actions do anything; Detail
	    	// and Menu branches are empty. This method runs on the WebView's JavaScript thread,
	    	// not the UI thread.
	    	if (type.matches("jscall")){
		    	if (actionName.matches("Detail")){
		    		if (p_bundle.getString("title").matches("차량정보")||p_bundle.getString("title").matches("성능정보")) {
			    		// 별도 처리 없음
		    		} else if (p_bundle.getString("title").matches("판매자정보")) {
			    		// 별도 처리 없음
		    		}
		    	} else if (actionName.matches("CarHistory")){
	    			// Changing "title" here persists in this fragment's bundle, so later alert and
	    			// confirm dialogs and the touch listener see the new title.
	    			p_bundle.putString("title", "사고이력정보");	// 사고이력정보
	    			p_bundle.putString("carhistory", carSeq);
	    			createCarHistory();
	    		} else if (actionName.matches("CarCheck")){
	    			p_bundle.putString("title", "성능점검기록");	// 성능점검기록
	    			p_bundle.putString("carcheck", carSeq);
	    			createCarCheck();
	    		} else if (actionName.matches("Menu")){
	    			// 별도 처리 없음
	    		}
	    	}
	    }
	}	
	
	// 웹뷰에서 JS의 메세지를 띄우는 처리
	private class mWebViewChromeClient extends WebChromeClient 
	{
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,boolean isUserGesture, Message resultMsg) 
		{
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		// JS alert 호출시 띄어지는 메세지
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) 
		{
			// Returning true tells the WebView the app shows the alert itself; the page's script
			// waits until the listener confirms or cancels the JsResult.
			new WebAlertDialog(mActivity, message, p_bundle.getString("title"), result).setOnAlertDialogListener(AlertDialogListener);
			
			return true;
		} 

		// JS confirm 호출시 띄어지는 메세지
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) 
		{
			new WebConfirmDialog(mActivity, message, p_bundle.getString("title"), result).setOnConfirmDialogListener(ConfirmDialogListener);
			return true;
		}
		
		// Console message
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
		{
			return super.onConsoleMessage(consoleMessage);
		}

		// 진행률 변경
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			// Below 100 a progress dialog is shown if none is showing and the activity is not
			// finishing; at 100 it is dismissed and cleared.
			if (newProgress == 100)
			{
				// 로딩 완료
				if (my_dialog != null && my_dialog.isShowing()) 
				{
					my_dialog.dismiss();
					my_dialog = null;
				}
			} 
			else 
			{
				// See the process.
				if ((my_dialog == null || !my_dialog.isShowing()) && !mActivity.isFinishing()) 
				{
					my_dialog = ProgressDialog.show(mActivity, null, null, true, true, 
							new DialogInterface.OnCancelListener() 
							{
								@Override
								public void onCancel(DialogInterface dialog) {
							            dialog.dismiss();
								}
							});
					my_dialog.setContentView(R.layout.co_dialogprogress);
				}
			}
			// Scales the 0–100 WebView progress to the activity's 0–10000 progress range, so 45
			// becomes 4500.
			mActivity.setProgress(newProgress*100);
		}
	}
	
	// Web client
	private class mWebViewWebClient extends WebViewClient 
	{
		
		// Url Loading
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// http and https return false, so the WebView loads them itself; tel opens the dialer,
			// mailto opens a send intent with address, subject and body, and any other scheme is
			// consumed with nothing started.
			if(!url.startsWith("http:") && !url.startsWith("https:")) 
			{
				if (url.startsWith("tel:")) {       				// Dialer.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clears component and selector so the intent built from the page's URL is
					// resolved only by action, data and category.
					intent.setComponent(null);
					intent.setSelector(null);
					
					startActivity(intent);
					
					return true;
				} 
				else if (url.startsWith("mailto:")) { 			// mailto.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("application/octet-stream");
					MailTo mailTo = MailTo.parse(url);
					String[] address = {mailTo.getTo()};
					intent.putExtra(Intent.EXTRA_EMAIL, address);
					intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
					startActivity(intent);
					
					return true;
				} 
				else 
				{
					return true;
				}
			} 
			else 
			{
				return false;
			}
		}

		
		// Web Loading Start Processing
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// The cancel listener only dismisses the dialog and leaves the field set, so the
			// isShowing check here lets a cancelled dialog be replaced on the next page start.
			if (my_dialog == null || !my_dialog.isShowing()) 
			{	
				my_dialog = ProgressDialog.show(mActivity, null, null, true, true, 
						new DialogInterface.OnCancelListener() 
						{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
						        dialog.dismiss();
							}
						});
				my_dialog.setContentView(R.layout.co_dialogprogress);
				my_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			super.onPageStarted(view, url, favicon);
		}

		// Loading Finish Processing
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Makes the WebView visible when a page finishes and drops the progress dialog shown
			// in onPageStarted or onProgressChanged.
			webviewMnCommon_Html.setVisibility(View.VISIBLE);
			if (my_dialog != null && my_dialog.isShowing()) 
			{
				my_dialog.dismiss();
				my_dialog = null;
			}
		}

		// loading Error
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Toast.makeText(mActivity, "로딩오류" + description, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			// D-pad left and right move back and forward in the WebView history; returning true
			// consumes the key only when a move happens.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webviewMnCommon_Html.canGoBack()) {
				webviewMnCommon_Html.goBack();
				
				return true;
			}else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webviewMnCommon_Html.canGoForward()) {
				webviewMnCommon_Html.goForward();
				
				return true;
			}
			
			return false;
		}
	}
	
	/* Confirm  */
	private WebConfirmDialog.OnConfirmDialogListener ConfirmDialogListener = new WebConfirmDialog.OnConfirmDialogListener(){
		@Override
		public void userSelectedAValue(Boolean value, final android.webkit.JsResult jsResult) {
			// true makes the page's confirm() return true and false makes it return false; closing
			// the dialog counts as cancel.
			if (value)
			{
				jsResult.confirm();
			}
			else
			{
				jsResult.cancel();
			}
		}
		
		@Override
		public void userCanceled(final android.webkit.JsResult jsResult) {
			jsResult.cancel();
		}
	};
	
	/* Alert */
	private WebAlertDialog.OnAlertDialogListener AlertDialogListener = new WebAlertDialog.OnAlertDialogListener(){
		@Override
		public void userSelectedAValue(final android.webkit.JsResult jsResult) {
			// Both the button and the cancel path resolve the JsResult, which releases the page's
			// script waiting on alert().
			jsResult.confirm();
		}
		
		@Override
		public void userCanceled(final android.webkit.JsResult jsResult) {
			jsResult.cancel();
		}
	};
	
	/*
	 *  백그라운드 작업 결과를 화면으로 전달하는 핸들러
	 */
	private static class ResultHandler extends Handler 
	{
	    /**
	     * A weak reference lets queued messages not keep a destroyed fragment alive; if it has
	     * been collected, the message is dropped.
	     */
	    private final WeakReference<WebCommonFragment> rFragment;
	    ResultHandler(WebCommonFragment fragment) 
	    {
	    	rFragment = new WeakReference<WebCommonFragment>(fragment);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	WebCommonFragment fragment = rFragment.get();
	    	if (fragment != null) 
	    	{
	    		fragment.handleMessage(msg);
	        }
	    }
	}
	
	
}
