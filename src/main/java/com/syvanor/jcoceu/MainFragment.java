/*
 * Hosts a WebView shop screen in a fragment and links the page to native features: a JavaScript
 * bridge, file choosing with camera capture, downloads, external app and payment launches, and
 * popup windows. onCreate adopts the fragment arguments as p_bundle, and onCreateView configures
 * the WebView and the download receiver. It then starts setWebDetail's background thread, whose
 * report reaches handleMessage through ResultHandler, which loads the start URL. Page callbacks
 * keep myURL current; the bridge checks it before acting, and goBack uses it to choose between
 * exiting, going back in history or clicking the page's own back button. Results of launched
 * activities return through onActivityResult, keyed by request code, and a successful card payment
 * is saved by saveCardDataTask, which then moves the WebView on.
 */
package com.syvanor.jcoceu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.syvanor.jcoceu.common.CommonLib;
import com.syvanor.jcoceu.common.Manager;
import com.syvanor.jcoceu.common.MediaScanner;
import com.syvanor.jcoceu.common.SessionManager;
import com.syvanor.jcoceu.common.WebAlertDialog;
import com.syvanor.jcoceu.common.WebConfirmDialog;
import com.syvanor.jcoceu.common.WebTitleCommon;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with arguments holding at least title and uri, because onCreate, handleMessage,
 * goBack and the dialogs read them from p_bundle without a null check.
 */
public class MainFragment extends Fragment {

    private static final String TAG = "MainFragment";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
     * must stay distinct. The ispmobile launch uses 0, which no case matches, so its result is
     * ignored.
     */
    private static final int EASYCHECKIC_REQUEST_CODE = 20;
    private static final int REQUEST_WEBJSCALL = 100;
    private static final int FILECHOOSER_NORMAL_REQ_CODE = 990 ;
    private static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 999 ;
    /**
     * Set in onCreateView from getActivity(). Every dialog, toast, intent and receiver
     * registration in the class goes through it, so nothing that runs earlier may use it.
     */
    private AppCompatActivity mActivity;

    private WebView webviewMnCommon_Html;
    private WebSettings webSettings;
    private LinearLayoutManager layoutManager;

    /**
     * Replaced in onCreate by the fragment's arguments. From then on it is shared by the touch
     * listener, the JS dialogs, the bridge (which writes payment fields) and saveCardDataTask
     * (which reads them).
     */
    private Bundle p_bundle = new Bundle();
    private SessionManager session = null;

    private Runnable viewWebDetail;

    /**
     * Constructed with the fragment object, so its no-argument Handler binds to the Looper of the
     * thread that constructs the fragment, and handleMessage runs there.
     */
    private ResultHandler returnResHandler =  new ResultHandler(this);

    /**
     * At most one progress dialog is tracked. Each place that shows one first checks that it is
     * null or hidden, and each place that dismisses it resets it to null so the next check can
     * show a fresh one.
     */
    private ProgressDialog my_dialog = null;
    private Toolbar mToolbar;
    /**
     * Popup load flag: onCreateWindow and the popup's onPageFinished set it to 1, and the popup's
     * first onPageStarted drops it to 0.
     */
    int count = 1;
    /**
     * The WebView handed to the page for a window.open call; each new popup replaces it.
     */
    private WebView childView;
    private Button buttonMainFragment_EASYCheck,buttontest;
    /**
     * Last URL the popup began loading; childViewsetting opens it in a new activity and then
     * clears it to empty.
     */
    String childURL = "";
    /**
     * Written by page callbacks on the UI thread and read by the bridge on a WebView background
     * thread, so volatile makes each read see the latest URL. It starts empty until the first page
     * begins loading.
     */
    private volatile String myURL = "";
    private String popupGbn = "";



    /**
     * Only the latest enqueued download is tracked. A completion broadcast for an earlier id does
     * not match, so that file stays where DownloadManager wrote it.
     */
    long downloadID;
    private String sFileName;

    private MediaScanner mscan;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, and the two must stay paired.
     * DownloadManager broadcasts completion for every download, which is why the id is compared
     * before touching any file.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //Fetching the download id received with the broadcast

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //Checking if the received broadcast is for our enqueued download by matching download id

