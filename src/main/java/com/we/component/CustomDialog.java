/*
 * Shows a dialog from a caller-supplied layout: the confirm button ends the whole app process, the
 * close image only dismisses, and the cancel button may first send a WebView back to a deal
 * listing page. The cancel path reads the WebView, URL and tab name stored by setParams, so
 * setParams must be called before cancel can be pressed.
 */
package com.we.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.we.activity.R;
import com.we.activity.WEActivity;

public class CustomDialog extends Dialog implements View.OnClickListener{
	
	public static final int TOAST_TIME = 1000;	// 提示信息的存活时间：1000ms

	Context context;
	int layoutRes;
	private Button confirmBtn;
	private Button cancelBtn;
	private ImageView closeBtn;
	private WebView webView;
	private String currentUrl;
	private String currentTab;
	private int check_count = 0;
	
	private RadioButton myRadioButton;
	
	public CustomDialog(Context context, int theme,int resLayout){
		
		super(context,theme);
		this.context = context;
		this.layoutRes=resLayout;
	}
	
	public CustomDialog(Context context,int resLayout){
		
		super(context);
		this.context = context;
		this.layoutRes = resLayout;
	}
	
	public CustomDialog(Context context){
		
		super(context);
		this.context = context;
	}
	
	/**
	 * These values are read only in the cancel branch; if left unset, currentTab.equals throws a
	 * NullPointerException there.
	 */
	public void setParams(WebView webView, String currentUrl, String currentTab){
		this.webView = webView;
		this.currentUrl = currentUrl;
		this.currentTab = currentTab;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The layout must define confirm_btn, cancel_btn and closeBtn, or findViewById returns
		// null and the calls below throw.
		setContentView(layoutRes);
		confirmBtn = (Button)findViewById(R.id.confirm_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		closeBtn = (ImageView)findViewById(R.id.closeBtn);
		confirmBtn.setTextColor(Color.BLACK);
		cancelBtn.setTextColor(Color.BLACK);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_btn:
			// Ends the entire process, not just the dialog.
			System.exit(0);
			break;
		case R.id.cancel_btn:
			// For each known tab, the page reloads only when the current URL contains taobao,
			// tmall or alipay; e.g. tab twenty with twentyCurrentPage 3 loads the cid=16 listing
			// with p=3.
			if(currentTab.equals("ninetity")){
				if(currentUrl.contains("taobao")||currentUrl.contains("tmall")||currentUrl.contains("alipay")){
					webView.loadUrl("http://m.deals.example/index.php?m=jiu&a=index&p="+WEActivity.ninetynineCurrentPage);
				}
			}else if(currentTab.equals("twenty")){
				if(currentUrl.contains("taobao")||currentUrl.contains("tmall")||currentUrl.contains("alipay")){
					webView.loadUrl("http://m.deals.example/index.php?m=index&a=cate&cid=16&p="+WEActivity.twentyCurrentPage);
				}
			}else if(currentTab.equals("notise")){
				if(currentUrl.contains("taobao")||currentUrl.contains("tmall")||currentUrl.contains("alipay")){
					webView.loadUrl("http://m.deals.example/index.php?m=index&a=cate&cid=11&p="+WEActivity.notiseCurrentPage);
				}
			}
			// Cancel always closes the dialog, whether or not a reload happened.
			dismiss();
			break;
		default:
			break;
		}
	}
}
