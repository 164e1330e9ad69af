/*
 * Runs a shopping front end inside one WebView, with a four-tab bottom bar. onCreate picks one of
 * three URL sets (only initHuizhejieUrlData is called), wires the tabs and the WebView, then
 * checks for an app update. Each tab listener restyles all four tabs and loads its URL. The
 * WebViewClient records each started URL in currentUrl and, for three tabs, the page number in
 * static counters that the listeners append as "&p=". The back key hands webView, currentUrl and
 * currentTab to a CustomDialog.
 */
package com.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.we.component.CustomDialog;
import com.we.util.URLEncodeUtil;
import com.we.util.UpdateManager;

public class WEActivity extends Activity {

	/**
	 * These counters are static, so all instances share them and they outlast a recreated activity
	 * within the same process. Each starts at 1 and is written only by onPageStarted.
	 */
	public static  int ninetynineCurrentPage=1;
	public static  int twentyCurrentPage=1;
	public static  int notiseCurrentPage=1;
	
	private String loginPageUrl;
	private String productCategoryPageUrl;
	
	private String ninetynineUrl;
	private String twentyUrl;
	private String notiseUrl;
	private String myUrl;
	
	private String mainPageUrl;
	
	/**
	 * Set by the init methods and updated by onPageStarted on each navigation. It is read by both
	 * exit dialogs.
	 */
	private String currentUrl;
	/**
	 * Holds one of "ninetity", "twenty" or "notise". The "my" tab listener leaves it unchanged, so
	 * on that tab it keeps the previous tab's value.
	 */
	private String currentTab;
	
	private WebView webView;
	private Button loginBtn;
	private Button productCategoryBtn;
	
	private ProgressBar progressBar;
	private RelativeLayout titleLayout;
	
	private LinearLayout bottomLayout;
	
	private RelativeLayout ninetynineLayout;
	private RelativeLayout twentyLayout;
	private RelativeLayout notiseLayout;
	private RelativeLayout myBtnLayout;
	
	private ImageView ninetynineBtn;
	private ImageView twentyBtn;
	private ImageView notiseBtn;
	private ImageView myBtn;
	
	private TextView ninetynineTextView;
	private TextView twentyTextView;
	private TextView notiseTextView;
	private TextView myTextView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // This follows requestWindowFeature because the platform rejects window features requested
        // after content is set.
        setContentView(R.layout.main);
        
        setStrictModeConfig();
        
        // The URL set must be chosen before initComponent, which loads mainPageUrl and installs
        // listeners that read these fields.
        initHuizhejieUrlData();
        initComponent();
        