            if (downloadID == id) {

                File mfile;

                // The request wrote the file to the public Downloads directory under sFileName, so
                // it is looked up there and moved into a Jcoceu folder at the root of external
                // storage.
                String _path = Environment.getExternalStorageDirectory() + "/Download";

                mfile = new File(_path, sFileName);

                File file2 = new File(Environment.getExternalStorageDirectory() + "/Jcoceu/", sFileName);

                mfile.renameTo(file2);

                try {

                    // Scanning the moved path lets media apps list the file at its new location; a
                    // scan failure is only logged and the move is kept.
                    mscan.mediaScanning(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Jcoceu/" + sFileName);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("MediaScan", "ERROR" + e);
                }

            }
        }
    };

    /**
     * The page's confirm() call stays blocked until its JsResult is confirmed or cancelled, so
     * both callbacks end it. A true selection makes confirm() return true in the page, and false
     * or a dismissed dialog makes it return false.
     */
    private WebConfirmDialog.OnConfirmDialogListener ConfirmDialogListener = new WebConfirmDialog.OnConfirmDialogListener() {

        @Override
        public void userSelectedAValue(final Boolean Selection, final  JsResult result) {
            if (Selection == true) {
                result.confirm();
            } else {
                result.cancel();
            }
        }

        @Override
        public void userCanceled(final  JsResult result) {
            result.cancel();
        }
    };

    /**
     * The page's alert() returns only after its JsResult is ended, so both the button and a cancel
     * must reach the result.
     */
    private WebAlertDialog.OnAlertDialogListener AlertDialogListener = new WebAlertDialog.OnAlertDialogListener() {

        @Override
        public void userSelectedAValue(final  JsResult result) {
                result.confirm();
        }

        @Override
        public void userCanceled(final  JsResult result) {
            result.cancel();
        }
    };

    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private Uri mCapturedImageURI ;

    /**
     * Forwards the fragment lifecycle so the WebView pauses and resumes its own processing along
     * with the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        webviewMnCommon_Html.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webviewMnCommon_Html.onPause();
    }

    /**
     * Returns a fragment without arguments; setArguments must be called before it is added, since
     * onCreate reads them.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /** The host's MainFragment in R.id.container: the one Android restored, else a new one with arguments. */
    public static MainFragment showIn(AppCompatActivity host, Bundle arguments) {
        MainFragment fragment = (MainFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = newInstance();
            fragment.setArguments(arguments);
            // commit() only schedules the transaction, so a fragment created here has not run
            // onCreate or onCreateView yet when it is returned, and its WebView field is still
            // null.
            host.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        return fragment;
    }
    
    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getArguments() hands back the Bundle the creator set, so p_bundle and the arguments are
        // one object and values stored in it later, such as the payment fields, are kept with the
        // arguments.
        p_bundle = getArguments();
        p_bundle.putString("sort", "");

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.mn_mainfragment, container, false);

        // Order matters here: mActivity must be set before setupWebView, which passes it to the
        // bridge, and before any listener below can show a dialog.
        mActivity = (AppCompatActivity) getActivity();
        mToolbar = mActivity.findViewById(R.id.toolbar);
        session = new SessionManager(mActivity.getApplicationContext());
        mscan = MediaScanner.newInstance(mActivity);

        layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        webviewMnCommon_Html = mainView.findViewById(R.id.webview_MainFragment_Banner);
        // Settings and the bridge are applied before any page loads; an interface added with
        // addJavascriptInterface is only visible to pages loaded afterwards.
        setupWebView(webviewMnCommon_Html);
        webviewMnCommon_Html.setWebChromeClient(new mWebViewChromeClient()) ;
        webviewMnCommon_Html.setWebViewClient(new mWebViewWebClient());

        webSettings = webviewMnCommon_Html.getSettings();


        // The suffix is added to the existing agent string and sent with every request. For
        // example, a default agent ending in Mobile Safari/537.36 ends in Mobile
        // Safari/537.36;jcoceuApp.
        StringBuffer sb = new StringBuffer(webSettings.getUserAgentString());
        sb.append(";jcoceuApp");
        webSettings.setUserAgentString(sb.toString());



        
        // When the title is exactly the one checked here, parent views are told not to intercept
        // touches, so drags stay with the page. Returning false still lets the WebView handle
        // every touch itself.
        webviewMnCommon_Html.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String title = CommonLib.getNullCheck(p_bundle.getString("title"));
                if (title.matches("메인")) {
                    webviewMnCommon_Html.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        //EASYCheck 버튼 처리 Start
        buttonMainFragment_EASYCheck  = mainView.findViewById(R.id.button_MainFragment_EASYCheck);
        // Shows a one-item single-choice list. Picking the item checks that the payment app's
        // package is installed, then either launches a payment or offers the store listing. Any
        // tap closes the list.
        buttonMainFragment_EASYCheck.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               final CharSequence[] items = {"EasyCheck ED-971/ED-981"};
               AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
               builder.setTitle("");
               builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int item) {
                       if (item == 0) {
                           if (CommonLib.isPackageInstalled(mActivity, "kr.co.kicc.ecm")) {
                               // Launches a payment with amount 1004, installment 0 and an empty
                               // add field, without storing the p_bundle fields that
                               // saveCardDataTask later reads.
                               callEasyCheckIC("1004", "0", "");
                           } else {
                               CommonLib.showConfirmDialog("EasyCheckIC가 설치되어 있지않습니다. EasyCheckIC를 설치해주세요.",
                                       mActivity,
                                       new Handler() {
                                           public void handleMessage(Message msg) {
                                               if (msg.arg1 == 1) {
                                                   Uri marketLaunch = Uri.parse("market://details?id=kr.co.kicc.ecm");
                                                   Intent intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
                                                   startActivity(intent);
                                               }
                                           }
                                       }
                               );
                           }
                       }
                       dialog.cancel();
                   }
             });

              AlertDialog alert = builder.create();
              alert.show();

          }
      });
        //EASYCheck 버튼 처리 End


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content is allowed in compatibility mode, and cookies, including third-party
            // ones, are accepted for this WebView so sessions carry across the sites it opens.
            webviewMnCommon_Html.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webviewMnCommon_Html, true);
        }


        //다운로드 시작
        webviewMnCommon_Html.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                try {
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The header is reduced to a bare name, then URL-decoded. Example:
                    // attachment;filename="report%20v2.PDF" becomes report v2.PDF. The text after
                    // the last dot, pdf, is then looked up in MimeTypeMap.
                    contentDisposition = contentDisposition.replace("attachment;filename=", "");
                    contentDisposition = contentDisposition.replaceAll("\"", "");
                    contentDisposition = URLDecoder.decode(contentDisposition, "utf-8");
                    // If the name has no dot, lastIndexOf gives -1, so the whole lowercased name
                    // is used as the extension and the lookup usually yields null.
                    String mimeType = myMime.getMimeTypeFromExtension(contentDisposition.substring(contentDisposition.lastIndexOf(".") + 1, contentDisposition.length()).toLowerCase());
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);

                    //--set User-Agent
                    request.addRequestHeader("User-Agent", userAgent);

                    //--download manager description
                    request.setDescription("Downloading file");
                    request.setTitle(contentDisposition);

                    // --set notify
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // The file lands in the public Downloads directory under the decoded name,
                    // which is where onDownloadComplete looks for it.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, contentDisposition);

                    DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

                    // enqueue returns the id that the completion broadcast carries; storing it
                    // here is what lets onDownloadComplete recognise this download.
                    downloadID = dm.enqueue(request);

                    Toast.makeText(mActivity.getApplicationContext(), "첨부파일 다운로드", Toast.LENGTH_LONG).show();

                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                    // Set after enqueue; the receiver combines it with downloadID to locate and
                    // move the finished file.
                    sFileName = contentDisposition;

                } catch (Exception e) {
                    // 작업 에러
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(mActivity.getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        } else {
                            Toast.makeText(mActivity.getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                        }
                    } else {
                        Toast.makeText(mActivity.getBaseContext(), "첨부파일을 다운로드하지 못했습니다.", Toast.LENGTH_LONG).show();
                    }   //end if
                }   //end try catch
            }
        });
        // The overload taking an export flag exists from API 33, so older devices use the
        // two-argument form.
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(onDownloadComplete, downloadFilter, Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(onDownloadComplete, downloadFilter);
        }
        //다운로드 끝


        // 웹뷰세팅
        setWebDetail();

        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EASYCHECKIC_REQUEST_CODE:  //REQUEST CODE
                if(resultCode == Activity.RESULT_OK) { // 성공시
                    // data must be non-null when the result is RESULT_OK. The payment app returns
                    // its outcome in RESULT_CODE and RESULT_MSG, and only 0000 moves on to the
                    // server save; any other code shows its message.
                    String result_code = data.getStringExtra("RESULT_CODE");
                    String result_msg = data.getStringExtra("RESULT_MSG");
                    Log.e("*****RESULT_CODE*****", result_code);
                    Log.e("*****RESULT_MSG*****", result_msg);
                    if( result_code.equals("0000")) {
                        // The whole result Intent goes to the task, which reads the approval and
                        // card extras from it on a background thread.
                        new saveCardDataTask().execute(data);
                    }else{
                        CommonLib.showMessageDialog(result_msg, mActivity);
                    }

                }
            break;
            case REQUEST_WEBJSCALL:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle _bundle = data.getExtras();
                    String functionName = _bundle.getString("FunctionName");

                    // Value1 goes as one JS string literal; % is kept from the javascript: URL's decoding.
                    String strFunctionName = functionName + "(" + JSONObject.quote(_bundle.getString("Value1")).replace("%", "%25") + ")";

                    // Example: FunctionName cb and Value1 50% build cb("50%25"), which the page
                    // runs as cb("50%").
                    CallJavaScript(strFunctionName);
                }
                break;


            case FILECHOOSER_NORMAL_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful result reaches the callback; it is cleared afterwards so a
                    // later result cannot call it twice.
                    if (filePathCallbackNormal == null) return;
                    Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                    // Callback이 발생한 Uri 주소를 다시 전달
                    filePathCallbackNormal.onReceiveValue(result);
                    filePathCallbackNormal = null;
                }
                break;
            case FILECHOOSER_LOLLIPOP_REQ_CODE:
                // A camera capture returns no data Intent, so null data maps to the file URI
                // prepared in onShowFileChooser. A cancel or error leaves uris null.
                Uri[] uris = null;
                if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(data == null) {
                        uris = new Uri[]{mCapturedImageURI};
                    } else {
                        uris = WebChromeClient.FileChooserParams.parseResult(resultCode,data);
                    }
                }
                // The WebView waits for an answer to each chooser request, including a cancel, so
                // the callback is always called and then dropped.
                filePathCallbackLollipop.onReceiveValue(uris) ;   // 취소하면 null
                filePathCallbackLollipop = null;
                break;
        }



    }

    /**
     * Posts a completed card approval to the order server off the main thread, then moves the
     * WebView to the next order page. The sale and login fields come from p_bundle; after the
     * toolbar button's launch they are absent unless an earlier bridge call stored them, and
     * Bundle.getString gives null for them.
     */
    private class saveCardDataTask extends AsyncTask<Intent, Integer, Integer> {
        /**
         * Outputs of doInBackground read by onPostExecute. They start empty, so the comparisons
         * there work even when the server gave no answer.
         */
        String aCardSeq = "";
        String aApprNo = "";
        String aCardName = "";
        String aCardNo = "";

        String aErrCode = "";
        String aErrMsg = "";

        String aBalance = "";
        String aSaleMasterID = "";

         @Override
        protected void onCancelled() {
            super.onCancelled();

            if (my_dialog != null && my_dialog.isShowing()) {
                my_dialog.dismiss();
                my_dialog = null;
            }
        }

        /**
         * Shows the shared progress dialog with a custom layout on a transparent window;
         * onPostExecute or onCancelled dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            my_dialog = ProgressDialog.show(mActivity, null, null);
            my_dialog.setContentView(R.layout.co_dialogprogress);
            my_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }


        protected Integer doInBackground(Intent... params) {

            // The first six characters become the day with a 20 prefix, and characters 6 to 11
            // become the time. Example: 123456789012 gives OkDay 20123456 and OkTime 789012. A
            // value of 6 to 11 characters yields only the day, and a shorter one yields neither.
            String aApprovalDate = CommonLib.getNullCheck(params[0].getStringExtra("APPROVAL_DATE"));      //yymmdd hhmmss
            String aOKDay = "";
            String aOKTime = "";

            if( aApprovalDate.length() > 5 ){
                aOKDay = "20"+ aApprovalDate.substring(0,6);
            }
            if( aApprovalDate.length() > 11 ){
                aOKTime = aApprovalDate.substring(6,12);
            }

            aCardNo = CommonLib.getNullCheck(params[0].getStringExtra("CARD_NUM"));
            aCardName = CommonLib.getNullCheck(params[0].getStringExtra("CARD_NAME"));
            Log.w(TAG, "carno:"+aCardNo);
            Log.w(TAG, "aCardName:" + aCardName);

            aApprNo = CommonLib.getNullCheck(params[0].getStringExtra("APPROVAL_NUM"));

            String aTranNo = CommonLib.getNullCheck(params[0].getStringExtra("TRAN_SERIALNO"));
            Log.e(TAG,"~~~~~~~~TRAN_SERIALNO:"+CommonLib.getNullCheck(params[0].getStringExtra("TRAN_SERIALNO")));


            // The card and approval values come from the payment app's result, while the sale,
            // amount, installment and login values come from p_bundle.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("SaleMasterID", p_bundle.getString("szSaleMasterID")));
            nameValuePairs.add(new BasicNameValuePair("SaleNo", p_bundle.getString("szSaleNo")));
            nameValuePairs.add(new BasicNameValuePair("InMoney", p_bundle.getString("szAmount")));
            nameValuePairs.add(new BasicNameValuePair("OkDay", aOKDay));
            nameValuePairs.add(new BasicNameValuePair("OkTime", aOKTime));
            nameValuePairs.add(new BasicNameValuePair("OKNo", aApprNo));
            nameValuePairs.add(new BasicNameValuePair("CardCode", CommonLib.getNullCheck(params[0].getStringExtra("ACQUIRER_CODE"))));
            nameValuePairs.add(new BasicNameValuePair("CardName", CommonLib.getNullCheck(params[0].getStringExtra("ACQUIRER_NAME"))));
            nameValuePairs.add(new BasicNameValuePair("CardNo", aCardNo));
            nameValuePairs.add(new BasicNameValuePair("Monthly", p_bundle.getString("szMonthly")));
            nameValuePairs.add(new BasicNameValuePair("GoodThru", "0000"));
            nameValuePairs.add(new BasicNameValuePair("TranID", CommonLib.getNullCheck(params[0].getStringExtra("TRAN_SERIALNO"))));

            //front 로그인 정보
            nameValuePairs.add(new BasicNameValuePair("sLoginType", p_bundle.getString("szLoginType")));
            nameValuePairs.add(new BasicNameValuePair("sCartID", p_bundle.getString("szCartID")));
            nameValuePairs.add(new BasicNameValuePair("sLoginID", p_bundle.getString("szLoginID")));

            // The server's answer is read as a JSON array whose first object carries errcode,
            // errmsg and, on success, balance and salemasterid.
            JSONArray js = Manager.getHandlerJson(Manager.getDefaultUri("/myoffice/proc/orderForm02_EasyCheck.asp", nameValuePairs));

            // Returns 0 when there is no answer, 1 when errcode is 0, and null for any other
            // errcode or unreadable JSON; onPostExecute treats 0 and null alike as failure.
            if( js == null || js.length() == 0)   return 0;

            try {
                JSONObject jo = js.getJSONObject(0);
                aErrCode = CommonLib.getNullCheck(jo.getString("errcode").trim());
                aErrMsg = CommonLib.getNullCheck(jo.getString("errmsg").trim());

                if( aErrCode.equals("0")){
                    aBalance = CommonLib.getNullCheck(jo.getString("balance").trim());
                    aSaleMasterID = CommonLib.getNullCheck(jo.getString("salemasterid").trim());
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 메인 스레드에서 실행.
         * 백그라운드 작업이 완료된 후 호출됨.
         */
        @Override
        protected void onPostExecute(Integer i) {
            // Runs on the main thread. The dialog is closed and the payment app is stopped
            // whatever the outcome.
            super.onPostExecute(i);
            if (my_dialog != null && my_dialog.isShowing()) {
                my_dialog.dismiss();
                my_dialog = null;
            }

            CommonLib.killEasyCheckIC(mActivity);


            // A zero balance leads to the completion page, and any other balance returns to the
            // payment page, both for the SaleMasterID the server returned.
            if (i != null && i > 0) {    //정상 저장
                if( aBalance.equals("0")){
                    // This Handler binds to the main Looper, so the load runs on the UI thread
                    // after 200 ms, and the extra post onto the WebView keeps it in the view's
                    // queue.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            webviewMnCommon_Html.post(new Runnable() {
                                @Override
                                public void run() {
                                    webviewMnCommon_Html.loadUrl(Manager.HTTP_Jcoceu+"/myoffice/orderForm03.asp?SaleMasterID="+aSaleMasterID);
                                }
                            });
                        }
                    }, 200);
                }else{
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            webviewMnCommon_Html.post(new Runnable() {
                                @Override
                                public void run() {
                                    webviewMnCommon_Html.loadUrl(Manager.HTTP_Jcoceu+"/myoffice/orderForm02.asp?SaleMasterID="+aSaleMasterID);
                                }
                            });
                        }
                    }, 200);
                }
            } else {    //ERROR
                // aErrMsg stays empty when the server gave no answer, so the dialog can show a
                // blank message.
                CommonLib.showMessageDialog(aErrMsg, mActivity);
            }
        }   //end onPostExecute
    }   //end class saveCardDataTask

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; a later onCreateView registers the receiver
        // again.
        mActivity.unregisterReceiver(onDownloadComplete);

        if (my_dialog != null && my_dialog.isShowing()) {
            my_dialog.dismiss();
            my_dialog = null;
        }

        // For a retained fragment the WebView is detached from its old parent so the view tree
        // being destroyed no longer holds it.
        if (getRetainInstance() &&
                webviewMnCommon_Html.getParent() instanceof ViewGroup) {
            ((ViewGroup) webviewMnCommon_Html.getParent()).removeView(webviewMnCommon_Html);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




    /**
     * The Runnable runs getWebDetail on a new thread and reports through returnResHandler. arg1
     * carries the result, or -1 with the exception message in obj on failure, and arg2 is always
     * 1.
     */
    private void setWebDetail() {
        viewWebDetail = new Runnable() {
            @Override
            public void run() {
                int result = 0;
                try {
                    result = getWebDetail();
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.arg2 = 1;
                    msg.obj = e.getMessage();
                    returnResHandler.sendMessage(msg);
                    return;
                }
                Message msg = Message.obtain();
                msg.arg1 = result;
                msg.arg2 = 1;
                returnResHandler.sendMessage(msg);
            }
        };

        Thread thread = new Thread(null, viewWebDetail, "viewWebDetail_Background");
        thread.start();
    }   //end void setWebDetail




    // handles the result of the background web detail lookup
    private void handleMessage(Message msg) {
        if (my_dialog != null && my_dialog.isShowing()) {
            my_dialog.dismiss();
            my_dialog = null;
        }
        if (msg.arg1 == 1) {
            // ok
            if (msg.arg1 < 0) {
                // error
                Toast.makeText(mActivity, "조회중 에러 발생했습니다.\n다시 조회하시기 바랍니다.", Toast.LENGTH_LONG).show();
            } else {
                Log.e("****url****",p_bundle.getString("uri"));
                Log.e("MainFragmentUUID",CommonLib.getUUID(mActivity));
                // For the title checked here, the session values are appended as query parameters
                // exactly as returned. The uri must not already hold a query, because ? is added.
                // Example: uri X becomes X?appDirectMemberNo=... followed by the other parameters.
                if(p_bundle.getString("title").equals("메인")){
                    webviewMnCommon_Html.loadUrl(p_bundle.getString("uri")+"?appDirectMemberNo="+session.getMemberNo()+
                            "&appDirectMemberName="+session.getMemberName()+
                            "&appDirectLoginID="+session.getAutoLoginID()+
                            "&appDirectCartID="+session.getCartID()+
                            "&appDirectGradeCode="+session.getGradeCode()+
                            "&appDirectGradeName="+session.getGradeName()+
                            "&appDirecLoginType="+session.getLoginType()+
                            "&appDirecUseGroup="+session.getUseGroup()+
                            "&appDirecCenterCode="+session.getCenterCode()+
                            "&appDirecCenterName="+session.getCenterName()+
                            "&appDirecBranchName="+session.getBranchName()+
                            "&appDirecPayYN="+session.getPayYN()+
                            "&appDirecMemberGbn="+session.getMemberGbn()+
                            "&appDirecEventShopYN="+session.getEventShopYN()+
                            "&appDirectAutoLogin="+session.getAutoLoginYN()
                            );
                }else{
                    webviewMnCommon_Html.loadUrl(p_bundle.getString("uri"));
                }



            }

        }
    }

    /**
     * Called by the host for the back key. The choice depends on myURL and the start uri.
     */
    public void goBack() {

        // The main site's home page, with or without a trailing slash, as default.asp or with the
        // login query, asks before finishing the activity; cancel leaves the page as it is.
        if (myURL.equals("https://m.shop.example/default.asp") || myURL.equals("https://m.shop.example/") || myURL.equals("https://m.shop.example") || myURL.contains("https://m.shop.example/?appDirectMemberNo")) {

            androidx.appcompat.app.AlertDialog.Builder alert_ex = new androidx.appcompat.app.AlertDialog.Builder(mActivity, R.style.MaterialDialogTheme);
            alert_ex.setTitle(R.string.app_name);
            alert_ex.setCancelable(false);
            alert_ex.setMessage("종료합니다.\n사용해 주셔서 감사합니다.");
            alert_ex.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    mActivity.finish();
                }
            });

            alert_ex.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.cancel();
                }
            });
            alert_ex.create().show();


        } else {
            // On the payment site's pages the WebView's own history is used, because those pages
            // are left without running getBtnBack.
            if (myURL.contains("https://sp.easypay.co.kr/")) {
                webviewMnCommon_Html.goBack();
            } else if( p_bundle.getString("uri").equals("https://m.shop.example/login_test/login.asp?ReturnPage=")){
                mActivity.finish();
            } else {
                // Every other page decides for itself through its own back button.
                getBtnBack();
            }
        }
    }

    



    /**
     * Enables zoom without on-screen controls, wide viewports, JavaScript and popup windows. It
     * also exposes the bridge to page scripts as PBApp; mActivity must already be set.
     */
    private void setupWebView(WebView wv) {
        /**
         * bulitInZoomControls: 안드로이드 내부 줌 컨트롤을 사용할 것인가?
         * supportZoom(): 줌을 할 수 있게 할 것인가?
         * setUseWideViewPort(): HTML에 명시된 viewport의 설정 값을 사용하여 컨텐츠가 웹뷰의 너비에 맞추는 기능을 할 것인가?
         * setLoadWithOverViewMode: WebView에 컨텐츠에 맞추어 로딩하도록 할 것인가?
         * setDisplayZoomControls: 안드로이드 내부 줌 컨트롤을 볼 것인가?
         */
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setDisplayZoomControls(false);

        wv.getSettings().setJavaScriptEnabled(true);
        // With multiple windows on, window.open calls are routed to
        // mWebViewChromeClient.onCreateWindow instead of replacing the current page.
        wv.getSettings().setSupportMultipleWindows(true); // Multiple Windows Environment 설정

        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // javascript가 window.open()을 사용할 수 있도록 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        // 자바스크립트 인터페이스 추가
        wv.addJavascriptInterface(new AndroidBridge(mActivity), "PBApp");
    }

    /**
     * Switches the view to software rendering on API 11 and above.
     */
    private void setupWebViewAdd(WebView wv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) //android 3.0이상에서만 사용가능
        {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }




    /**
     * Bridge object reached from page scripts as PBApp. Its methods run on a WebView background
     * thread, so UI work has to be sent to the main thread.
     */
    public class AndroidBridge {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        AndroidBridge(Context c) {
            mContext = c;

        }

        /**
         * 웹의 Javascript에서 호출할 수 있는 함수
         */

        @JavascriptInterface
        public void setMessage(final String jsMessageV) {
            // The call is dropped unless the current page is one of the shop's own sites by
            // scheme, host and port.
            if (!isShopPage(myURL)) return;   // 다른 사이트 페이지에는 브릿지를 열지 않는다
            // The message is a |@|-separated field list padded with a trailing end field. Example:
            // jscall|@|Close|@|fn|@|v splits into jscall, Close, fn, v, end. Callers must send at
            // least three fields, because tokens[3] is read below for every call.
            final String myVal = jsMessageV + "|@|end|@|";
            String[] tokens;

            tokens = myVal.split("\\|@\\|");

            Log.e("***JSCall 1****", tokens[0]);
            Log.e("***JSCall 2****", tokens[1]);
            Log.e("***JSCall 4****", tokens[3]);


            String callID = tokens[0];
            String callType = tokens[1];
            String callVal1 = tokens[2];
            String callVal2 = tokens[3];

            // matches needs the whole string to equal the pattern, and none of these patterns
            // holds regex metacharacters, so each check is an exact comparison.
            if (callID.matches("jscall")) {
                if (callType.matches("EasyCheck")) {
                    // EasyCheck layout: fields 2 to 9 are amount, installment, sale master id,
                    // sale number, login type, cart id, login id and add field, so the message
                    // needs all ten fields.
                    final String szAmount = tokens[2];
                    final String szMonthly = tokens[3];
                    final String szSaleMasterID = tokens[4];
                    final String szSaleNo = tokens[5];
                    final String szLoginType = tokens[6];
                    final String szCartID = tokens[7];
                    final String szLoginID = tokens[8];
                    final String szAddField = tokens[9];
                    final CharSequence[] items = {"EasyCheck ED-971/ED-982"};
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("");
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                if (CommonLib.isPackageInstalled(mActivity, "kr.co.kicc.ecm")) {

                                    // Stored before the payment app starts, so saveCardDataTask
                                    // can read them once the approval returns through
                                    // onActivityResult.
                                    p_bundle.putString("szAmount", szAmount);
                                    p_bundle.putString("szMonthly", szMonthly);
                                    p_bundle.putString("szSaleMasterID", szSaleMasterID);
                                    p_bundle.putString("szSaleNo", szSaleNo);
                                    p_bundle.putString("szLoginType", szLoginType);
                                    p_bundle.putString("szCartID", szCartID);
                                    p_bundle.putString("szLoginID", szLoginID);
                                    p_bundle.putString("szAddField", szAddField);

                                    callEasyCheckIC(szAmount,szMonthly,szAddField);
                                } else {
                                    CommonLib.showConfirmDialog("EasyCheckIC가 설치되어 있지않습니다. EasyCheckIC를 설치해주세요.",
                                            mActivity,
                                            new Handler() {
                                                public void handleMessage(Message msg) {
                                                    if (msg.arg1 == 1) {
                                                        Uri marketLaunch = Uri.parse("market://details?id=kr.co.kicc.ecm");
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                            dialog.cancel();
                        }
                    });

                    // 브릿지는 WebView의 백그라운드 스레드에서 불리므로 다이얼로그는 UI 스레드에서 띄운다
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                } else if (callType.matches("crossDomain")) {       //타사이트페이지 연결
                    // Field 4 is a close flag passed on to the new screen. The checked title opens
                    // a path relative to Manager.HTTP_Jcoceu, and any other title opens callVal2
                    // as a full URL, both with REQUEST_WEBJSCALL so their Close result returns to
                    // onActivityResult.
                    final String closeYn = tokens[4];
                    Log.e("crossDomain@@", "@@@@");

                    if (callVal1.matches("본인인증")) {
                        createWebTitleCommonActivity(callVal1, callVal2, closeYn, REQUEST_WEBJSCALL);
                    } else {
                        createWebTitleCommonActivity2(callVal1, callVal2, closeYn, REQUEST_WEBJSCALL);

                    }
                } else if (callType.matches("Close")) {   //팝업닫기
                    // Returns callVal1 as FunctionName and callVal2 as Value1, the keys
                    // onActivityResult reads for REQUEST_WEBJSCALL, then finishes the host
                    // activity.
                    Log.e("Close@@", "@@@@");
                    Bundle params = new Bundle();
                    params.putString("FunctionName", callVal1);
                    params.putString("Value1", callVal2);
                    Intent intent = new Intent(); // 호출한 곳에 데이터를 넘기기 위함.
                    intent.putExtras(params);
                    mActivity.setResult(Activity.RESULT_OK,intent);   // 결과를 저장하고 이동해서 결과 저장
                    mActivity.finish(); // 자신을 종료해서 첫화면을 보여줌.

                } else if (callType.matches("openout")) {   //새창열기
                    // Hands callVal1 to whatever app handles ACTION_VIEW for it, outside the
                    // WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(callVal1));
                    mActivity.startActivity(intent);

                } else if (callType.matches("UUID")) {   //단말기고유값
                    // The inner ',' separators plus the outer (' and ') make seven string
                    // arguments. Example: cb('name','uuid','device','token','0','release','ver').
                    String resultpraram = mActivity.getResources().getString(R.string.proj_name) + "','" +
                            CommonLib.getUUID(mActivity) + "','" + CommonLib.getDeviceName() + "','" + session.getToken() + "','0','" + android.os.Build.VERSION.RELEASE + "','" + mActivity.getResources().getString(R.string.app_ver);

                    String strFunctionName = callVal1 + "('" + resultpraram + "')";
                    CallJavaScript(strFunctionName);

                } else if (callType.matches("AutoLogin")) {   //자동로그인

                    // Split again without the end padding, so fields 2 to 5 are the flag, login
                    // id, password and login type. With the flag Y all three are stored, and
                    // otherwise all three are cleared.
                    tokens = jsMessageV.split("\\|@\\|");

                    session.setAutoLoginYN(tokens[2]);

                    if (session.getAutoLoginYN().equals("Y")) {
                        session.setAutoLoginID(tokens[3]);
                        session.setWebPass(tokens[4]);
                        session.setLoginType(tokens[5]);
                    } else {
                        session.setAutoLoginID("");
                        session.setWebPass("");
                        session.setLoginType("");
                    }

                }else if (callType.matches("ChkAutoLogin")) {   //로그인정보체크

                    // Only when auto login is Y does the page get a callback, with one string of
                    // fifteen session values joined by |, ending with the auto login flag.
                    if (session.getAutoLoginYN().equals("Y")) {
                        String resultpraram = session.getMemberNo() + "|" +
                                session.getMemberName() + "|" +
                                session.getAutoLoginID() + "|" +
                                session.getCartID() + "|" +
                                session.getGradeCode() + "|" +
                                session.getGradeName() + "|" +
                                session.getLoginType() + "|" +
                                session.getUseGroup() + "|" +
                                session.getCenterCode()+ "|" +
                                session.getCenterName()+ "|" +
                                session.getBranchName()+ "|" +
                                session.getPayYN()+ "|" +
                                session.getMemberGbn()+ "|" +
                                session.getEventShopYN()+ "|" +
                                session.getAutoLoginYN();
                        String strFunctionName = callVal1 + "('" + resultpraram + "')";


                        CallJavaScript(strFunctionName);

                    }
                } else if (callType.matches("ChangePwd")) {   //비밀번호 변경시 app값변경

                    // Keeps the stored web password in step with a password changed in the page.
                    session.setWebPass(callVal1);

                }

            }
        }

    }


    // The shop's own sites: the main site and Manager.HTTP_Jcoceu, matched by scheme, host and port.
    private boolean isShopPage(String url) {
        // Matching needs equal scheme, host and port. Uri.getPort gives -1 when no port is
        // written, so a URL with an explicit :443 does not match the same host without one.
        Uri page = Uri.parse(url);
        for (String site : new String[]{"https://m.shop.example", Manager.HTTP_Jcoceu}) {
            Uri shop = Uri.parse(site);
            if (shop.getScheme().equals(page.getScheme()) && shop.getHost().equals(page.getHost()) && shop.getPort() == page.getPort()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an explicit launch of the payment app's main activity for a credit transaction.
     * Amount, installment and add field vary, while the merchant extras and the empty transaction
     * fields are fixed. The result comes back to onActivityResult under EASYCHECKIC_REQUEST_CODE.
     */
    private void callEasyCheckIC(String szAmount, String szMonthly, String szAddField) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("TRAN_NO", "");
        intent.putExtra("TRAN_TYPE", "credit");
        intent.putExtra("TOTAL_AMOUNT", szAmount);
        intent.putExtra("TAX", "0");
        intent.putExtra("TIP", "0");
        intent.putExtra("INSTALLMENT", szMonthly);
        intent.putExtra("APPROVAL_NUM", "");
        intent.putExtra("APPROVAL_DATE", "");
        intent.putExtra("ADD_FIELD", szAddField);
        intent.putExtra("RECEIPT_EMAIL", "");
        intent.putExtra("RECEIPT_SMS", "");
        intent.putExtra("SHOP_TID", "YOUR_SHOP_TID");                   //가맹점 TID
        intent.putExtra("SHOP_BIZ_NUM", "YOUR_SHOP_BIZ_NUM");           //가맹점 사업자번호
        intent.putExtra("SHOP_NAME", "샘플상점(Sample Store)");            //가맹점 사업자명
        intent.putExtra("SHOP_OWNER", "홍길동");                         //가맹점 대표자명
        intent.putExtra("SHOP_ADDRESS", "서울 예시구 예시로 1");            //가맹점 주소
        intent.putExtra("SHOP_TEL", "0000-0000");
        intent.putExtra("TRAN_SERIALNO", "");

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Setting the component targets the named activity directly, so the launch fails if that
        // package is not installed; callers check for the package first.
        intent.setComponent(new ComponentName("kr.co.kicc.ecm", "kr.co.kicc.ecm.SmartCcmsMain"));

        startActivityForResult(intent, EASYCHECKIC_REQUEST_CODE);
    }






    /**
     * Removes the popup view, opens its last URL in a new activity with the given request code,
     * then clears childURL so a later call does not reopen it.
     */
    private void childViewsetting(String _title,int _requestval){

        webviewMnCommon_Html.removeView(childView);     //팝업창을 닫기 전에 보기위해 뷰설정 초기화
        createWebCommonActivity(_title,childURL,_requestval);       //팝업창보여주기
        childURL = "";
    }

    /**
     * Opens another Main activity with title and uri, the same keys this fragment reads from its
     * arguments; the result comes back under reqCode.
     */
    private void createWebCommonActivity(String strTitle, String strUrl, int reqCode) {
        Bundle bundle = new Bundle();
        bundle.putString("title", strTitle);
        bundle.putString("uri", strUrl);
        bundle.putString("from", "");

        Intent newActivityIntent = new Intent(mActivity, Main.class);
        newActivityIntent.putExtras(bundle);
        startActivityForResult(newActivityIntent, reqCode);
    }


    /**
     * Same as createWebTitleCommonActivity2, except the path is prefixed with Manager.HTTP_Jcoceu.
     */
    private void createWebTitleCommonActivity(String strTitle, String strUrl, String closeyn, int reqCode) {
        Bundle bundle = new Bundle();
        bundle.putString("title", strTitle);
        bundle.putString("uri",Manager.HTTP_Jcoceu+ strUrl);
        bundle.putString("from", "");
        bundle.putString("closeyn", closeyn);

        Intent newActivityIntent = new Intent(mActivity, WebTitleCommon.class);
        newActivityIntent.putExtras(bundle);
        startActivityForResult(newActivityIntent, reqCode);
    }

    private void createWebTitleCommonActivity2(String strTitle, String strUrl, String closeyn, int reqCode) {
        Bundle bundle = new Bundle();
        bundle.putString("title", strTitle);
        bundle.putString("uri", strUrl);
        bundle.putString("from", "");
        bundle.putString("closeyn", closeyn);

        Intent newActivityIntent = new Intent(mActivity, WebTitleCommon.class);
        newActivityIntent.putExtras(bundle);
        startActivityForResult(newActivityIntent, reqCode);
    }


    /**
     * Handles popups, JavaScript dialogs, progress and file choosing for the main WebView, and for
     * each popup, which reuses this client.
     */
    private class mWebViewChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view,
                                      boolean isDialog,
                                      boolean isUserGesture,
                                      Message resultMsg) {

            // Each popup starts with the flag reset and any earlier child views removed.
            count = 1;
            webviewMnCommon_Html.removeAllViews();
            childView = new WebView(view.getContext());
            childView.getSettings().setJavaScriptEnabled(true);
            childView.setWebChromeClient(this);
            childView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest request) {
                    if (request.getUrl().toString().contains("https://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        startActivity(intent);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    childURL = url;
                    Log.e("myURL", myURL);
                    Log.e("child",childURL);
                    // Only the first page start after a finish lowers the flag, so redirects
                    // during one load leave it at 0.
                    if( count == 1){
                        count = 0;
                    }


                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    count = 1;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }


        @Override
        public void onCloseWindow(WebView view) {
            super.onCloseWindow(view);
        }

        /**
         * Returning true takes over the dialog; WebAlertDialog shows the message with the screen
         * title and ends the JsResult through AlertDialogListener.
         */
        @Override
        public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
            new WebAlertDialog(mActivity, message, p_bundle.getString("title"), result)
                    .setOnAlertDialogListener(AlertDialogListener);
            return true;
        }

        /**
         * As with alerts, ConfirmDialogListener must end the JsResult, or the page's confirm()
         * call never returns.
         */
        @Override
        public boolean onJsConfirm(WebView view, final String url, final String message, final JsResult result) {
            new WebConfirmDialog(mActivity, message, p_bundle.getString("title"), result)
                    .setOnConfirmDialogListener(ConfirmDialogListener);
            return true;
        }

         @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Below 100 a progress dialog is shown unless one is already up or the activity is
         * finishing; at 100 it is closed. This shares my_dialog with onPageStarted, so whichever
         * comes first shows it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                if (my_dialog != null && my_dialog.isShowing()) {
                    my_dialog.dismiss();
                    my_dialog = null;
                }
            } else {
                if ((my_dialog == null || !my_dialog.isShowing()) && !mActivity.isFinishing()) {
                    my_dialog = ProgressDialog.show(mActivity, null, null, true, true,
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                    my_dialog.setContentView(R.layout.co_dialogprogress);
                }
            }
            // WebView progress runs 0 to 100 and the window progress scale runs 0 to 10000, so 37
            // becomes 3700.
            mActivity.setProgress(newProgress * 100);

        }


        /**
         * Any earlier callback is replaced by the new one. The chooser offers image picking plus a
         * camera capture that writes to a prepared file, and the answer is sent from
         * onActivityResult under FILECHOOSER_LOLLIPOP_REQ_CODE.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop = null;
            }
            filePathCallbackLollipop = filePathCallback;

            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , getString(R.string.proj_name)+ "/cache");

            if (!imageStorageDir.exists()) {
                // Create the image folder if missing
                imageStorageDir.mkdirs();
            }

            // The millisecond timestamp gives each request its own file name, and onActivityResult
            // returns this URI when the camera produced the image.
            File file = new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");

            mCapturedImageURI = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // The camera intent joins the gallery picker as an extra initial choice in the same
            // chooser.
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);

            return true ;
        }



    }




    /**
     * 웹뷰 클라이언트
     */
    private class mWebViewWebClient extends WebViewClient {

        /**
         * http and https URLs return false so they load in the WebView; every other scheme is
         * handed to another app and returns true so the WebView does not try to load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!url.startsWith("http:") && !url.startsWith("https:")) {

                // Opens the dialer with the number filled in; clearing component and selector
                // leaves the choice of app to the data and category.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // MailTo splits the URL into recipient, subject and body, which become send
                    // extras.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/octet-stream");
                    MailTo mailTo = MailTo.parse(url);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("ispmobile")) {
                    // The browser application id extra names this app as the caller. If nothing
                    // handles the scheme, a fixed web page opens in the browser instead.
                    Uri _u = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, _u);

                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra("com.android.browser.application_id",mActivity.getPackageName());

                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
                        intent1.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent1.setComponent(null);
                        intent1.setSelector(null);
                        startActivity(intent1);
                    }
                    return true;
                } else if (url.contains("market://") || url.endsWith(".apk") ||
                        url.contains("https://market.android.com") || url.contains("vguard")
                        || url.contains("ansimclick") || url.contains("smhyundaiansimclick://")
                        || url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://")
                        || url.contains("hanaansim://") || url.contains("citiansimmobilevaccine://")
                        || url.contains("droidxantivirus") || url.contains("market://details?id=com.shcard.smartpay")
                        || url.contains("shinhan-sr-ansimclick://") || url.contains("lottesmartpay")
                        || url.contains("com.ahnlab.v3mobileplus") || url.contains("v3mobile")
                        || url.contains("mvaccine") || url.contains("com.lotte.lottesmartpay")
                        || url.contains("com.lcacApp") || url.contains("lotteappcard://")
                        || url.contains("eftpay") || url.contains("cloudpay")) {
                    // Both branches hand the URL to callApp, which turns intent: URLs and other
                    // schemes into app launches or store searches.
                    return callApp(url);
                } else {
                    return callApp(url);
                }
            } else {
                return false;
            }

        }
        
        
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records the URL the bridge and goBack check, and shows the progress dialog unless
            // one is already visible.
            myURL = url;
            if (my_dialog == null || !my_dialog.isShowing()) {
                my_dialog = ProgressDialog.show(mActivity, null, null, true, true,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                my_dialog.setContentView(R.layout.co_dialogprogress);
                my_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webviewMnCommon_Html.setVisibility(View.VISIBLE);
            // myURL is set again at the finish, so after a redirect it holds the final URL.
            myURL = url;

            if (my_dialog != null && my_dialog.isShowing()) {
                my_dialog.dismiss();
                my_dialog = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(mActivity, "로딩오류" + description, Toast.LENGTH_SHORT).show();
        }

        // 키보드 방향키에 대한 이벤트처리
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // D-pad left and right move through the WebView's history when a step exists;
            // returning true consumes the key, and any other key goes to the page.
            int keyCode = event.getKeyCode();

            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (webviewMnCommon_Html.canGoBack())) {
                webviewMnCommon_Html.goBack();

                return true;
            }
            else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (webviewMnCommon_Html.canGoForward())) {
                webviewMnCommon_Html.goForward();

                return true;
            }

            return false;
        }

    }



    /**
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment alive; the
     * message is dropped once the fragment has been collected.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<MainFragment> rFragment;

        ResultHandler(MainFragment fragment) {
            rFragment = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFragment fragment = rFragment.get();

            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Always reports 1, so the start URL is always loaded.
     */
    private int getWebDetail() throws java.lang.Exception {
        return 1;
    }

    /**
     * Posts to the main Looper, so it can be called from the bridge's background thread; the
     * script runs by loading a javascript: URL into the current page.
     */
    public void CallJavaScript(final String sCallFun) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("fuc::::", sCallFun);
                webviewMnCommon_Html.loadUrl("javascript:" + sCallFun);
            }
        });
    }

    /**
     * Clicks the page element with id btnBack; if the page has none, the script fails in the page
     * and nothing else happens.
     */
    public void getBtnBack() {
        String strUrl = "javascript:(";
        strUrl = strUrl + "function(){";
        strUrl = strUrl + "document.getElementById('btnBack').click();";
        strUrl = strUrl + "})()";
        webviewMnCommon_Html.loadUrl(strUrl);
    }

    /**
     * Returns true when the URL was handled outside the WebView, and false when it could not be
     * parsed or started.
     */
    public boolean callApp(String url){
        Intent intent;
        try{
            Log.e("LOG.. callApp ==>" , url);
            // URI_INTENT_SCHEME parses intent: URLs, with their package and extras, as well as
            // plain scheme URLs. Component and selector are cleared so resolution rests on action,
            // data and category.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            Log.e("LOG.. get Scheme ==>", intent.getScheme());
            Log.e("LOG.. get Scheme ==>", intent.getDataString());
        }catch(URISyntaxException e){
            Log.e("LOG.. Browser","Bad URI " + url + ":" + e.getMessage());
            return false;
        }

        try{
            // The kb-acp case first checks whether any activity resolves the intent, and falls
            // back to a fixed store listing if anything in that check throws.
            if(url.contains("kb-acp")){//kb페이앱 처리
                Log.e("LOG..kb-acp ==>" , url);
                try{
                    // With no resolving app, an intent that names a package opens a store search
                    // for it. Example: package com.example.pay becomes a search for
                    // pname:com.example.pay.
                    if(mActivity.getPackageManager().resolveActivity(intent, 0) == null) //앱이 없으면 마켓으로 이동함
                    {
                        String packagename = intent.getPackage();
                        Log.e("LOG.. packagename  ==>" , String.valueOf(packagename));
                        if(packagename != null)
                        {
                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            return true;
                        }
                    }else{
                        Log.e("LOG.. intent2 ==>" , url);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        try{
                            // startActivityIfNeeded returns false when the target would be this
                            // same activity; the code then falls through to the final return true.
                            if (mActivity.startActivityIfNeeded(intent, -1)) return true;
                        }catch (ActivityNotFoundException e){
                            return false;
                        }
                    }
                }catch(Exception e2){
                    e2.printStackTrace();
                    //오류시 구글마켓으로 이동합니다.
                    try{
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=com.kbcard.kbkookmincard"));
                        startActivity(intent);
                    }catch(Exception e3){
                        e3.printStackTrace();
                    }
                }
            }
            else if(url.startsWith("intent")){
                // Same resolution as the kb-acp case but without the store fallback: an unresolved
                // intent with no package, or a launch that was not needed, still ends at return
                // true.
                Log.e("LOG.. intent ==>" , url);
                if(mActivity.getPackageManager().resolveActivity(intent, 0) == null) //앱이 없으면 마켓으로 이동함
                {
                    String packagename = intent.getPackage();
                    Log.e("LOG.. packagename  ==>" , String.valueOf(packagename));
                    if(packagename != null)
                    {
                        Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                }else{
                    Log.e("LOG.. intent2 ==>" , url);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    try{
                        if (mActivity.startActivityIfNeeded(intent, -1)) return true;
                    }catch (ActivityNotFoundException e){
                        return false;
                    }
                }
            }else{//이외 scheme 처리...
                // Any other scheme is opened directly as ACTION_VIEW. If no app handles it, the
                // exception is caught below and false is returned.
                Log.e("LOG.. callApp url ==>" , url);
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                startActivity(intent);
            }
        }catch(Exception e){
            Log.e("LOG.. Exception ==>" , e.getMessage());
            e.printStackTrace();
            return false;
        }

        // Every path that did not return earlier reports the URL as handled, so the WebView never
        // loads it itself.
        return true;
    }
}
