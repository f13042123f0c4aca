/*
 * Shows a full-screen dialog that loads a fixed URL in a WebView with JavaScript and zoom enabled,
 * over a grey backdrop, with a close button at the top. onCreate builds the RelativeLayout and
 * calls setUpWebView, which adds the WebView, the button and the client, then starts loading. Both
 * the back key and the close button end with one call to the listener's onCancel. Load errors
 * reach the listener's onError, carrying the WebView's description.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WebViewDialog extends Dialog {

	public WebViewDialog(Context context, String url,
			WebViewDialogListener listener) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.context = context;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows the back key to close the dialog; the listener learns of it as of the close button.
		this.setCancelable(true);
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});
		// mContent must exist before setUpWebView runs, since that method adds its views to it.
		mContent = new RelativeLayout(getContext());

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		
		ImageView backImageView = new ImageView(getContext());
		// The backdrop is sized to the display's width and height in pixels and added first, so
		// the WebView and button draw over it.
		backImageView.setLayoutParams(new LinearLayout.LayoutParams(
				display.getWidth(), display
						.getHeight()));
		backImageView.setBackgroundColor(Color.rgb(145, 145, 145));
		mContent.addView(backImageView);
		setUpWebView();
		setContentView(mContent);

	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest for positive values: at
	 * density 2.0, 33 dp gives 33*2+0.5 = 66.5, cast to 66.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// Leave room at the top for the close button
		lp1.setMargins(0, dip2px(getContext(), 33), 0, 0);
		mContent.addView(mWebView, lp1);

		Button button = new Button(getContext());
		Drawable drawable = getContext().getResources().getDrawable(
				android.R.drawable.ic_delete);
		drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		button.setBackgroundDrawable(drawable );
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP);
		mContent.addView(button, lp);

		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// dismiss does not fire the OnCancelListener set in onCreate, so the listener gets
				// onCancel once from this click.
				mListener.onCancel();
			}
		});

		mWebViewClient = new WebViewWebViewClient();
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);

		mWebView.setWebViewClient(mWebViewClient);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Loading starts here, during onCreate, once the client and settings are in place.
		mWebView.loadUrl(mUrl);
	}

	private class WebViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out
					.println("---WebViewDialog::shouldOverrideUrlLoading" + url);
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			System.out.println("---WebViewDialog::onReceivedError");
			if (mListener != null) {
				// Only the description is passed on; errorCode and failingUrl are logged nowhere.
				mListener.onError(new Exception(description));
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			System.out.println("---WebViewDialog::onPageStarted" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			System.out.println("---WebViewDialog::onPageFinished" + url);
		}
	}

	/**
	 * Sizes the window to 90% of display width and 80% of height, centred; for a 1080-pixel-wide
	 * display, x = (1080/10)/16 = 6 and width = 972.
	 */
	protected void setDialogSize() {
		int width_ = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		int margin_x_ = ((width_ / 10) / 16);
		WindowManager.LayoutParams layoutParams_ = getWindow().getAttributes();
		layoutParams_.gravity = Gravity.CENTER;
		layoutParams_.x = margin_x_;
		layoutParams_.width = (width_ * 9 / 10);
		layoutParams_.height = getWindow().getWindowManager()
				.getDefaultDisplay().getHeight() * 8 / 10;
		getWindow().setAttributes(layoutParams_);
	}

	private WebView mWebView;
	/**
	 * May be null; the cancel and error paths check before calling it.
	 */
	private final WebViewDialogListener mListener;
	private final Context context;
	private final String mUrl;
	private WebViewWebViewClient mWebViewClient;
	private RelativeLayout mContent;

	public interface DialogListener {

		/**
		 * Called when a dialog completes.
		 */
		public void onComplete(Bundle values);

		/**
		 * Called when a dialog is canceled by the user.
		 */
		public void onCancel();
	}
}