        // Runs after the views exist, so any update prompt appears over a ready screen.
        this.checkUpdate();
        MobclickAgent.updateOnlineConfig(this);
	}
	
	@Override
	protected void onResume()
    {
		super.onResume();
		// Pairs with the onPause call so the analytics agent can time each visit to this activity.
		MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        MobclickAgent.onPause(this);
    }
    
	public void setStrictModeConfig(){
		// Releases up to 2.3.x are GINGERBREAD_MR1 (level 10) or below, so this holds above 2.3.
		// Unlike the release string, which may be short or a preview's code name, the level is a
		// number.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
        	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()   // or .detectAll() for all detectable problems
            .penaltyLog()
            .build());
		
		// The VM policy logs and then kills the process whenever a SQLite object is leaked.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .penaltyLog()
        .penaltyDeath()
        .build());
		}
	}
	
	public void checkUpdate(){
		UpdateManager updateMan = new UpdateManager(this);
		// Exceptions thrown by the update check are caught and printed, so they cannot abort
		// onCreate.
		try{
			updateMan.checkUpdate(false);    //检查版本更新
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each init method sets the same nine fields, with the first tab's URL equal to mainPageUrl.
	 * The three list URLs already carry a query, so the "&p=" the tab listeners append joins it as
	 * one more parameter.
	 */
	public void initUrlData(){
		currentTab = "ninetity";
		currentUrl = "http://m.firstmall.example/index.php?m=index&a=index&cid=16";
		mainPageUrl = "http://m.firstmall.example/index.php?m=index&a=index&cid=16";
		productCategoryPageUrl = "http://m.firstmall.example/index.php?m=classfiy&a=index";
		loginPageUrl = "http://bbs.firstmall.example/plugin.php?id=dsu_paulsign:sign&mobile=2";
		ninetynineUrl = mainPageUrl;
		twentyUrl = "http://m.firstmall.example/index.php?m=index&a=index&cid=17";
		notiseUrl = "http://m.firstmall.example/index.php?m=index&a=index&cid=15";
		myUrl = "http://bbs.firstmall.example/forum.php?"+URLEncodeUtil.encodeURL("mobile=2");
	}
	
	public void initNewUrlData(){
		currentTab = "ninetity";
		currentUrl = "http://m.secondmall.example/index.php?m=index&a=index&cid=16";
		mainPageUrl = "http://m.secondmall.example/index.php?m=index&a=index&cid=16";
		productCategoryPageUrl = "http://m.firstmall.example/index.php?m=classfiy&a=index";
		loginPageUrl = "http://bbs.firstmall.example/plugin.php?id=dsu_paulsign:sign&mobile=2";
		ninetynineUrl = mainPageUrl;
		twentyUrl = "http://m.secondmall.example/index.php?m=index&a=index&cid=17";
		notiseUrl = "http://m.secondmall.example/index.php?m=index&a=index&cid=15";
		myUrl = "http://u.firstmall.example";
	}
	
	/**
	 * This is the set onCreate uses. All four tab URLs share one host, while category and login
	 * point at another.
	 */
	public void initHuizhejieUrlData(){
		currentTab = "ninetity";
		currentUrl = "http://m.thirdmall.example/index.php?m=jiu&a=index";
		mainPageUrl = "http://m.thirdmall.example/index.php?m=jiu&a=index";
		productCategoryPageUrl = "http://m.firstmall.example/index.php?m=classfiy&a=index";
		loginPageUrl = "http://bbs.firstmall.example/plugin.php?id=dsu_paulsign:sign&mobile=2";
		ninetynineUrl = mainPageUrl;
		twentyUrl = "http://m.thirdmall.example/index.php?m=index&a=cate&cid=16";
		notiseUrl = "http://m.thirdmall.example/index.php?m=index&a=cate&cid=11";
		myUrl = "http://m.thirdmall.example/index.php?m=guang&a=index";
	}
	
	public void initComponent(){
		//底部标签栏
		bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
		// The tab layouts are looked up inside bottomLayout. The icons and labels below are found
		// through the whole activity view.
		ninetynineLayout = (RelativeLayout)bottomLayout.findViewById(R.id.ninetynineLayout);
		twentyLayout = (RelativeLayout)bottomLayout.findViewById(R.id.twentyLayout);
		notiseLayout = (RelativeLayout)bottomLayout.findViewById(R.id.notiseLayout);
		myBtnLayout = (RelativeLayout)bottomLayout.findViewById(R.id.myLayout);
		
		ninetynineBtn = (ImageView)findViewById(R.id.ninetynineBtn);
		twentyBtn = (ImageView)findViewById(R.id.twentyBtn);
		notiseBtn = (ImageView)findViewById(R.id.notiseBtn);
		myBtn = (ImageView)findViewById(R.id.myBtn);
		
		ninetynineTextView = (TextView)findViewById(R.id.ninetynineTextView);
		twentyTextView = (TextView)findViewById(R.id.twentyTextView);
		notiseTextView = (TextView)findViewById(R.id.notiseTextView);
		myTextView = (TextView)findViewById(R.id.myTextView);
		
		// This reproduces the first tab's selected look, matching currentTab "ninetity" set by the
		// init method.
		ninetynineTextView.setTextColor(Color.RED);
		twentyTextView.setTextColor(Color.GRAY);
		notiseTextView.setTextColor(Color.GRAY);
		myTextView.setTextColor(Color.GRAY);
		
		ninetynineBtn.setBackgroundResource(R.drawable.bottom_jiu_s);
		
		ninetynineLayout.setOnClickListener(ninetynineBtnClickListener);
		twentyLayout.setOnClickListener(twentyBtnClickListener);
		notiseLayout.setOnClickListener(notiseBtnClickListener);
		myBtnLayout.setOnClickListener(myBtnClickListener);
		
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		webView = (WebView)findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(true);
		// JavaScript, plugins and zoom are turned on for the pages loaded here.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSupportZoom(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// With LOAD_NO_CACHE, every load, including a tab switch back to a seen page, goes to the
		// network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		// Images stay blocked until the first onPageFinished clears this flag, so the first page's
		// text appears before its images. Nothing sets the flag again.
		webView.getSettings().setBlockNetworkImage(true);
		// The initial scale is a percentage, so pages open at 136%.
		webView.setInitialScale(136);
		
		webView.setHorizontalScrollbarOverlay(true);
		
		
		registerForContextMenu(webView);
		
		webView.setWebChromeClient(new WebChromeClient(){
			//这里设置页面加载进度 
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				// The bar is shown on each progress update and hidden once progress reaches 100.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				
				if(newProgress==100){
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Errors are only printed. Nothing here retries the load or tells the user.
				System.out.println("errorCode = "+errorCode);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentUrl = url;
				// Records the page number of a tab's list URL, taking the value of its last "&p=".
				// For example, ninetynineUrl + "&p=3&sort=price" gives 3. The exact base URL, or
				// one with no numeric "p", leaves the counter as it was.
				if(!url.equals(ninetynineUrl)&&url.contains(ninetynineUrl)){
					// The checks are chained with else-if, so a URL that contains more than one
					// tab base updates only the first counter that matches.
					int index = url.lastIndexOf("&p=");
					String page = url.substring(index+1, url.length());
					// The -1 limit keeps trailing empty parts, so a bare "p=" gives an empty
					// array[1] that fails the digit test instead of an index error.
					String[] array = page.split("[=&]", -1);
					// index is tested after the split because with -1 the substring is the whole
					// URL, and the parse must then be skipped.
					if(index>=0&&array[1].matches("\\d+")){
						ninetynineCurrentPage = Integer.parseInt(array[1]);
					}
				}else if(!url.equals(twentyUrl)&&url.contains(twentyUrl)){
					int index = url.lastIndexOf("&p=");
					String page = url.substring(index+1, url.length());
					String[] array = page.split("[=&]", -1);
					if(index>=0&&array[1].matches("\\d+")){
						twentyCurrentPage = Integer.parseInt(array[1]);
					}
				}else if(!url.equals(notiseUrl)&&url.contains(notiseUrl)){
					int index = url.lastIndexOf("&p=");
					String page = url.substring(index+1, url.length());
					String[] array = page.split("[=&]", -1);
					if(index>=0&&array[1].matches("\\d+")){
						notiseCurrentPage = Integer.parseInt(array[1]);
					}
				}
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs after every page, though only the first call changes anything.
				webView.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView rather than passed to another app.
				// Returning true tells WebView the navigation is handled.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(mainPageUrl);
	}
	
	View.OnClickListener categoryBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Loads the category page in the shared WebView, replacing whatever tab page is shown.
			webView.loadUrl(productCategoryPageUrl);
		}
	};
	
	View.OnClickListener loginBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			webView.loadUrl(loginPageUrl);
		}
	};
	
	View.OnClickListener ninetynineBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tab listener sets the background, the icon (an _s or _u variant) and the text
			// colour of all four tabs, so the bar shows exactly one tab as selected.
			currentTab = "ninetity";
			
			ninetynineLayout.setBackgroundResource(R.drawable.bottom_item_select_bg);
			// A resource id of 0 clears the background.
			twentyLayout.setBackgroundResource(0);
			notiseLayout.setBackgroundResource(0);
			myBtnLayout.setBackgroundResource(0);
			
			
			ninetynineBtn.setBackgroundResource(R.drawable.bottom_jiu_s);
			twentyBtn.setBackgroundResource(R.drawable.bottom_20_u);
			notiseBtn.setBackgroundResource(R.drawable.bottom_notise_u);
			myBtn.setBackgroundResource(R.drawable.bottom_user_u);
			
			ninetynineTextView.setTextColor(Color.RED);
			twentyTextView.setTextColor(Color.GRAY);
			notiseTextView.setTextColor(Color.GRAY);
			myTextView.setTextColor(Color.GRAY);
			
			// Reopens the tab at its remembered page, e.g. page 2 gives ninetynineUrl + "&p=2".
			webView.loadUrl(ninetynineUrl+"&p="+ninetynineCurrentPage);
		}
	};
	
	View.OnClickListener twentyBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentTab = "twenty";
			ninetynineLayout.setBackgroundResource(0);
			twentyLayout.setBackgroundResource(R.drawable.bottom_item_select_bg);
			notiseLayout.setBackgroundResource(0);
			myBtnLayout.setBackgroundResource(0);
			
			
			ninetynineBtn.setBackgroundResource(R.drawable.bottom_jiu_u);
			twentyBtn.setBackgroundResource(R.drawable.bottom_20_s);
			notiseBtn.setBackgroundResource(R.drawable.bottom_notise_u);
			myBtn.setBackgroundResource(R.drawable.bottom_user_u);
			
			ninetynineTextView.setTextColor(Color.GRAY);
			twentyTextView.setTextColor(Color.RED);
			notiseTextView.setTextColor(Color.GRAY);
			myTextView.setTextColor(Color.GRAY);
			
			// For example, with twentyCurrentPage 4 this loads twentyUrl + "&p=4", resuming at the
			// page onPageStarted last recorded for this tab.
			webView.loadUrl(twentyUrl+"&p="+twentyCurrentPage);
		}
	};
	
	View.OnClickListener notiseBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentTab = "notise";
			ninetynineLayout.setBackgroundResource(0);
			twentyLayout.setBackgroundResource(0);
			notiseLayout.setBackgroundResource(R.drawable.bottom_item_select_bg);
			myBtnLayout.setBackgroundResource(0);
			
			ninetynineBtn.setBackgroundResource(R.drawable.bottom_jiu_u);
			twentyBtn.setBackgroundResource(R.drawable.bottom_20_u);
			notiseBtn.setBackgroundResource(R.drawable.bottom_notise_s);
			myBtn.setBackgroundResource(R.drawable.bottom_user_u);
			
			ninetynineTextView.setTextColor(Color.GRAY);
			twentyTextView.setTextColor(Color.GRAY);
			notiseTextView.setTextColor(Color.RED);
			myTextView.setTextColor(Color.GRAY);
			
			webView.loadUrl(notiseUrl+"&p="+notiseCurrentPage);
		}
	};
	
	View.OnClickListener myBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the other three listeners, this one leaves currentTab unchanged and loads
			// myUrl with no page number, because no counter exists for it.
			ninetynineLayout.setBackgroundResource(0);
			twentyLayout.setBackgroundResource(0);
			notiseLayout.setBackgroundResource(0);
			myBtnLayout.setBackgroundResource(R.drawable.bottom_item_select_bg);
			
			ninetynineBtn.setBackgroundResource(R.drawable.bottom_jiu_u);
			twentyBtn.setBackgroundResource(R.drawable.bottom_20_u);
			notiseBtn.setBackgroundResource(R.drawable.bottom_notise_u);
			myBtn.setBackgroundResource(R.drawable.bottom_user_s);
			
			ninetynineTextView.setTextColor(Color.GRAY);
			twentyTextView.setTextColor(Color.GRAY);
			notiseTextView.setTextColor(Color.GRAY);
			myTextView.setTextColor(Color.RED);
			
			webView.loadUrl(myUrl);
		}
	};
	
	/**  
	 * 屏蔽Back键作用 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        // Every back press opens the custom dialog and returns true, so the activity is not
        // finished by default. Other keys fall through to the platform handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {  
        	showExitDialog2();
            handled = true;
        } else {  
           handled = super.onKeyDown(keyCode, event);  
        }
        return handled;
	}
	
	public void showExitDialog(Context context,String title,String message){
		// The positive button finishes the activity. The negative button may reload a tab's base
		// URL, without "&p=", and otherwise just closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WEActivity.this.finish();
			}
		}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// currentTab is never null here because every init method sets it before any
				// dialog can open.
				if(currentTab.equals("ninetity")){
					if(currentUrl.contains("taobao")||currentUrl.contains("tmall")){
						
					}else if(currentUrl.contains("alipay")){
						
					}
				}else if(currentTab.equals("twenty")){
					// On the twenty tab, a currentUrl containing any of the listed substrings
					// brings the WebView back to twentyUrl.
					if(currentUrl.contains("taobao")||currentUrl.contains("tmall")||currentUrl.contains("alipay")){
						webView.loadUrl(twentyUrl);
					}
				}else if(currentTab.equals("notise")){
					// The same check on the notise tab brings the WebView back to notiseUrl.
					if(currentUrl.contains("taobao")||currentUrl.contains("tmall")||currentUrl.contains("alipay")){
						webView.loadUrl(notiseUrl);
					}
				}
			}
		}).create();
		
		alertDialog.show();
	}
	
	public void showExitDialog2(){
		CustomDialog dialog = new CustomDialog(this, R.style.mystyle, R.layout.customdialog);
		// The live WebView and the URL and tab recorded at the moment back is pressed are handed
		// over before show is called.
		dialog.setParams(webView,currentUrl,currentTab);
		dialog.show();
	}
}
